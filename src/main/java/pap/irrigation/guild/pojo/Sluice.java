package pap.irrigation.guild.pojo;

/**
 * Sluice of a drain, as listed by api/v1/sluices; zone is shown as text. Written in Java with
 * getters and setters because callers use both getName() and the property form .name.
 */
public class Sluice {
    /**
     * Gson fills these private fields directly by name without calling the setters, so renaming
     * one breaks parsing.
     */
    private String id;
    private String name;
    private String zone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}

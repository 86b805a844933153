package pap.irrigation.guild.pojo;

/**
 * Village of a drain, as listed by api/v1/villages. Written in Java with getters and setters
 * because callers use both getName() and the property form .name.
 */
public class Village {
    /**
     * Gson fills these private fields directly by name, so renaming one breaks parsing of
     * api/v1/villages.
     */
    private String id;
    private String name;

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
}

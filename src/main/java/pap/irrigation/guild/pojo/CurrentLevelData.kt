package pap.irrigation.guild.pojo

/**
 * One inflow or outflow reading of a dam level: type is "inflow" or "outflow", flow_rate is kept
 * as received, and path_info names the channel it runs through.
 */
class CurrentLevelData {
    /**
     * Field names match the JSON keys, since Gson maps by field name without annotations.
     */
    var type: String? = null
    var flow_rate: String? = null
    var path_info: PathInfo? = null

    /**
     * The channel of a reading; capacity stays null when the server gives none.
     */
    class PathInfo {
        var name: String? = null
        var capacity: String? = null
    }
}

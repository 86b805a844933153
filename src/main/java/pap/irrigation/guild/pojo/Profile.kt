package pap.irrigation.guild.pojo

/**
 * A user's profile as the server returns it; unset fields stay null.
 */
class Profile {
    /**
     * Gson fills these by field name, so they must match the JSON keys.
     */
    var name: String? = null
    var village: String? = null
}

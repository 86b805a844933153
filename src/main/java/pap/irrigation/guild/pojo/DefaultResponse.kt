/*
 * Plain holder for a response: a status code, optional error and message text, and whichever data
 * lists a given response fills, with no Parcelable support. Every list starts out empty rather
 * than null, and result can nest a further DefaultResponse.
 */
package pap.irrigation.guild.pojo

class DefaultResponse {
    var status: Int = 0
    var error: String? = null
    var message: String? = null
    var version: Version? = null
    var api_token: String? = null
    var user: User? = null
    var hasProfile: Boolean = false
    var hasIrrigationInfo: Boolean = false
    var roles: ArrayList<Role> = ArrayList()
    var profile: Profile? = null
    var irrigation_info: ArrayList<IrrigationInfo> = ArrayList()
    var association_members: ArrayList<AssociationMember> = ArrayList()
    var my_association: ArrayList<AssociationMember> = ArrayList()
    var dams: ArrayList<Dam> =  ArrayList()
    var rainfall_places: ArrayList<Dam> = ArrayList()
    var posts: List<MainItem> =  ArrayList()
    var drains: List<Drain> = ArrayList()
    var sluices: List<Sluice> = ArrayList()
    var farmers: List<Farmer> = ArrayList()
    var levels: List<CurrentLevel> =  ArrayList()
    var villages: List<Village> =  ArrayList()
    var result :DefaultResponse?=null

    /**
     * Minimal user record carrying only an id and an API token.
     */
    class User {
        var id: String? = null
        var api_token: String? = null
    }
}

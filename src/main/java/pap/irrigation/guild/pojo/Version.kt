/*
 * Plain holder of a version number, force-update flag and message.
 */
package pap.irrigation.guild.pojo

class Version {
    var version: Int = 0
    var forceUpdate: Boolean = false
    var message: String? = null
}

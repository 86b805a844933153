package pap.irrigation.guild.pojo

/**
 * Fields of a push message's data payload; type names the tab the notification opens.
 */
class NotificationMessage {
    /**
     * Any field may be null when the payload lacks that key.
     */
    var type: String? = null
    var title: String? = null
    var body: String? = null
    var image: String? = null
}

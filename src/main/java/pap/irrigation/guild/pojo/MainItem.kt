/*
 * Holds one item's data and lets Android pass it between components as a Parcel. The secondary
 * constructor reads the fields back in exactly the order writeToParcel writes them, and CREATOR is
 * how Android builds instances and arrays from a Parcel.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class MainItem() : Parcelable{

    var type: String? = null

    var id: String? = null
    var user_id: String? = null
    var title: String? = null
    var image: String? = null
    var body: String? = null
    var youtubeVideo: String? = null
        private set
    var drain_id: String? = null
    var updated_at: String? = null
    var drain_info: Drain? = null
    var itemType:Int = 0

    /**
     * Reads must match the write order in writeToParcel field for field; if one read is moved,
     * every later field gets the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        body = parcel.readString()
        image = parcel.readString()
        updated_at = parcel.readString()
        type = parcel.readString()
        drain_id = parcel.readString()
        user_id = parcel.readString()
        itemType = parcel.readInt()
        // Uses Drain's class loader to rebuild the nested drain; a null drain_info written by
        // writeParcelable comes back as null.
        drain_info = parcel.readParcelable(Drain::class.java.classLoader)
    }

    /**
     * The ten values written here, in this order, are the only ones a rebuilt copy gets back; any
     * other field comes back at its default.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(image)
        parcel.writeString(updated_at)
        parcel.writeString(type)
        parcel.writeString(drain_id)
        parcel.writeString(user_id)
        parcel.writeInt(itemType)
        parcel.writeParcelable(drain_info, flags)
    }

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

    /**
     * Android looks up the static field named CREATOR, which a companion object with that name
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<MainItem> {
        override fun createFromParcel(parcel: Parcel): MainItem {
            return MainItem(parcel)
        }

        override fun newArray(size: Int): Array<MainItem?> {
            return arrayOfNulls(size)
        }
    }
}

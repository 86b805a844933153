package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable page tab of the home screen: the title shown on the tab and the id that picks the
 * page (0 news, 1 dams, 2 articles). It travels in the page fragment's arguments as "tab".
 */
class Tab(var name: String?, var id: Int) : Parcelable {

    /**
     * Reads in the order writeToParcel writes, name then id; changing one order without the other
     * mixes up the fields.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android looks up the creator of a Parcelable by that static field.
     */
    companion object CREATOR : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel): Tab {
            return Tab(parcel)
        }

        override fun newArray(size: Int): Array<Tab?> {
            return arrayOfNulls(size)
        }
    }
}

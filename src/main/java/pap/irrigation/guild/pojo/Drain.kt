/*
 * Models a drain that can point to a parent drain and hold sub-drains, and is parcelled as parent,
 * name and id in that order.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class Drain() : Parcelable {
    /**
     * sub_drains is not parcelled, so it is empty after unparcelling.
     */
    var sub_drains : ArrayList<Drain> = ArrayList()
    var parent_drain : Drain? = null
    var name: String? = null
    var id: String? = null

    constructor(parcel: Parcel) : this() {
        // Reading the parent recurses through this same constructor until it reaches a null
        // parent, so the rebuilt chain is as deep as the written chain of ancestors.
        parent_drain = parcel.readParcelable(Drain::class.java.classLoader)
        name = parcel.readString()
        id = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(parent_drain, flags)
        parcel.writeString(name)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Drain> {
        override fun createFromParcel(parcel: Parcel): Drain {
            return Drain(parcel)
        }

        override fun newArray(size: Int): Array<Drain?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Describes a dam or similar place with an optional CurrentLevel and an expanded flag, and parcels
 * all six fields in matching order on write and read.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class Dam() : Parcelable {
    var id: String? = null
    var name: String? = null
    var capacity_feet: String? = null
    var currentlevel: CurrentLevel? = null
    var expanded: Boolean = false
    var type: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        capacity_feet = parcel.readString()
        currentlevel = parcel.readParcelable(CurrentLevel::class.java.classLoader)
        // expanded travels as a single byte: true is written as 1 and false as 0, and any nonzero
        // byte reads back as true.
        expanded = parcel.readByte() != 0.toByte()
        type = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(capacity_feet)
        parcel.writeParcelable(currentlevel, flags)
        parcel.writeByte(if (expanded) 1 else 0)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Dam> {
        override fun createFromParcel(parcel: Parcel): Dam {
            return Dam(parcel)
        }

        override fun newArray(size: Int): Array<Dam?> {
            return arrayOfNulls(size)
        }
    }
}

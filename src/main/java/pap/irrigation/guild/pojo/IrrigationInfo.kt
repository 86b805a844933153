/*
 * Holds one irrigation entry, with ids, acreage as text, an optional Drain and an int itemType,
 * and parcels them in one fixed field order.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class IrrigationInfo() : Parcelable {
    var id: String? = null
    var drain_id: String? = null
    var acres: String? = null
    var drain_info : Drain?=null
    /**
     * sluice_info and village_info are left out of the parcel, so they come back null after
     * unparcelling.
     */
    var sluice_info : Sluice?=null
    var village_info : Village?=null
    /**
     * itemType defaults to 0 and is written as an int, so unlike the two references above it
     * survives parceling.
     */
    var itemType  = 0;

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        drain_id = parcel.readString()
        acres = parcel.readString()
        drain_info = parcel.readParcelable(Drain::class.java.classLoader)
        itemType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(drain_id)
        parcel.writeString(acres)
        parcel.writeParcelable(drain_info, flags)
        parcel.writeInt(itemType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IrrigationInfo> {
        override fun createFromParcel(parcel: Parcel): IrrigationInfo {
            return IrrigationInfo(parcel)
        }

        override fun newArray(size: Int): Array<IrrigationInfo?> {
            return arrayOfNulls(size)
        }
    }

}

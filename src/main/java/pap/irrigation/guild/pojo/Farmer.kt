/*
 * Holds a person record with name, mobile, ids and village, and parcels six of its fields,
 * including a nested Farmer in user_info, in the same order for write and read.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class Farmer() : Parcelable {
    var name: String? = null
    var mobile: String? = null
    /**
     * profile_info and sluices are not parcelled, so a Farmer rebuilt from a Parcel has
     * profile_info null and sluices empty.
     */
    var profile_info: Profile? = null
    var user_info: Farmer? = null
    var sluices: ArrayList<Sluice> = ArrayList<Sluice>()
    var id: String? = null
    var user_id: String? = null
    var village:String?=null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        mobile = parcel.readString()
        id = parcel.readString()
        user_id = parcel.readString()
        village = parcel.readString()
        // user_info is read last to mirror writeToParcel, and it recurses into this constructor
        // for the nested Farmer.
        user_info = parcel.readParcelable(Farmer::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mobile)
        parcel.writeString(id)
        parcel.writeString(user_id)
        parcel.writeString(village)
        parcel.writeParcelable(user_info, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Farmer> {
        override fun createFromParcel(parcel: Parcel): Farmer {
            return Farmer(parcel)
        }

        override fun newArray(size: Int): Array<Farmer?> {
            return arrayOfNulls(size)
        }
    }
}

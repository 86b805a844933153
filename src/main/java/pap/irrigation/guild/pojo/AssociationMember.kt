/*
 * Holds one association member record and lets it pass between Android components as a Parcelable.
 * Its scalar fields and its nested Drain and Farmer objects are written in a fixed order, and the
 * parcel constructor reads them back in that same order. The CREATOR companion is what Parcel uses
 * to rebuild single instances and arrays.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class AssociationMember() : Parcelable {
    /**
     * roles is never written to or read from the parcel, so a copy rebuilt from a Parcel starts
     * with an empty list whatever the original held.
     */
    var roles: ArrayList<Role> = ArrayList()
    var posting: Int = 0
    var id: Int = 0
    var user_id: String? = null
    var type: Int = 0
    var drain_info: Drain? = null
    var farmer_info: Farmer? = null
    var profile_info: Farmer? = null

    constructor(parcel: Parcel) : this() {
        posting = parcel.readInt()
        id = parcel.readInt()
        user_id = parcel.readString()
        type = parcel.readInt()
        drain_info = parcel.readParcelable(Drain::class.java.classLoader)
        farmer_info = parcel.readParcelable(Farmer::class.java.classLoader)
        profile_info = parcel.readParcelable(Farmer::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(posting)
        parcel.writeInt(id)
        parcel.writeString(user_id)
        parcel.writeInt(type)
        parcel.writeParcelable(drain_info, flags)
        parcel.writeParcelable(farmer_info, flags)
        parcel.writeParcelable(profile_info, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AssociationMember> {
        override fun createFromParcel(parcel: Parcel): AssociationMember {
            return AssociationMember(parcel)
        }

        override fun newArray(size: Int): Array<AssociationMember?> {
            return arrayOfNulls(size)
        }
    }

}

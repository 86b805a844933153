/*
 * Holds a role name, a drain id and an optional nested Role, and passes them through a Parcel. The
 * Parcel constructor reads the fields in the same order writeToParcel writes them.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class Role() : Parcelable{

    var role: String? = null
    var drain_id: String? = null
    var role_info: Role? = null

    constructor(parcel: Parcel) : this() {
        role = parcel.readString()
        drain_id = parcel.readString()
        // Rebuilds the nested Role the same way, one level at a time; a null role_info ends the
        // chain.
        role_info = parcel.readParcelable(Role::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(role)
        parcel.writeString(drain_id)
        // Writes any nested Role in full; a chain of roles is written depth first.
        parcel.writeParcelable(role_info, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Role> {
        override fun createFromParcel(parcel: Parcel): Role {
            return Role(parcel)
        }

        override fun newArray(size: Int): Array<Role?> {
            return arrayOfNulls(size)
        }
    }

}

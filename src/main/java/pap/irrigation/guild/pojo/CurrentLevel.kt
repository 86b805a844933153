/*
 * Carries one level record, with flow, level, rainfall and time values kept as strings, plus an
 * optional Dam, and flattens it to a Parcel. writeToParcel and the parcel constructor walk the
 * same nine fields in the same order. Adding or reordering a field on only one side shifts every
 * later read.
 */
package pap.irrigation.guild.pojo

import android.os.Parcel
import android.os.Parcelable

class CurrentLevel() : Parcelable {
    /**
     * currentleveldatas is skipped by parceling, so it is empty on any instance built from a
     * Parcel.
     */
    var currentleveldatas: List<CurrentLevelData> = ArrayList()
    var inflow: String? = null
    var outflow: String? = null
    var level_ft: String? = null
    var rainfall_level: String? = null
    var updated_at: String? = null
    var date: String? = null
    var dam_info: Dam? = null
    var id: String? = null
    var type: String? = null

    constructor(parcel: Parcel) : this() {
        inflow = parcel.readString()
        outflow = parcel.readString()
        level_ft = parcel.readString()
        rainfall_level = parcel.readString()
        updated_at = parcel.readString()
        date = parcel.readString()
        // The nested Dam is read with Dam's class loader, and a null written by writeParcelable
        // comes back as null.
        dam_info = parcel.readParcelable(Dam::class.java.classLoader)
        id = parcel.readString()
        type = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(inflow)
        parcel.writeString(outflow)
        parcel.writeString(level_ft)
        parcel.writeString(rainfall_level)
        parcel.writeString(updated_at)
        parcel.writeString(date)
        parcel.writeParcelable(dam_info, flags)
        parcel.writeString(id)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CurrentLevel> {
        override fun createFromParcel(parcel: Parcel): CurrentLevel {
            return CurrentLevel(parcel)
        }

        override fun newArray(size: Int): Array<CurrentLevel?> {
            return arrayOfNulls(size)
        }
    }
}

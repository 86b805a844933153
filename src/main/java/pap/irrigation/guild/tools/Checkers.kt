/*
 * Reads and sets two boolean flags, hasProfile and hasIrrigationInfo, in MySharedPreferences; each
 * getter returns false when the preferences object is null or the flag is unset, and each setter
 * does nothing on null.
 */
package pap.irrigation.guild.tools

object Checkers {
    fun hasProfile(mySharedPreferences: MySharedPreferences?): Boolean{
        return mySharedPreferences?.getBoolean("hasProfile", false) ?: false
    }
    fun hasProfileDone(mySharedPreferences: MySharedPreferences?){
        mySharedPreferences?.add("hasProfile","true","boolean")
    }
    fun hasIrrigationInfo(mySharedPreferences: MySharedPreferences?): Boolean{
        return mySharedPreferences?.getBoolean("hasIrrigationInfo", false) ?: false
    }
    fun hasIrrigationInfoDone(mySharedPreferences: MySharedPreferences?){
        mySharedPreferences?.add("hasIrrigationInfo", "true", "boolean")
    }

}

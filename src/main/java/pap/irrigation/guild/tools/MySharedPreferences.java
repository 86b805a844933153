/*
 * Wraps the app's default SharedPreferences behind a lazily created static instance. Until
 * getInstance succeeds with a usable context, the getters return their fallbacks and add does
 * nothing. The instance, store and editor are static, so every caller shares them, and each write
 * is committed synchronously.
 */
package pap.irrigation.guild.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {

    public static MySharedPreferences ourInstance;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor prefsEditor;

    /**
     * The application context is used rather than the given one, and the first successful call
     * fixes the store for all later calls. A null context leaves the instance null.
     */
    public static MySharedPreferences getInstance(Context context) {
        if (ourInstance == null && context != null && context.getApplicationContext() != null){
            ourInstance = new MySharedPreferences();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return ourInstance;
    }

    public String getString(String key, String defvalue){
        String value = defvalue;
        if (ourInstance != null && sharedPreferences != null) {
            if (sharedPreferences.contains(key)) {
                value = sharedPreferences.getString(key, "");
            }
        }
        return value;
    }

    /**
     * Returns -1 for a missing key or an uninitialised store, so a stored -1 reads the same as an
     * absent key.
     */
    public int getInt(String key){
       int value = -1;
        if (ourInstance != null && sharedPreferences != null) {
            if (sharedPreferences.contains(key)) {
                value = sharedPreferences.getInt(key, 0);
            }
        }
        return value;
    }

    public boolean getBoolean(String key, Boolean defvalue){
        boolean result = defvalue;
        if (ourInstance != null && sharedPreferences != null) {
            if (sharedPreferences.contains(key)) {
                result = sharedPreferences.getBoolean(key, defvalue);
            }
        }
        return result;
    }

    /**
     * valuetype must be "string", "int", "long" or "boolean"; any other value writes nothing. For
     * "int" or "long", the parse throws if keyvalue is not a number. For "boolean", only "true"
     * (ignoring case) stores true, so "yes" stores false.
     */
    public void add(String key, String keyvalue, String valuetype){
        if (ourInstance == null || sharedPreferences == null){
            return;
        }
        if (valuetype.equals("string")){
            prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(key, keyvalue);
            prefsEditor.commit();
        }
        else if(valuetype.equals("int")){
            prefsEditor = sharedPreferences.edit();
            prefsEditor.putInt(key, Integer.parseInt(keyvalue));
            prefsEditor.commit();
        }
        else if(valuetype.equals("long")){
            prefsEditor = sharedPreferences.edit();
            prefsEditor.putLong(key, Long.valueOf(keyvalue));
            prefsEditor.commit();
        }
        else if(valuetype.equals("boolean")){
            prefsEditor = sharedPreferences.edit();
            prefsEditor.putBoolean(key, Boolean.valueOf(keyvalue));
            prefsEditor.commit();
        }
    }
}

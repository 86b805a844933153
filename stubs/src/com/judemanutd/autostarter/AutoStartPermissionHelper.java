/*
 * Stand-in for AutoStartPermissionHelper of the AutoStarter library (com.judemanutd.autostarter) for
 * this project, which no registry serves. Written from this app's caller (MainActivity), not from the
 * library's sources. It knows no vendor auto-start screens: it opens the system's settings screen of
 * this app (Settings.ACTION_APPLICATION_DETAILS_SETTINGS), where the user can allow background work.
 */
package com.judemanutd.autostarter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class AutoStartPermissionHelper {

    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    private AutoStartPermissionHelper() {
    }

    public static AutoStartPermissionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the app's settings screen; true if it could be started, false if no activity takes it or
     * starting it is refused.
     */
    public boolean getAutoStartPermission(Context context) {
        // Any device succeeds here; the library gives false without a known vendor screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}

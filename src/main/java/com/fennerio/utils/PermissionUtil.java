package com.fennerio.utils;

import android.content.pm.PackageManager;

public abstract class PermissionUtil {
    /**
     * True only if at least one result exists and every one is PERMISSION_GRANTED. An empty
     * array, as on a cancelled request, counts as denied.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        } else {
            int count = grantResults.length;

            for(int index = 0; index < count; ++index) {
                int result = grantResults[index];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        }
    }
}

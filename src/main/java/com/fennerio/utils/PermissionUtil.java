package com.fennerio.utils;

public abstract class PermissionUtil {
    /**
     * True only if at least one result exists and every one is PERMISSION_GRANTED (0). An empty
     * array, as on a cancelled request, counts as denied.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        } else {
            int[] results = grantResults;
            int count = grantResults.length;

            for(int index = 0; index < count; ++index) {
                int result = results[index];
                if (result != 0) {
                    return false;
                }
            }

            return true;
        }
    }
}

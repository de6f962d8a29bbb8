package com.fennerio.dto;

import android.app.NotificationManager;
import android.content.Context;

public class Global {

    /**
     * Cancels the notification posted under this title as its tag, or every notification of the
     * app when the title is null.
     */
    public static void cancelNotification(String title, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (title == null) {
            manager.cancelAll();
        } else {
            manager.cancel(title, 0);
        }
    }
}

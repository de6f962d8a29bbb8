package com.fennerio.fennerio;

import android.app.Activity;

import com.fennerio.utils.CallbackListener;

/**
 * Shown once the user chose not to be asked again; its button hands on to the activity's
 * CallbackListener, which opens the app's settings.
 */
public class PermissionSettings extends PermissionDialog {

    public PermissionSettings(Activity activity, String message) {
        super(activity, message, "Settings");
    }

    @Override
    protected void onButton() {
        ((CallbackListener) activity).callBack();
    }
}

/*
 * Builds a title-less dialog in code, with no layout resource: a vertical layout holding the
 * message and one button. Tapping the button dismisses the dialog and then calls onButton. By
 * default onButton casts the owning activity to ClickListener and calls OnClicked, so that
 * activity must implement ClickListener. Subclasses override onButton to send the tap elsewhere.
 */
package com.fennerio.fennerio;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennerio.utils.ClickListener;

/**
 * Tells why a permission is needed; its button hands on to the activity's ClickListener, which
 * asks for the permission again.
 */
public class PermissionDialog extends Dialog {
    /**
     * Kept so that onButton can still reach the activity after the dialog is dismissed.
     */
    protected final Activity activity;

    public PermissionDialog(Activity activity, String message) {
        this(activity, message, "Allow");
    }

    PermissionDialog(Activity activity, String message, String buttonText) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView text = new TextView(activity);
        text.setText(message);
        Button button = new Button(activity);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Runs after dismiss, so a dialog opened by the callback is not left under this
                // one.
                onButton();
            }
        });
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
    }

    protected void onButton() {
        ((ClickListener) activity).OnClicked();
    }
}

package com.MelteVio.lotustoken;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog the activation screens show while their requests run. It is built as a
 * field before onCreate, so the activity is used only once startLoadingDialog is called.
 */
public class LoadingDialog {
    private final Activity activity;
    private ProgressDialog dialog;

    public LoadingDialog(Activity myActivity) {
        activity = myActivity;
    }

    /**
     * Shows a dialog the user cannot cancel; only dismissDialog closes it.
     */
    public void startLoadingDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * Safe to call when nothing is showing.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

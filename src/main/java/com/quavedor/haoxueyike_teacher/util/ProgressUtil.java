/*
 * Keeps at most one non-cancelable progress dialog in a static field: show closes any earlier
 * dialog before creating a new one on the given Activity, and dismiss closes the dialog and
 * forgets it.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的进度框。非Activity的Context没有窗口，此时不显示。
 */
public class ProgressUtil {

    private static ProgressDialog dialog;

    public static void show(Context context, String message) {
        // When this returns early, any dialog that is already showing stays open.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The field is cleared even if dismiss threw, so a later show starts fresh.
            dialog = null;
        }
    }
}

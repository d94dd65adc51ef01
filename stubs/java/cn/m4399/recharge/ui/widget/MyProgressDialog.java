/*
 * Stand-in for the recharge library's progress dialog: a plain ProgressDialog with a message.
 */
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings("deprecation")
public class MyProgressDialog extends ProgressDialog {

    private MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog create(Context context, String message) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    public void showDialog() {
        if (!isShowing()) {
            show();
        }
    }

    public void hideDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}

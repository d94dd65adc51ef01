/*
 * Shows an error dialog that is built entirely in its constructor, with a titled message giving a
 * result code and a result message, and one close button that dismisses the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

public class DialogErrorMsg extends DialogCommon {

	public DialogErrorMsg(Context context, int code, String eMsg) {
		super(context);

		// A null positive listener with a non-null negative listener makes configBtn show only the
		// left button.
		buildDialog(createDialogInfo(code, eMsg), null, new OnNegativeCilckListener() {

			@Override
			public void onNegativeClick() {
				dismiss();
			}
		});
	}

	private DialogInfo createDialogInfo(int code, String eMsg) {

		DialogInfo dialogInfo = new DialogInfo();
		dialogInfo.title = getString("m4399_ope_check_error");
		dialogInfo.btnRes = new String[] { getString("m4399_ope_close") };
		dialogInfo.titleLogoResID = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");
		// Two format strings are filled separately, one with the code and one with the text, and
		// then joined by a newline into two lines.
		dialogInfo.msg = String.format(getString("m4399_ope_result_code"), code) + "\n" + String.format(getString("m4399_ope_result_msg"), eMsg);

		return dialogInfo;
	}

	private String getString(String name) {
		return FtnnRes.RStringStr(name);
	}
}

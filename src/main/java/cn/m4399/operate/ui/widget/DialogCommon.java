/*
 * A title-less dialog in a custom style whose body is inflated from one common layout and filled
 * from a DialogInfo: a title, an optional title logo, a message and zero to two buttons.
 * buildDialog must run before the dialog is shown or any view is used, because it inflates the
 * content, applies cancelable, binds the title and message, and only then wires the buttons. Which
 * buttons get click handlers depends on the listeners present when buildDialog runs. Each handler
 * reads its listener field only when tapped, so the setters can replace a listener later.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class DialogCommon extends Dialog {

	/**
	 * Plain value holder read once by buildDialog. The length of btnRes picks the button layout: 0
	 * hides both buttons, 1 shows a single side, 2 shows both, and any larger length leaves the
	 * buttons as the layout defines them.
	 */
	public static class DialogInfo {
		public String title;
		public String msg;

		public String[] btnRes;
		/**
		 * The value 0 means no logo, and the logo view is then hidden.
		 */
		public int titleLogoResID;
		public boolean cancelable = true;
	}

	protected Context mContext;
	protected DialogInfo mDialogInfo;

	protected View mContent;

	protected ImageView mTitleLogo;
	protected TextView mTvTitle;

	protected TextView mTvMsg;

	protected Button mLeftBtn;

	protected Button mRightBtn;

	/**
	 * The right button reports to the positive listener and the left button to the negative
	 * listener.
	 */
	protected OnPositiveClickListener mPositiveButtonListener;

	protected OnNegativeCilckListener mNegativeButtonListener;

	/**
	 * Holds the title text and logo; setTitleBarView replaces its children.
	 */
	private LinearLayout mTitleBar;


	/**
	 * Looks up the title and logo inside the title bar, so it must run after init has inflated
	 * mContent and before setTitleBarView removes those views.
	 */
	private void configTitleMsg() {
		mTitleBar = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_title_container"));
		mTvMsg = (TextView) mContent.findViewById(FtnnRes.RId("tv_dialog_msg"));
		mTvTitle = (TextView) mTitleBar.findViewById(FtnnRes.RId("tv_dialog_title"));
		mTitleLogo = (ImageView) mTitleBar.findViewById(FtnnRes.RId("iv_dialog_title_logo"));

		mTvMsg.setText(mDialogInfo.msg);
		mTvTitle.setText(mDialogInfo.title);
		if (mDialogInfo.titleLogoResID == 0) {
			mTitleLogo.setVisibility(View.GONE);
		} else {
			mTitleLogo.setVisibility(View.VISIBLE);
			mTitleLogo.setImageResource(mDialogInfo.titleLogoResID);
		}
	}

	protected void configBtn() {

		// btnRes must be non-null here, or this line throws NullPointerException.
		int btnCount = mDialogInfo.btnRes.length;
		mLeftBtn = (Button) mContent.findViewById(FtnnRes.RId("btn_dialog_left"));
		mRightBtn = (Button) mContent.findViewById(FtnnRes.RId("btn_dialog_right"));
		switch (btnCount) {
		case 0:
			mLeftBtn.setVisibility(View.GONE);
			mRightBtn.setVisibility(View.GONE);
			break;
		// The negative listener wins: if both listeners are set, only the left button is used. If
		// neither is set, both buttons keep their layout visibility and text and get no handler.
		// For example, DialogErrorMsg passes only a negative listener, so it gets a left "close"
		// button with the right button hidden.
		case 1:
			if (mNegativeButtonListener != null) {
				mRightBtn.setVisibility(View.GONE);
				mLeftBtn.setText(mDialogInfo.btnRes[0]);
				setLeftClickEvent();
			} else if (mPositiveButtonListener != null) {
				mLeftBtn.setVisibility(View.GONE);
				mRightBtn.setText(mDialogInfo.btnRes[0]);
				setRightClickEvent();
			}
			break;
		case 2:
			mLeftBtn.setVisibility(View.VISIBLE);
			mRightBtn.setVisibility(View.VISIBLE);
			mLeftBtn.setText(mDialogInfo.btnRes[0]);
			mRightBtn.setText(mDialogInfo.btnRes[1]);

			// Both handlers are installed here even if a listener is still null, because each
			// handler reads its field only at tap time.
			setRightClickEvent();
			setLeftClickEvent();
			break;
		default:
			break;
		}

	}

	private void setLeftClickEvent() {
		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNegativeButtonListener.onNegativeClick();
			}
		});

	}

	private void setRightClickEvent() {
		mRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPositiveButtonListener.onPositiveClick();
			}
		});

	}

	/**
	 * requestWindowFeature has to come before any content is set on the window, which is why it
	 * sits in the constructor ahead of buildDialog.
	 */
	public DialogCommon(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}

	/**
	 * Deliberately empty, so any layout id passed here is ignored; content is attached only
	 * through init's call to super.setContentView(View).
	 */
	@Override
	public void setContentView(int layoutResID) {

	}

	/**
	 * Needs mDialogInfo already assigned, because cancelable is read from it. The layout is
	 * inflated with no parent, and the dialog window then supplies its container.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		int layoutId = FtnnRes.RLayout("m4399_ope_dialog_common");

		mContent = inflater.inflate(layoutId, null);
		super.setContentView(mContent);
		setCancelable(mDialogInfo.cancelable);
	}

	public void buildDialog(DialogInfo dialogInfo) {
		mDialogInfo = dialogInfo;
		init();
		configTitleMsg();
		configBtn();

	}

	/**
	 * The listeners are stored before configBtn runs so that the button choice can see them.
	 */
	public void buildDialog(DialogInfo dialogInfo, OnPositiveClickListener rightListener, OnNegativeCilckListener leftListener) {
		mDialogInfo = dialogInfo;
		mPositiveButtonListener = rightListener;
		mNegativeButtonListener = leftListener;
		init();
		configTitleMsg();
		configBtn();

	}

	public DialogInfo getDialogInfo() {
		return mDialogInfo;
	}


	public void setPositiveBtnListener(OnPositiveClickListener positiveListener) {
		mPositiveButtonListener = positiveListener;
	}

	public void setNegativeBtnListenner(OnNegativeCilckListener negativeListenner) {
		mNegativeButtonListener = negativeListenner;
	}

	/**
	 * Works only after buildDialog, because mTitleBar is null before that. The old title and logo
	 * views are detached, so later writes to mTvTitle or mTitleLogo no longer show.
	 */
	public void setTitleBarView(View view) {
		mTitleBar.removeAllViews();
		mTitleBar.addView(view);
	}

	/**
	 * Returns null until buildDialog has run.
	 */
	public View getContent() {
		return mContent;
	}

	public interface OnPositiveClickListener {
		public void onPositiveClick();
	}

	public interface OnNegativeCilckListener {
		public void onNegativeClick();
	}

}

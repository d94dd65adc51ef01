/*
 * Shows download progress for an upgrade: a titled dialog with one cancel button and an added
 * section holding a progress bar, a size label and a speed label. The calls must come in order:
 * buildDialogInfo, then onProgressStart, then onProgressChanged any number of times from any
 * thread, then onProgressFinished. onProgressStart starts a one-second timer. Each tick is passed
 * through a Handler to the thread that built the dialog, which redraws the views and moves the
 * speed baseline forward. onProgressFinished or onStop cancels the timer. showFailForRetry turns
 * the right button into a retry action.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class DialogLoading extends DialogCommon {

	protected static final String TAG = "DialogLoading";

	ProgressBar mProgressBar;
	private View mMainView;

	/**
	 * Cumulative written amount, kept atomic because the writer thread and the UI thread share it.
	 */
	private AtomicLong mWrittenSize;
	/**
	 * Written amount at the previous tick; the difference per tick gives the speed.
	 */
	private AtomicLong mPreWritten;
	/**
	 * The display string is shown as is after the slash, while mTotalSize is the divisor for
	 * percentages in the same unit as the written counts.
	 */
	private String mTotalSizeStr;
	private long mTotalSize;
	private Timer mTimer;
	protected static final int TIME_TO_UPDATE = 0;


	public DialogLoading(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Must precede onProgressStart, because mMainView, which every update reads, is created here.
	 */
	public void buildDialogInfo(GameUpgradeInfo upgradeInfo) {
		DialogInfo dialogInfo = createDialogInfo(upgradeInfo);
		buildDialog(dialogInfo);

		LinearLayout dialogContentView = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));
		int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
		mMainView = LayoutInflater.from(mContext).inflate(layoutBottom, null);
		dialogContentView.addView(mMainView);
	}

	private DialogInfo createDialogInfo(GameUpgradeInfo upgradeInfo) {
		if (upgradeInfo.isPatchPrimary()) {
			mTotalSizeStr = upgradeInfo.getPatchSize();
			// The patch size string is parsed as a decimal number of MARCO.M units; non-numeric
			// text throws NumberFormatException.
			mTotalSize = (long) (Double.valueOf(mTotalSizeStr) * MARCO.M);
		} else {
			mTotalSize = upgradeInfo.getGameSizeByte();
			mTotalSizeStr = upgradeInfo.getGameSize();
		}
		String title = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
		String msg = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");

		DialogInfo dialogInfo = new DialogInfo();
		dialogInfo.btnRes = new String[] { FtnnRes.RStringStr("m4399_ope_cancel") };
		// A compulsory upgrade cannot be cancelled.
		dialogInfo.cancelable = !upgradeInfo.isCompel();
		dialogInfo.msg = msg;
		dialogInfo.title = String.format(title, upgradeInfo.getVersion());
		return dialogInfo;
	}

	/**
	 * Resetting both counters to 0 makes the first draw show 0 KB/s, 0.00M and an empty bar. A
	 * total size of 0 makes the division in setProgress throw ArithmeticException.
	 */
	public void onProgressStart() {
		mPreWritten = new AtomicLong(0);
		mWrittenSize = new AtomicLong(0);
		setSpeedText();
		setProgressText();
		mProgressBar = (ProgressBar) mMainView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		mProgressBar.setMax(100);
		setProgress();

		mTimer = new Timer();
		// The first tick comes after one second and then one comes every second. A TimerTask can
		// be scheduled only once, so calling onProgressStart twice on one dialog throws
		// IllegalStateException.
		mTimer.schedule(mTimerTask, 1000, 1000);
	}

	/**
	 * writeSize is a running total, not a step. The first report becomes the baseline, so an
	 * amount already written before it (say 5,000,000) does not count as speed; a tick that then
	 * sees 5,512,000 shows 500 KB/s.
	 */
	public void onProgressChanged(long writeSize) {
		if (mPreWritten.get() == 0L) {
			mPreWritten.set(writeSize);
		}
		mWrittenSize.set(writeSize);
	}

	public void onProgressFinished() {
		// Requires onProgressStart to have run, or mTimer is null here.
		mTimer.cancel();
		mTimer = null;
		dismiss();
	}

	/**
	 * Stops the timer however the dialog goes away, cancelled or dismissed by its caller.
	 */
	@Override
	protected void onStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onStop();
	}

	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(TIME_TO_UPDATE);
		}
	};
	/**
	 * Created while the dialog is constructed, so it is bound to that thread's looper and the
	 * views are touched there, not on the timer thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == TIME_TO_UPDATE) {
				updateProgress();
				// The baseline moves only after drawing, so the next speed covers only the
				// following interval.
				mPreWritten.set(mWrittenSize.get());
			}
			return false;
		}
	});

	private void updateProgress() {
		setProgress();
		setProgressText();
		setSpeedText();
	}

	private void setProgress() {
		mProgressBar = (ProgressBar) mMainView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		// Integer percent: 30 of 120 written gives 3000 / 120 = 25.
		mProgressBar.setProgress((int) ((mWrittenSize.longValue() * 100L) / mTotalSize));
	}

	private void setProgressText() {
		TextView progressText = (TextView) mMainView.findViewById(FtnnRes.RId("tv_download_size"));
		// Locale.US keeps a dot as the decimal mark whatever the device language.
		CharSequence sizeCurrentLabel = String.format(Locale.US, "%.2fM/%sM", (mWrittenSize.doubleValue() / MARCO.M), mTotalSizeStr);
		progressText.setText(sizeCurrentLabel);
	}

	private void setSpeedText() {
		// The amount written since the last tick divided by 1024; with one-second ticks this reads
		// as KB/s.
		double speed = ((mWrittenSize.doubleValue() - mPreWritten.doubleValue()) / 1024);
		TextView speedText = (TextView) mMainView.findViewById(FtnnRes.RId("tv_download_status"));
		speedText.setText(String.format("%.0f KB/s", speed));
	}



	/**
	 * Only installs the retry handler if the right button is currently gone, which is the case
	 * after a one-button build that had a negative listener. Otherwise the right button keeps its
	 * current text and handler.
	 */
	public void showFailForRetry(final OnRetryClickListener listener) {
		mLeftBtn.setVisibility(View.GONE);
		mNegativeButtonListener = null;
		if (mRightBtn.getVisibility() == View.GONE) {
			mRightBtn.setVisibility(View.VISIBLE);
			mRightBtn.setText(FtnnRes.RStringStr("m4399_ope_retry"));
			mRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FtnnLog.d(TAG, "onPositive btn click in Loading dialog");
					listener.onRetry();
				}
			});
		}
	}


	public interface OnRetryClickListener {
		void onRetry();
	}
}

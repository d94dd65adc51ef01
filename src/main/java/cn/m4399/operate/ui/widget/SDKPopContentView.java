/*
 * Shows a draggable floating logo that docks to a screen edge and opens or closes an expand panel
 * on tap. Touches pass through onInterceptTouchEvent, which decides tap versus drag, and then
 * onTouchEvent, which moves the window through IPopWindowUpdate and, on release, picks the nearest
 * edge with computeTouchPos. All visual changes go through switchToState, which shares mTouchState
 * and mPositon with the animation helpers. A Handler timer moves a collapsed logo into the silent
 * state, where it slides partly off the docked edge. The child logo view is looked up during the
 * first measure, so the state methods need a completed layout pass and a non-null update callback.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 可拖动的悬浮logo视图。拖动松手后吸附到最近的屏幕边缘，点击时展开或收起列表，
 * 一段时间不操作后进入安静状态并缩到边缘。
 */
public class SDKPopContentView extends LinearLayout {

	private static final String TAG = "SDKPopContentView";
	/**
	 * 停靠的屏幕边缘
	 */
	public enum DROP_POSITION {
		TOP, LEFT, RIGHT, BOTTOM
	}

	// 保留3秒不动，进入安静状态
	private static final long TIME_WAIT_SLIENT = 3000;
	/**
	 * Delay before the panel opens after waking from silent, longer than the 300 ms slide-back so
	 * the logo is back in place first.
	 */
	private static final int SHOW_TIME = 380;

	// 贴边时与屏幕边缘的间距
	private int mBorderPadding = 0;

	private ImageView mLogoView;

	private STATUS mTouchState = STATUS.COLLAPSE;

	// 上次触摸的屏幕坐标
	private float mLastTouchY;

	// 上次触摸的屏幕坐标
	private float mLastTouchX;

	// 拦截事件时手指按下的坐标
	private float mLastMotionX;

	// 拦截事件时手指按下的坐标
	private float mLastMotionY;

	// 判定为拖动的最小移动距离
	private int mTouchSlop = 10;

	/**
	 * Base for the region codes of computeTouchPos: base+1 is left, +2 right, +3 bottom, and
	 * anything else is top.
	 */
	private static final int STATE_COLLPOSE = 0;

	/**
	 * logo隐藏与显示时的平移动画时长
	 */
	private static final long DURATION_ANIM_TOOGLE = 300;

	/***
	 * 悬浮窗更新位置与状态的回调
	 */
	private IPopWindowUpdate mUpdateImpl;

	private Animation mAlphaAnimation;

	// 是否已获取子View
	private boolean haveGetViewObject = false;

	// 当前停靠的位置
	private DROP_POSITION mPositon = DROP_POSITION.LEFT;

	// 判定为滑动的最小距离
	private final int SLIDE_DISTANCE = 50;

	/**
	 * Row index into pop_logo_res, so the configured style must be 0 to 3 or the drawable lookup
	 * throws.
	 */
	private int mStyle;

	/**
	 * Per-style drawable names. Only column 0, the normal image, is read here.
	 */
	private static String[][] pop_logo_res = {
			{ "m4399_ope_pop_logo_one_normal",
					"m4399_ope_pop_logo_one_hide" },
			{ "m4399_ope_pop_logo_two_normal",
					"m4399_ope_pop_logo_two_hide" },
			{ "m4399_ope_pop_logo_three_normal",
					"m4399_ope_pop_logo_three_hide" },
			{ "m4399_ope_pop_logo_four_normal",
					"m4399_ope_pop_logo_four_hide" } };

	/**
	 * 悬浮logo的状态
	 */
	public enum STATUS {
		WAIT_BE_DRAG, // 预备被拖动而没有拖动
		EXPAND, // 扩张
		COLLAPSE, // 收缩
		DRAGING, // 正在被拖动
		SLIENT // 安静的状态。
	}

	/**
	 * 超时后切换到安静状态
	 */
	private Runnable mSilentRunnable = new Runnable() {

		@Override
		public void run() {
			switchToState(STATUS.SLIENT);
		}
	};

	/**
	 * Bound to the thread that builds the view, so both runnables run on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * 展开列表
	 */
	private Runnable mShowExpandsView = new Runnable() {

		@Override
		public void run() {
			switchToState(STATUS.EXPAND);
		}
	};

	public IPopWindowUpdate getUpdateImpl() {
		return mUpdateImpl;
	}

	public void setUpdateImpl(IPopWindowUpdate updateImpl) {
		this.mUpdateImpl = updateImpl;
	}

	public SDKPopContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 读取需要显示的logo样式
		mStyle = OperateCenterConfig.getConfig().getPopLogoStyle();

		// Dims the logo from full to 60% opacity once per collapse. Zero repeats means a single
		// pass.
		mAlphaAnimation = new AlphaAnimation(1.0f, 0.6f);
		mAlphaAnimation.setDuration(TIME_WAIT_SLIENT);
		mAlphaAnimation.setRepeatCount(0);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		FtnnLog.d(TAG,"~！~！！！~~！onMeasure widthMeasureSpec : "+widthMeasureSpec+"  heightMeasureSpec  : "+heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Child views are not present in the constructor, so the logo is looked up once, on the
		// first measure.
		if (!haveGetViewObject){
			FtnnLog.d(TAG,"~！~！！！~~！onMeasure if (!haveGetViewObject){");
			getViewObject();
			haveGetViewObject = true;
		}
	}

	// 只在一开始获取UI对象
	private void getViewObject() {
		mLogoView = (ImageView) findViewById(FtnnRes
				.RId("pop_window_logo"));
		mLogoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FtnnLog.d(TAG, "getViewObject onClick");
				SDKPopContentView.this.toogleContent();

			}
		});

		// Starts with the normal image for the configured style.
		String drawableIDStr = pop_logo_res[mStyle][0];
		// 初始化为显示logo所有内容
		mLogoView.setImageResource(FtnnRes.RDrawable(drawableIDStr));

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		FtnnLog.d(TAG, "onInterceptTouchEvent x ："+x+"  y : "+y);


		// 点击外部时切换展开状态
		if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
			FtnnLog.d(TAG, "MotionEvent.ACTION_OUTSIDE");
			FtnnLog.d(TAG, "onInterceptTouchEvent touch out size ");
			SDKPopContentView.this.toogleContent();
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			FtnnLog.d(TAG, "MotionEvent.ACTION_DOWN" + "   mTouchState : "
					+ mTouchState);
			mLastMotionX = x;
			mLastMotionY = y;
			// Any touch wakes a silent logo by returning it to the collapsed state, which restarts
			// the silent timer.
			if (mTouchState == STATUS.SLIENT)
				switchToState(STATUS.COLLAPSE);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			FtnnLog.d(TAG, "MotionEvent.ACTION_UP");
			if (mTouchState == STATUS.WAIT_BE_DRAG) {
				switchToState(STATUS.COLLAPSE);
				break;
			}
			if(mTouchState == STATUS.SLIENT){
				// A release in silent state toggles only when the finger moved at least 50 px on
				// either axis.
				if(isSlide( mLastMotionX,  mLastMotionY,  x,  y)){
				 toogleContent();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			FtnnLog.d(TAG, "MotionEvent.ACTION_MOVE");
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			boolean xDragAble = false;
			boolean yDragAble = false;
			xDragAble = xDiff > mTouchSlop;
			yDragAble = yDiff > mTouchSlop;
			// Movement beyond 10 px on either axis marks a possible drag, unless the panel is
			// open.
			if (xDragAble || yDragAble) {
				if (mTouchState != STATUS.EXPAND)
					switchToState(STATUS.WAIT_BE_DRAG);
			}
			break;

		default:
			break;
		}
		FtnnLog.d(TAG, "after  switch MotionEvent.ACTION_UP");
		// Intercepting only in WAIT_BE_DRAG takes the gesture away from the logo's click listener
		// and sends the rest of it to onTouchEvent.
		if (mTouchState == STATUS.WAIT_BE_DRAG) {
			return true;
		}
		return false;
	}
	private boolean isSlide(float downX, float downY, float x,
			float y) {
		FtnnLog.d( TAG, "isSlide y :" + Math.abs(downY - y)
				+ "  x : " + Math.abs(downX - x));
		// For example, a 60 px vertical move with a 10 px horizontal move counts as a slide
		// because either axis alone can reach 50.
		if(Math.abs(downY- y)>=SLIDE_DISTANCE ||Math.abs(downX - x) >=SLIDE_DISTANCE){
			return true;
		}
		return false;
	}

	// 处理移动状态。
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		FtnnLog.d( TAG, "onTouchEvent(MotionEvent event)");
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			FtnnLog.d( TAG, "onDown " + mLastTouchX + " , "
					+ mLastTouchY);
			// Raw screen coordinates are stored because the window itself moves during a drag.
			mLastTouchX = event.getRawX();
			mLastTouchY = event.getRawY();
			if (mTouchState == STATUS.EXPAND) {
				FtnnLog.d( TAG,
						"onTouch down with expand state");
				toogleContent();
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:

			// A real drag ends by collapsing, which restarts the silent timer, and then snapping
			// to the nearest edge.
			if (mTouchState == STATUS.DRAGING) {
				switchToState(STATUS.COLLAPSE);
				handleTouchUp(event);
			} else if (mTouchState == STATUS.WAIT_BE_DRAG) {
				// Lifted past the slop before any move reached here: nothing was dragged.
				switchToState(STATUS.COLLAPSE);
			}
			// 如果没有在拖动，则不做处理，继续向上传递事件，由上层view去处理
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == STATUS.WAIT_BE_DRAG
					|| mTouchState == STATUS.DRAGING) {

				int currX = (int) event.getRawX();
				int currY = (int) event.getRawY();
				// Set directly and not through switchToState. The silent timer was already
				// cancelled on entering WAIT_BE_DRAG.
				mTouchState = STATUS.DRAGING;
				mLastTouchX = currX;
				mLastTouchY = currY;
				// The -1 sizes are passed unchanged to updatePos.
				update(currX, currY, -1, -1);
			}
			break;
		}
		// Returns false so that ancestors still see the event. Only a down while expanded is
		// consumed.
		return false;
	}

	public void switchToState(STATUS state) {
		FtnnLog.d( TAG,
				"switchToState(STATUS state) ");
		switch (state) {
		case WAIT_BE_DRAG:
			mTouchState = STATUS.WAIT_BE_DRAG;
			mHandler.removeCallbacks(mSilentRunnable);
			break;

		case DRAGING:
			mTouchState = STATUS.DRAGING;
			mHandler.removeCallbacks(mSilentRunnable);
			break;
		case COLLAPSE:
			// The previous state is kept so that the collapse animation can differ when waking
			// from silent.
			final STATUS lastState = mTouchState;
			FtnnLog.d( TAG,
					"switchToState COLLAPSE, and last state is "
							+ lastState);
			mTouchState = STATUS.COLLAPSE;
			showCollapseView(lastState);
			break;
		case EXPAND:
			mTouchState = STATUS.EXPAND;
			showExpandView();
			break;
		case SLIENT:
			mTouchState = STATUS.SLIENT;
			showSlientView();
			break;
		default:
			break;
		}
	}

	private void showSlientView() {
		FtnnLog.d( TAG, "showSlientView ");

		mLogoView.setImageResource(FtnnRes.RDrawable("m4399_ope_pop_logo_hide"));
		TranslateAnimation animation;
		// The logo slides 60% of its width toward the docked edge, and fillAfter leaves it there.
		// For example, a 100 px logo docked right moves 60 px off screen.
		float margin = mLogoView.getWidth()*0.6f;
		if (mPositon == DROP_POSITION.BOTTOM) {
			animation = new TranslateAnimation(0, 0, 0, margin);
		} else if (mPositon == DROP_POSITION.RIGHT) {
			animation = new TranslateAnimation(0, margin, 0, 0);
		} else if (mPositon == DROP_POSITION.TOP) {
			animation = new TranslateAnimation(0, 0, 0, -margin);
		} else {
			animation = new TranslateAnimation(0, -margin, 0, 0);
		}
		animation.setDuration(DURATION_ANIM_TOOGLE);
		animation.setFillAfter(true);
		mLogoView.startAnimation(animation);
		FtnnLog.d( TAG, "after  showSlientView ");

	}

	/*
	 * 收起为只显示logo的状态，并重新开始计时进入安静状态
	 */
	private void showCollapseView(final STATUS lastState) {
		FtnnLog.d( TAG, "showCollapseView ");

		// Example: at density 3.0, 5 dp gives (int)(15 + 0.5) = 15 px of padding on each side.
		int paddingOfAll = dip2px(5);// 5dp
		mLogoView.setPadding(paddingOfAll, paddingOfAll, paddingOfAll,
				paddingOfAll);

		// 移除展开的面板
		PopWindowAssitant.getInstance().dismissExpandView();

		// 停止记时
		mHandler.removeCallbacks(mSilentRunnable);
		mUpdateImpl.onCollapseView();

		String drawableIDStr = pop_logo_res[mStyle][0];
		mLogoView.setImageResource(FtnnRes.RDrawable(drawableIDStr));

		// Waking from silent slides the logo back from half its width past the edge. The offset
		// differs from the 60% used when hiding.
		if (lastState == STATUS.SLIENT) {
			TranslateAnimation animation;
			if (mPositon == DROP_POSITION.BOTTOM) {
				animation = new TranslateAnimation(0, 0, mLogoView.getWidth()/2, 0);
			} else if (mPositon == DROP_POSITION.RIGHT) {
				animation = new TranslateAnimation(mLogoView.getWidth()/2, 0, 0, 0);
			} else if (mPositon == DROP_POSITION.TOP) {
				animation = new TranslateAnimation(0, 0, -mLogoView.getWidth()/2, 0);
			} else {
				animation = new TranslateAnimation(-mLogoView.getWidth()/2, 0, 0, 0);
			}
			animation.setDuration(DURATION_ANIM_TOOGLE);
			animation.setFillAfter(true);
			mLogoView.startAnimation(animation);
			FtnnLog.d( TAG, "showCollapseView from status slient");
			// 否则播放透明度渐变
		} else if (mTouchState != STATUS.EXPAND) {
			mAlphaAnimation.reset();
			mLogoView.startAnimation(mAlphaAnimation);
		}
		// Each collapse schedules a new silent switch after 3 seconds, and the earlier one was
		// removed above.
		mHandler.postDelayed(mSilentRunnable, TIME_WAIT_SLIENT);

	}

	// 弹出展开列表
	private void showExpandView() {

		mHandler.removeCallbacks(mSilentRunnable);
		// The panel is anchored to the logo and told which edge it sits on.
		PopWindowAssitant.getInstance().createExpandWindow(mLogoView, mPositon);

		mUpdateImpl.onExtendView();

		// Stops the dimming fade so the logo does not keep fading while the panel is open.
		if (mLogoView.getAnimation() == mAlphaAnimation) {
			mAlphaAnimation.cancel();
		}

	}

	/**
	 * 更新悬浮球的位置
	 * 
	 * @param currX
	 * @param currY
	 * @param width
	 * @param height
	 */
	private void update(int currX, int currY, int width, int height) {
		int screenHeight = SDKEnvironment.getInstance().getDeviceInfo().getHeight();
		// Half sizes centre the logo on the given point. Y is kept inside the screen height, and X
		// is only kept non-negative.
		int stateUiH = mLogoView.getHeight() / 2;
		int stateUiW = mLogoView.getWidth() / 2;
		// Example: with a 1920 px screen and a 100 px logo, y = 1950 becomes 1870, and the top
		// edge is sent as 1820.
		if (currY > screenHeight - stateUiH)
			currY = screenHeight - stateUiH;
		else if (currY < stateUiH) {
			currY = stateUiH;
		}
		mUpdateImpl
				.updatePos(Math.max(0, currX - stateUiW), currY - stateUiH, width, height);

	}

	// 抬手时吸附到最近的屏幕边缘
	private void handleTouchUp(MotionEvent event) {
		int y = (int) event.getRawY();
		int x = (int) event.getRawX();

		int tagPos = computeTouchPos(x, y);
		if (tagPos == STATE_COLLPOSE + 1) {
			// left
			mPositon = DROP_POSITION.LEFT;
			// X is the logo centre, so left docking places the centre at the inset and clamps the
			// left edge to 0.
			x = 0 + mBorderPadding;
		} else if (tagPos == STATE_COLLPOSE + 2) {
			// right
			mPositon = DROP_POSITION.RIGHT;
			x = SDKEnvironment.getInstance().getDeviceInfo().getWidth()
					- mBorderPadding;
		} else if (tagPos == STATE_COLLPOSE + 3) {
			// bottom
			mPositon = DROP_POSITION.BOTTOM;
			// Bottom docking sets Y to the screen height, and update then pulls it back by half
			// the logo height.
			y = SDKEnvironment.getInstance().getDeviceInfo().getHeight();
		} else {
			// top
			mPositon = DROP_POSITION.TOP;
			y = 0;
		}

		animationToTarget(x, y);
	}

	private void animationToTarget(int x, int y) {

		update(x, y, -1, -1);
	}

	/**
	 * 计算touch位置
	 *
	 * @param x
	 * @param y
	 * @return 0 顶部（或未命中），1 左侧，2 右侧，3 底部
	 */
	private int computeTouchPos(int x, int y) {
		int screeW = SDKEnvironment.getInstance().getDeviceInfo().getWidth();
		int screeH = SDKEnvironment.getInstance().getDeviceInfo().getHeight();
		// The screen is split into a full-width top band and a bottom band, each one sixth of the
		// height, with left and right halves between them.
		int TAG_BLOCK_W = screeW >> 1;
		int TAG_BLOCK_H = screeH / 6;
		int startX = 0;
		int endX = 0;
		int startY = 0;
		int endY = 0;
		// Example: for 1080x1920 the bands are 320 px tall. A touch at (900, 1000) misses the top
		// band and the left half, then falls in the right half, so the result is 2.
		for (int i = STATE_COLLPOSE; i < 4; i = i + 1) {
			Rect rect = new Rect();
			if (i == 0) {
				startX = 0;
				endX = screeW;
				startY = 0;
				endY = TAG_BLOCK_H;
			} else if (i == 1 || i == 2) {
				startX = TAG_BLOCK_W * (i - 1);
				endX = TAG_BLOCK_W * (i);
				startY = TAG_BLOCK_H;
				endY = screeH - TAG_BLOCK_H;
			} else {
				startX = 0;
				endX = screeW;
				startY = screeH - TAG_BLOCK_H;
				endY = screeH;
			}

			rect.set(startX, startY, endX, endY);
			FtnnLog.d( TAG,
					"computeTouchPos " + rect.toString());
			// Rect.contains excludes the right and bottom edges, so a point at exactly the screen
			// width or height matches no region and gets 0, which means top.
			if (rect.contains(x, y)) {
				return i;
			}
		}
		return 0;

	}

	/**
	 * 在信息按钮被点击后，由自定义View来控制内容的弹出
	 */
	public void toogleContent() {
		FtnnLog.d( TAG, "logo被点击后，弹出横向列表界面");
		if (mTouchState == STATUS.EXPAND) {
			FtnnLog.d( TAG, "收缩");
			switchToState(STATUS.COLLAPSE);
		} else if (mTouchState == STATUS.COLLAPSE) {
			FtnnLog.d( TAG, "扩张");
			switchToState(STATUS.EXPAND);

		} else if (mTouchState == STATUS.SLIENT) {
			FtnnLog.d( TAG, "安静模式 让logo从角落跳出来");
			switchToState(STATUS.COLLAPSE);
			mHandler.postDelayed(mShowExpandsView, SHOW_TIME);
		}


	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back closes an open panel and is consumed. In any other state it is passed on.
			if (STATUS.EXPAND == mTouchState) {
				switchToState(STATUS.COLLAPSE);
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void dispose() {
		// Cancels the pending silent switch and list opening so they do not fire after the view is gone.
		mHandler.removeCallbacks(mSilentRunnable);
		mHandler.removeCallbacks(mShowExpandsView);
	}

	private int dip2px(float dpValue) {
		Context context = OperateCenterConfig.getConfig().getAppContext();
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}

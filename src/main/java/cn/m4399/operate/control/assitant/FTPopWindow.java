package cn.m4399.operate.control.assitant;

import android.view.View;
import android.widget.PopupWindow;

import cn.m4399.operate.ui.widget.IPopWindowUpdate;

/**
 * 悬浮助手的logo窗口：拖动时随updatePos移动，展开时接收窗口外的点击以便收起。
 */
public class FTPopWindow extends PopupWindow implements IPopWindowUpdate {

	public FTPopWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@Override
	public void updatePos(int btnX, int btnY, int totalWidth, int txStart) {
		update(btnX, btnY, totalWidth, txStart);
	}

	@Override
	public void onExtendView() {
		setOutsideTouchable(true);
		update();
	}

	@Override
	public void onCollapseView() {
		setOutsideTouchable(false);
		update();
	}
}

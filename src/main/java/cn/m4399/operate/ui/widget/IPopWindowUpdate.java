/*
 * Declares callbacks for repositioning a pop-up window and expanding or collapsing its view.
 */
package cn.m4399.operate.ui.widget;

public interface IPopWindowUpdate {

	void updatePos(int btnX, int btnY, int totalWidth, int txStart);

	void onExtendView();

	void onCollapseView();
}

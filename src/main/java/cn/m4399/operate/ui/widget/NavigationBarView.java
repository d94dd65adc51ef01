/*
 * A navigation bar for XML layouts that inflates its own layout into itself when constructed. It
 * keeps the title text view and a right-side view group; setTitle writes the title.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class NavigationBarView extends LinearLayout {

	LinearLayout rightViewLayout = null;
	TextView titleTextView = null;

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated children directly to this LinearLayout,
		// and the return value is this view.
		View mainView = inflater.inflate(FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);

		rightViewLayout = (LinearLayout) mainView.findViewById(FtnnRes.RId("navigation_right_view_group"));
		titleTextView = (TextView) mainView.findViewById(FtnnRes.RId("navigation_title"));
	}

	public void setTitle(String title) {
		// The lookup in init returns null if the layout has no such id; the check then turns
		// setTitle into a no-op.
		if (null != titleTextView) {
			titleTextView.setText(title);
		}
	}

}

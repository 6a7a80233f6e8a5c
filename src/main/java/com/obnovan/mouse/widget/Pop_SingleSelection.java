/*
 * Shows a bottom popup with a single wheel over a caller-supplied string list and delivers the
 * confirmed choice. The choice goes either into a TextView or, when no TextView is given, through
 * SelectionCallBack. The constructor sizes the window to the screen height minus parentHeight and
 * the status bar, shows it, then wires up the wheel and the two buttons. The is_sex and is_rank
 * flags decide how the confirm button treats the selected text before writing it.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.GenderAdapter;
import com.obnovan.mouse.widget.wheel.WheelView;
import com.obnovan.utils.CommonUtils;

/**
 * 单项选择
 * 
 */
public class Pop_SingleSelection extends PopupWindow {
	private WheelView wheel_sex = null;
	private GenderAdapter sex_adapter = null;
	Drawable nan = null;
	Drawable nv = null;

	public Pop_SingleSelection(final String[] str, final Context mContext,
			View v, final TextView text, String title, int parentHeight,
			final boolean is_sex, final boolean is_rank,
			final SelectionCallBack selectionCallBack) {
		View view = View.inflate(mContext, R.layout.pop_single_selection, null);
		TextView ptv = (TextView) view.findViewById(R.id.poptite);
		LinearLayout ll_pop = (LinearLayout) view.findViewById(R.id.relative);
		ll_pop.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.pop_in));
		nan = mContext.getResources().getDrawable(R.drawable.nan);
		nv = mContext.getResources().getDrawable(R.drawable.nv);
		ptv.setText(title);
		this.setWidth(LayoutParams.FILL_PARENT);
		// For example, a 1920 px screen with parentHeight 200 and a 60 px status bar gives a 1660
		// px tall window.
		this.setHeight(CommonUtils.getScreenHeight(mContext) - parentHeight
				- CommonUtils.getStatusBarHeight(mContext));
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);
		this.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		this.update();
		Button text_yes, text_no;
		text_yes = (Button) view.findViewById(R.id.sex_yes);
		text_no = (Button) view.findViewById(R.id.sex_no);
		wheel_sex = (WheelView) view.findViewById(R.id.wheel_sex);
		wheel_sex.setScrollCycle(false);
		if (is_rank) {
			sex_adapter = new GenderAdapter(mContext, str, is_sex, 6, is_rank);
		}else {
			sex_adapter = new GenderAdapter(mContext, str, is_sex, 100, is_rank);
		}
		wheel_sex.setAdapter(sex_adapter);

		text_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectStr = wheel_sex.getSelectedItem().toString().trim();
				int selectPosition = wheel_sex.getSelectedItemPosition();
				// A non-null text always takes precedence, and the callback is used only when text
				// is null. If both are null, confirming does nothing and the popup stays open.
				if (text != null) {
					if (is_sex) {
						text.setText(selectStr);
						// setCompoundDrawables uses the drawable's existing bounds, so the bounds
						// are set first to its minimum size. Labels other than the two matched
						// strings are written without changing the icon.
						if ("男".equals(selectStr)) {
							nan.setBounds(0, 0, nan.getMinimumWidth(),
									nan.getMinimumHeight());
							text.setCompoundDrawables(null, null, nan, null);
						} else if ("女".equals(selectStr)) {
							nv.setBounds(0, 0, nv.getMinimumWidth(),
									nv.getMinimumHeight());
							text.setCompoundDrawables(null, null, nv, null);
						}
						dismiss();
					} else if (is_rank) {
						// Entries must parse as numbers, or parseDouble throws. "3.5" is accepted
						// and closes the popup, while "4.0" only shows the toast and keeps it
						// open.
						if (Double.parseDouble(selectStr) <= 3.5) {
							text.setText(selectStr);
							dismiss();
						} else
							Toast.makeText(mContext, "暂未开通\u0368", Toast.LENGTH_SHORT)
									.show();
					} else {
						text.setText(selectStr);
						dismiss();
					}
				} else {
					if(selectionCallBack != null){
						selectionCallBack.selectionCallBack(selectStr, selectPosition);
						dismiss();
					}
				}
			}
		});

		text_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	private String[] retime(String time) {
		String ttt = time.substring(0, 1);
		String[] n = new String[9];
		for (int i = 0; i < n.length; i++) {
			n[i] = ttt + (i + 1);
		}
		return n;
	}

	/**
	 * Receives the trimmed selected string together with its wheel position.
	 */
	public interface SelectionCallBack{
		void selectionCallBack(String selectStr,int selectPosition);
	}

}

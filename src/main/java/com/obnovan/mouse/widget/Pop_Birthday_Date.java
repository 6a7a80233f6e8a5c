/*
 * Shows a bottom-anchored popup with linked year, month and day wheels. The wheels start at
 * today's date, and on confirm the chosen date is written into the caller's TextView. The
 * constructor builds the year list, inflates and shows the window, then fills the day wheel from
 * redate using the year and month currently selected. Listeners on the year and month wheels
 * rebuild the day list whenever either changes. The select methods turn date strings into wheel
 * indices, and DateText rejects any date later than today.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.GenderAdapter;
import com.obnovan.mouse.bean.CalendarBean;
import com.obnovan.mouse.widget.wheel.TosAdapterView;
import com.obnovan.mouse.widget.wheel.WheelView;
import com.obnovan.utils.CommonUtils;

import java.sql.Date;

/**
 * 时间选择
 * 
 */
public class Pop_Birthday_Date extends PopupWindow {
	private String[] year = null;
	private String[] month = null;
	private WheelView wheelvew_year = null;
	private WheelView wheelvew_month = null;
	private WheelView wheelvew_day = null;
	/**
	 * The year is taken from the first "-" field of CommonUtils.getCurrentDate(); the constructor
	 * later reads the second and third fields as month and day.
	 */
	private int currentYear = Integer.parseInt(CommonUtils.getCurrentDate()
			.split("-")[0]);

	@SuppressWarnings("deprecation")
	public Pop_Birthday_Date(final Context mContext, View parent, View v,
			String Str, final TextView text) {
		/**
		 * 年份
		 */
		year = new String[150];
		// The formula gives year[i] = currentYear - 149 + i, so with currentYear = Y the list runs
		// from Y-149 up to Y. The current year is always the last entry and no future year can be
		// chosen.
		for (int i = 0; i < year.length; i++) {
			year[i] = String.valueOf((currentYear - 150 +  (i +1)));
		}
		/**
		 * 月份
		 */
		month = mContext.getResources().getStringArray(R.array.months);
		final View view = View.inflate(mContext, R.layout.pop_birthday_date,
				null);
		((TextView) view.findViewById(R.id.poptite)).setText(Str);
		view.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.fade_in));
		LinearLayout ll_pop = (LinearLayout) view.findViewById(R.id.relative);
		ll_pop.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.pop_in));
		this.setWidth(LayoutParams.FILL_PARENT);
		// Measuring with UNSPECIFIED specs gives the content block's natural size before it is
		// attached, so the popup height can be set to fit it.
		ll_pop.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		int height = ll_pop.getMeasuredHeight();
		int width = ll_pop.getMeasuredWidth();
		this.setHeight(height);
		// PopupWindow needs a non-null background for outside touches and the back key to dismiss
		// it on older Android versions.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);
		this.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		this.update();
		Button text_yes, text_no;
		text_yes = (Button) view.findViewById(R.id.date_yes);
		text_no = (Button) view.findViewById(R.id.date_no);
		wheelvew_year = (WheelView) view.findViewById(R.id.wheel_year);
		wheelvew_month = (WheelView) view.findViewById(R.id.wheel_month);
		wheelvew_day = (WheelView) view.findViewById(R.id.wheel_day);
		wheelvew_year.setAdapter(new GenderAdapter(mContext, year, false, 100,
				false));
		wheelvew_month.setAdapter(new GenderAdapter(mContext, month, false, 100,
				false));
		// The day list must exist before selectday runs, because selectday builds its own array
		// from the same year and month selections.
		wheelvew_day.setAdapter(new GenderAdapter(mContext, redate(mContext,
				wheelvew_year.getSelectedItem().toString().trim(),
				wheelvew_month.getSelectedItem().toString().trim()), false,
				100, false));
		// 默认设置为系统时间
		wheelvew_year.setSelection(selectyear(CommonUtils.getCurrentDate()
				.split("-")[0]));
		wheelvew_month.setSelection(selectmonth(CommonUtils.getCurrentDate()
				.split("-")[1]));
		wheelvew_day.setSelection(selectday(mContext, CommonUtils
				.getCurrentDate().split("-")[2]));
		Log.i(selectyear(CommonUtils.getCurrentDate().split("-")[0])
				+ "sssssssss", CommonUtils.getCurrentDate());

		wheelvew_year.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilding the day adapter keeps the day count matched to the month. For
				// example, moving to February in a year that isLeapYear accepts switches to
				// days_29.
				wheelvew_day.setAdapter(new GenderAdapter(mContext,
						redate(mContext, wheelvew_year.getSelectedItem()
								.toString().trim(), wheelvew_month
								.getSelectedItem().toString().trim()), false,
						100, false));
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
			}
		});
		wheelvew_month.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view,
					int position, long id) {

				wheelvew_day.setAdapter(new GenderAdapter(mContext,
						redate(mContext, wheelvew_year.getSelectedItem()
								.toString().trim(), wheelvew_month
								.getSelectedItem().toString().trim()), false,
						100, false));
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {

			}
		});

		text_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateText(mContext, text);
			}
		});
		text_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.approve_addressbody).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

	}

	/**
	 * Both strings are parsed as integers, so any non-numeric wheel entry throws
	 * NumberFormatException. Month 2 picks days_29 or days_28 depending on the leap-year check.
	 * Months 1, 3, 5, 7, 8, 10 and 12 pick days_31, and every other number falls through to
	 * days_30; for example, "4" gives days_30.
	 */
	public String[] redate(Context mContext, String year, String month) {
		int year1 = Integer.parseInt(year);
		int month1 = Integer.parseInt(month);
		if (CalendarBean.isLeapYear(year1)) {
			if (month1 == 2) {
				return mContext.getResources().getStringArray(R.array.days_29);
			} else if (month1 == 1 || month1 == 3 || month1 == 5 || month1 == 7
					|| month1 == 8 || month1 == 10 || month1 == 12) {
				return mContext.getResources().getStringArray(R.array.days_31);
			} else {
				return mContext.getResources().getStringArray(R.array.days_30);
			}
		} else {
			if (month1 == 2) {
				return mContext.getResources().getStringArray(R.array.days_28);
			} else if (month1 == 1 || month1 == 3 || month1 == 5 || month1 == 7
					|| month1 == 8 || month1 == 10 || month1 == 12) {
				return mContext.getResources().getStringArray(R.array.days_31);
			} else {
				return mContext.getResources().getStringArray(R.array.days_30);
			}
		}
	}

	public void DateText(Context mContext, final TextView text) {
		// java.sql.Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
		// IllegalArgumentException for anything else, so month and day entries must be plain
		// numbers.
		String date = wheelvew_year.getSelectedItem().toString().trim() + "-"
				+ wheelvew_month.getSelectedItem().toString().trim() + "-"
				+ wheelvew_day.getSelectedItem().toString().trim();
		// after() is strict, so today is accepted. A later date only shows the toast and leaves
		// the popup open for another try.
		if (Date.valueOf(date).after(
				Date.valueOf(CommonUtils.getCurrentDate()))) {
			Toast.makeText(mContext, "请您选择小于现在的日期", Toast.LENGTH_LONG).show();
		} else {
			text.setText(date);
			dismiss();
		}
	}
	/**
	 * A linear exact-match search that falls back to index 0, the earliest year, when nothing
	 * matches; today's year is found at index 149.
	 */
	public int selectyear(String my){
		for(int i =0 ;i<year.length;i++){
			if(year[i].equals(my)){
				return i ;
			}
		}
		return 0;
	}
	/**
	 * The match is exact text, so a month field such as "03" will not match an entry "3"; a
	 * mismatch silently selects index 0.
	 */
	public int selectmonth(String my){
		for(int i =0 ;i<month.length;i++){
			if(month[i].equals(my)){
				return i ;
			}
		}
		return 0;
	}
	/**
	 * Uses the day list for the currently selected year and month, and falls back to index 0 when
	 * the day string is not in it.
	 */
	public int selectday(Context mContext ,String my){
		String day[] = redate(mContext, wheelvew_year.getSelectedItem().toString().trim(),
				wheelvew_month.getSelectedItem().toString().trim());
		for(int i =0 ;i< day.length;i++){
			if(day[i].equals(my)){
				return i ;
			}
		}
		return 0;
	}
}

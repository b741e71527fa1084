/*
 * Shows a DatePicker stacked above a TimePicker in a scrolling AlertDialog, both seeded from the
 * given Date. The constructor splits the date with a Calendar into year, month, day, hour and
 * minute fields. OK reads the pickers back into those same fields, then hands them to the
 * listener. Cancel has no listener of its own, so the dialog just closes and the fields keep the
 * values they last held.
 */
package jp.co.drasato.mbcappli.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日付と時刻を選ぶダイアログ.
 * The getters return the initial date until OK is pressed, then the last set date and time
 * (month 0-based, as Calendar and DatePicker).
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * 日時が設定されたときのリスナー (monthOfYear は 0 始まり).
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(DatePicker view, TimePicker timeView, int year, int monthOfYear,
                           int dayOfMonth, int hourOfDay, int minute);
    }

    /**
     * Must not be null: onClick calls it without a check when OK is pressed.
     */
    private final OnDateTimeSetListener mListener;
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    /**
     * These five fields are written only by the constructor and by onClick, and the getters read
     * them.
     */
    private int mYear;
    private int mMonth;
    private int mDate;
    private int mHour;
    private int mMinute;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, Date date, boolean is24HourView) {
        super(context);
        mListener = listener;

        // The default-zone Calendar gives the local wall-clock parts of the date, which must not
        // be null. For example, 2025-03-05 14:07 local time gives 2025, 2, 5, 14, 7.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDate = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        mDatePicker = new DatePicker(context);
        // No date-changed listener is set, so picker changes are read only when OK is pressed.
        mDatePicker.init(mYear, mMonth, mDate, null);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(is24HourView);
        // setCurrentHour takes 0–23 whether or not the 24-hour view is on.
        mTimePicker.setCurrentHour(mHour);
        mTimePicker.setCurrentMinute(mMinute);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        // 日付と時刻を縦に並べると画面に収まらないことがあるのでスクロールさせる
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        setView(scrollView);

        // The positive button routes to this class's onClick. The negative button has no listener,
        // so it only dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * OK ボタン: 選ばれた日時を記憶してリスナーに渡す.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 入力中の値を確定させる
        mDatePicker.clearFocus();
        mTimePicker.clearFocus();
        // The month comes back 0-based, so choosing 5 March stores 2 in mMonth.
        mYear = mDatePicker.getYear();
        mMonth = mDatePicker.getMonth();
        mDate = mDatePicker.getDayOfMonth();
        mHour = mTimePicker.getCurrentHour();
        mMinute = mTimePicker.getCurrentMinute();
        // The listener gets exactly the values the getters return from now on.
        mListener.onDateTimeSet(mDatePicker, mTimePicker, mYear, mMonth, mDate, mHour, mMinute);
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDate() {
        return mDate;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }
}

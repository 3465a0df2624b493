/*
 * Builds a date-time picker dialog in code from NumberPicker wheels for year, month, day, hour and
 * quarter-hour minutes. Options set through the setters take effect at the next show. show parses
 * the start text, clamps it into the begin-end range, creates the wheels and a confirm button, and
 * keeps the wheels in fields. On confirm, getSelectedTime reads the wheels back, clamps the result
 * into the range again and hands the milliseconds to the listener. The hour and minute wheels are
 * always created but stay hidden unless precise time is enabled.
 */
package cn.quaravio.silk.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 日期时间选择框：年、月、日（可加时、分，分钟按刻钟）滚轮，范围在开始与结束时间之间；
 * 确定后把选中的时间（毫秒）交给监听者
 */
public class DatePickerDialog2 {

    public interface OnDateSelectListener {
        void onTimeSelected(long millisecond);
    }

    /**
     * Minute wheel step, giving 60 / 15 = 4 positions labelled 00, 15, 30 and 45.
     */
    private static final int MINUTE_STEP = 15;

    private final Context context;
    private final OnDateSelectListener listener;
    /**
     * Bounds in milliseconds; text that does not parse is stored as -1.
     */
    private final long beginTime;
    private final long endTime;
    private boolean cancelable = true;
    private boolean scrollLoop = false;
    private boolean showPreciseTime = false;
    private boolean showAnim = true;
    private Dialog dialog;
    /**
     * Recreated on every show; getSelectedTime reads them, so it only works after show.
     */
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    /**
     * @param beginTime 可选的最早时间（"yyyy-MM-dd HH:mm"）
     * @param endTime   可选的最晚时间（同上）
     */
    public DatePickerDialog2(Context context, OnDateSelectListener listener, String beginTime, String endTime) {
        this.context = context;
        this.listener = listener;
        this.beginTime = DateFormatUtils.parse(beginTime, true);
        this.endTime = DateFormatUtils.parse(endTime, true);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * 滚轮到头后是否从另一头接着滚
     */
    public void setScrollLoop(boolean scrollLoop) {
        this.scrollLoop = scrollLoop;
    }

    /**
     * 是否同时选择时、分
     */
    public void setCanShowPreciseTime(boolean showPreciseTime) {
        this.showPreciseTime = showPreciseTime;
    }

    /**
     * 弹出与关闭时是否有动画
     */
    public void setCanShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }

    /**
     * 打开选择框，滚轮停在给出的时间（"yyyy-MM-dd HH:mm"；解析不了时为开始时间）
     */
    public void show(String time) {
        // An unparsable time becomes -1 and is raised to beginTime by the first check.
        long selected = DateFormatUtils.parse(time, true);
        if (selected < beginTime) {
            selected = beginTime;
        }
        if (selected > endTime) {
            selected = endTime;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selected);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(beginTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endTime);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        // Only the year wheel follows the bounds; the month and day wheels can reach dates outside
        // them, which getSelectedTime pulls back into range.
        yearPicker = addWheel(wheels, begin.get(Calendar.YEAR), end.get(Calendar.YEAR), calendar.get(Calendar.YEAR));
        monthPicker = addWheel(wheels, 1, 12, calendar.get(Calendar.MONTH) + 1);
        // The day range starts from the selected month and is reset by the listener below whenever
        // the year or month changes.
        dayPicker = addWheel(wheels, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        hourPicker = addWheel(wheels, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        // The wheel holds indexes 0 to 3, so 08:40 shows index 2, labelled 30, and comes back as
        // 08:30.
        minutePicker = addWheel(wheels, 0, 60 / MINUTE_STEP - 1, calendar.get(Calendar.MINUTE) / MINUTE_STEP);
        String[] minutes = new String[60 / MINUTE_STEP];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format("%02d", i * MINUTE_STEP);
        }
        minutePicker.setDisplayedValues(minutes);
        // Hidden wheels still exist because the listener and getSelectedTime refer to them; their
        // values are ignored when precise time is off.
        hourPicker.setVisibility(showPreciseTime ? View.VISIBLE : View.GONE);
        minutePicker.setVisibility(showPreciseTime ? View.VISIBLE : View.GONE);
        NumberPicker.OnValueChangeListener monthListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar c = Calendar.getInstance();
                c.clear();
                // clear() drops the current time so only the chosen year and month count, and day
                // 1 exists in every month, so the maximum is that month's length, e.g. 29 for
                // February of a leap year.
                c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
                dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        yearPicker.setOnValueChangedListener(monthListener);
        monthPicker.setOnValueChangedListener(monthListener);

        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onTimeSelected(getSelectedTime());
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(wheels);
        root.addView(confirm);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        // With animation off, the window's enter and exit animations are removed.
        if (!showAnim && dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(0);
        }
        dialog.show();
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The start value is clamped into min to max because the selected date's day can exceed a
        // wheel's range.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(scrollLoop);
        // Blocking descendant focus keeps the wheel's text field from taking input, so values
        // change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker);
        return picker;
    }

    /**
     * 滚轮选中的时间，限在开始与结束时间之间
     */
    private long getSelectedTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() zeroes seconds and milliseconds; without precise time the result is midnight of
        // the chosen day.
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue(),
                showPreciseTime ? hourPicker.getValue() : 0, showPreciseTime ? minutePicker.getValue() * MINUTE_STEP : 0);
        long millis = c.getTimeInMillis();
        // For example, with begin at 08:00 on the 10th of a month, choosing the 1st of that month
        // returns the begin time itself.
        return Math.max(beginTime, Math.min(endTime, millis));
    }
}

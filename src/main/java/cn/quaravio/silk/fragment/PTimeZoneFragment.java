/*
 * Shows a lock's time zone, date and time, and sends a new date or time chosen in a picker to the
 * lock as a Bluetooth date-time command. onCreate reads the auto-time flag and zone from the
 * arguments, onCreateView binds the views, and refreshUi runs from onActivityCreated and
 * updateSettings. refreshUi resolves the zone against the resource name list, enables or greys out
 * the date and time rows, and rebuilds both pickers from the zone's time stamp. The timeXone field
 * is shared state: refreshUi replaces it, and the two picker listeners change it in place and hand
 * it back to the host through OnTimeZoneActionListener. The back and zone-row taps only notify the
 * host.
 */
package cn.quaravio.silk.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.DateUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class PTimeZoneFragment extends BasePFragment implements View.OnClickListener {
    private RelativeLayout selectZoneLayout;
    private RelativeLayout timeRemindLayout;
    private RelativeLayout dayLayout;
    private RelativeLayout timeLayout;
    private TextView dayHeadText;
    private TextView dayContentText;
    private TextView timeHeadText;
    private TextView timeContentText;
    private TextView timeZoneText;
    private View dividerLine;
    private OnTimeZoneActionListener listener;
    private ImageView backImage;
    /**
     * Starts empty; it is handed to resolveTimeZone on every refresh and forwarded to the host in
     * every callback.
     */
    private ArrayList<TimeXone> timeXones = new ArrayList<>();
    private String[] zoneNames = null;
    /**
     * When true, the date and time rows are greyed out and disabled, and only the zone row stays
     * usable.
     */
    private boolean autoTime = false;
    private TimeXone timeXone;
    private HashMap<String, Integer> zoneIndexMap = new HashMap<>();
    /**
     * Both pickers are rebuilt on every refreshUi, so they open at the zone's latest values; they
     * are null until the first refresh.
     */
    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;

    /**
     * The key "TimXone" must match the one onCreate reads, or the zone arrives as null.
     */
    public static PTimeZoneFragment newInstance(boolean autoTime, TimeXone timeXone) {
        Bundle args = new Bundle();
        args.putBoolean("AutoTime", autoTime);
        args.putSerializable("TimXone", timeXone);
        PTimeZoneFragment fragment = new PTimeZoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnTimeZoneActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshUi();
    }

    private void refreshUi() {
        // Names are reloaded from resources on each refresh, and the zone that resolveTimeZone
        // returns replaces the stored one.
        zoneNames = getActivity().getResources().getStringArray(R.array.time_zone_list);
        timeXone = BluetoothStateUtil.resolveTimeZone(timeXone, zoneNames, timeXones);
        if (autoTime) {//自动调整时间范围
            applyDisabledState();
        } else {//手动调节
            applyEnabledState();
        }

        int year;
        int month;
        int day;
        timeZoneText.setText(timeXone.getTimeXone());

        // The zone is replaced with the result of applyTimeStamp on its own stamp, so the date and
        // time shown below come from the stamp rather than from fields set earlier.
        timeXone = DateUtils2.applyTimeStamp(timeXone.getTimeStamp(), timeXone);
        year = timeXone.getYear();
        month = timeXone.getMonth();
        day = timeXone.getDay();
        // The month is passed as stored, which matches the zero-based month that DatePickerDialog
        // expects.
        datePicker = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        // The final true opens the time picker in 24-hour mode.
        timePicker = new TimePickerDialog(getActivity(), timeSetListener, timeXone.getHour(), timeXone.getMinute(), true);
        String time = padTwoDigits(timeXone.getHour()) + ":"
                + padTwoDigits(timeXone.getMinute());
        timeContentText.setText(time);

        // The month is stored zero-based, so one is added for display; for example, a stored 0
        // shows as 01月.
        int timeMonth = timeXone.getMonth() + 1;
        String dateStr = padTwoDigits(timeXone.getYear()) + "年" + padTwoDigits(timeMonth) + "月" + padTwoDigits(timeXone.getDay()) + "日";
        dayContentText.setText(dateStr);
    }

    /**
     * 0 gives "00", 1 to 9 get a leading zero (7 becomes "07"), and values of 10 or more are
     * returned unchanged, so a year such as 2024 passes through as is.
     */
    private String padTwoDigits(int time) {
        return time == 0 ? "00" : time < 10 ? "0" + time : "" + time;
    }

    /**
     * Manual mode is the only place the date and time rows get click listeners, so in automatic
     * mode they cannot open the pickers until this has run.
     */
    private void applyEnabledState() {
        selectZoneLayout.setEnabled(true);
        timeRemindLayout.setVisibility(View.GONE);
        dayHeadText.setTextColor(getResources().getColor(R.color.color_333333));
        dayContentText.setTextColor(getResources().getColor(R.color.color_333333));
        timeHeadText.setTextColor(getResources().getColor(R.color.color_333333));
        timeContentText.setTextColor(getResources().getColor(R.color.color_333333));
        timeLayout.setEnabled(true);
        dayLayout.setEnabled(true);
        timeLayout.setOnClickListener(this);
        dayLayout.setOnClickListener(this);
    }

    /**
     * Automatic mode shows the reminder row and disables the date and time rows; disabled views
     * receive no clicks, so listeners attached by an earlier manual refresh stay inert.
     */
    private void applyDisabledState() {
        timeRemindLayout.setVisibility(View.VISIBLE);
        timeLayout.setEnabled(false);
        dayLayout.setEnabled(false);
        selectZoneLayout.setEnabled(true);
        dayHeadText.setTextColor(getResources().getColor(R.color.color_A3A3A3));
        dayContentText.setTextColor(getResources().getColor(R.color.color_A3A3A3));
        timeHeadText.setTextColor(getResources().getColor(R.color.color_A3A3A3));
        timeContentText.setTextColor(getResources().getColor(R.color.color_A3A3A3));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            autoTime = getArguments().getBoolean("AutoTime");
            timeXone = (TimeXone) getArguments().getSerializable("TimXone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ptime_zone, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Only the back image and the zone row get click listeners here; the date and time rows get
     * theirs in applyEnabledState.
     */
    private void bindViews(View view) {
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        selectZoneLayout = (RelativeLayout) view.findViewById(R.id.select_zone_ly);
        selectZoneLayout.setOnClickListener(this);
        timeRemindLayout = (RelativeLayout) view.findViewById(R.id.time_remind_ly);
        dayLayout = (RelativeLayout) view.findViewById(R.id.day_ly);
        dayHeadText = (TextView) view.findViewById(R.id.day_head);
        dayContentText = (TextView) view.findViewById(R.id.day_content);
        timeLayout = (RelativeLayout) view.findViewById(R.id.time_ly);
        timeHeadText = (TextView) view.findViewById(R.id.time_head);
        timeContentText = (TextView) view.findViewById(R.id.time_content);
        timeZoneText = (TextView) view.findViewById(R.id.time_zone);
        dividerLine = (View) view.findViewById(R.id.line);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durian_back_image:

                // Back reports LOCK_SET_LIST with the current zone and list.
                listener.onTimeSettingAction(timeXone, timeXones, LockSetOpt.LOCK_SET_LIST, true, false);
                break;

            case R.id.select_zone_ly:

                // The zone row reports LOCK_SET_CURRENT_TIME_ZONE with the current zone and list;
                // what happens next is up to the host.
                listener.onTimeSettingAction(timeXone, timeXones, LockSetOpt.LOCK_SET_CURRENT_TIME_ZONE, false, false);
                break;
            case R.id.day_ly:
                // The picker exists only after refreshUi, which onActivityCreated runs once the
                // views are bound.
                datePicker.show();
                break;

            case R.id.time_ly:
                timePicker.show();
                break;
        }
    }

    /**
     * The host receives the zone, the list and an operation, along with two flags it interprets
     * itself.
     */
    public interface OnTimeZoneActionListener {
        void onTimeSettingAction(TimeXone timeXone, ArrayList<TimeXone> timeXones, LockSetOpt setOpt, boolean sendCmd, boolean timeFresh);

    }

    /**
     * 日期控件事件监听器  即日期更改后的事件
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Year and month are stored as the picker gives them, and the day is stored as dayOfMonth
        // minus one; for example, picking the 15th stores 14.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            timeXone.setYear(year);
            timeXone.setMonth(monthOfYear);
            timeXone.setDay(dayOfMonth - 1);

            applyDateChange();
        }

        // Sends the stored fields unchanged, then rebuilds the time stamp with one added to both
        // month and day; for example, stored month 2 and day 14 reach toTimeStamp as 3 and 15.
        private void applyDateChange() {
            BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(),
                    3,
                    25,
                    CommandBuilder.buildDateTimeCommand(
                            timeXone.getTimeZone(),
                            timeXone.getYear(),
                            timeXone.getMonth(),
                            timeXone.getDay(),
                            timeXone.getHour(),
                            timeXone.getMinute(),
                            timeXone.getSeconds()));
            timeXone.setTimeStamp(DateUtils2.toTimeStamp(timeXone.getYear(),
                    timeXone.getMonth() + 1, timeXone.getDay() + 1, timeXone.getHour(),
                    timeXone.getMinute(), timeXone.getSeconds()));
            // Reports the change with LOCK_SET_TIME_ZONE so the host gets the updated zone and
            // stamp.
            listener.onTimeSettingAction(timeXone, timeXones, LockSetOpt.LOCK_SET_TIME_ZONE, false, true);
        }
    };


    /**
     * 时间选择事件监听器 - TimePicker组件
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute change; the seconds keep their previous value.
            timeXone.setHour(hourOfDay);
            timeXone.setMinute(minute);

            applyTimeChange();
        }

        // The command gets the day minus one while the time stamp gets the day unchanged; for
        // example, a stored day of 15 is sent as 14 and stamped as 15, with the month again plus
        // one in the stamp only.
        private void applyTimeChange() {
            BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(),
                    3,
                    25,
                    CommandBuilder.buildDateTimeCommand(
                            timeXone.getTimeZone(),
                            timeXone.getYear(),
                            timeXone.getMonth(),
                            timeXone.getDay() - 1,
                            timeXone.getHour(),
                            timeXone.getMinute(),
                            timeXone.getSeconds()));
            timeXone.setTimeStamp(DateUtils2.toTimeStamp(timeXone.getYear(),
                    timeXone.getMonth() + 1, timeXone.getDay(), timeXone.getHour(),
                    timeXone.getMinute(), timeXone.getSeconds()));
            listener.onTimeSettingAction(timeXone, timeXones, LockSetOpt.LOCK_SET_TIME_ZONE, false, true);

        }
    };


    /**
     * refreshUi writes to the views, so this must be called only after onCreateView has bound
     * them.
     */
    public void updateSettings(boolean autoTime, TimeXone timeXone) {
        this.autoTime = autoTime;
        this.timeXone = timeXone;
        refreshUi();
    }
}

/*
 * Lets the user pick a start time (now, rounded down to a quarter hour, or a picked date and time)
 * and a validity limit, then derives a visitor pass code for a lock, stores a masked copy and
 * shows the full code. The start time exists only as the text of validDateText: setValidDateText
 * and getValidDate convert between its one-space and two-space forms, and generateTempPwd reads it
 * back. On generation, getRandomB picks a digit 0–9 not used by stored codes, buildExtend packs
 * weekday bits with the one-time flag, and mixCounter folds these, the limit index and a
 * quarter-hour counter into the TOTP counter. Apart from that, a handler shows an idle dialog five
 * minutes after opening and after each dismissal, and a Timer counts it down before the activity
 * finishes.
 */
package cn.quaravio.silk.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.LimitAdapter;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.bean.TimeLimit;
import cn.quaravio.silk.db.dao.TempPwdDao;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.manage.TOTPManager;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.PopupDialog;
import cn.quaravio.silk.view.datepicker.DateFormatUtils;
import cn.quaravio.silk.view.datepicker.DatePickerDialog2;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LockCreateTempPassCodeActivity extends BaseActivity implements View.OnClickListener, DatePicker.OnDateChangedListener,
        RadioGroup.OnCheckedChangeListener, TimePicker.OnTimeChangedListener
{
    private View dialogView;
    private DatePickerDialog2 datePickerDialog;
    private TextView timeText;
    /**
     * Built in initData on the main thread; it carries the delayed show-dialog message and the
     * countdown ticks posted from the Timer thread.
     */
    private Handler handler;
    private LockInfo lockInfo;
    private String managePwd;
    private String userUniqueId;
    /**
     * Reset to the current instant each time buildCurrentDateTime runs.
     */
    Calendar calendar;
    /* 当前选中的有效时限在 timeLimits 中的序号 */
    private int selectedLimit = 0;
    /**
     * The limit list stays hidden until the label or its icon is tapped; picking a row stores the
     * row's index in selectedLimit.
     */
    private LimitAdapter limitAdapter;
    private List<TimeLimit> timeLimits;

    private LinearLayout createPwdLayout;
    private RelativeLayout validDateLayout;
    private RadioGroup radioGroup;
    private RadioButton nowRadio;
    private RadioButton hourRadio;
    private TextView validDateText;
    private TextView limitText;
    private ListView limitListView;
    private CheckBox oneTimeCheck;
    private Button generateButton;
    private ImageView openTimeIcon;
    private ImageView openLimitIcon;
    private ImageView dateIcon;
    private ImageView openTimeIcon2;
    /* week bits by day of week, the one-time flag bit is appended to them */
    private String[] weekArray = new String[]{"100", "000", "001", "010", "000", "001", "011"};
    /**
     * Built lazily by showPassCodeDialog and set back to null by dismissPassCodeDialog, so each
     * new showing builds a fresh dialog with fresh listeners.
     */
    private PopupDialog passCodeDialog;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Remaining seconds of the idle countdown; decremented on the Timer thread and read on the
     * main thread.
     */
    private int times = 10;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * Scratch buffers that buildCurrentDateTime rebuilds on every call.
     */
    private StringBuffer dateBuffer;
    private StringBuffer timeBuffer;
    private final int msgShowDialog = -2;
    private final int msgCountdown = -1;

    /* 分钟按 15 分钟取整 */
    private Integer[] quarterHourArray = {0, 15, 30, 45, 60};
    /**
     * Five minutes in milliseconds between the page opening (or the dialog closing) and the idle
     * dialog appearing.
     */
    private final int dialogDelay = 1000 * 60 * 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_temp_pass_code_activity);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.lock_temp_passcode_title);
        lockInfo = (LockInfo) getIntent().getSerializableExtra("lockInfo");
        managePwd = getIntent().getStringExtra("managePwd");
        // Without the lock there is no serial number for the secret key or for storage, so the
        // page closes.
        if (null == lockInfo)
        {
            LogUtils.e("LockCreateTempPassCodeActivity onCreate mLockInfo is err！");
            finish();
        }
        initViews();
        initData();
        initDatePicker();
    }

    /**
     * 绑定 UI 控件点击事件和页面控件显示、加载机制
     */

    private void initViews()
    {
        createPwdLayout = (LinearLayout) findViewById(R.id.ll_create_temp_pwd);
        validDateLayout = (RelativeLayout) findViewById(R.id.rl_valid_date);
        radioGroup = (RadioGroup) findViewById(R.id.rb);
        nowRadio = (RadioButton) findViewById(R.id.rb_now);
        hourRadio = (RadioButton) findViewById(R.id.rb_hour);
        validDateText = (TextView) findViewById(R.id.tv_valid_date);
        limitText = (TextView) findViewById(R.id.tv_limit);
        limitListView = (ListView) findViewById(R.id.lv_limit);
        oneTimeCheck = (CheckBox) findViewById(R.id.cb_pwd_one_time);
        generateButton = (Button) findViewById(R.id.btn_generate_temp_pwd);
        openTimeIcon = (ImageView) findViewById(R.id.img_open_time);
        openLimitIcon = (ImageView) findViewById(R.id.img_open_limit);
        dateIcon = (ImageView) findViewById(R.id.img_date_icon);
        // Resolves the same view as openTimeIcon, so the click listener and the enabled state land
        // on one icon.
        openTimeIcon2 = (ImageView) findViewById(R.id.img_open_time);
        createPwdLayout.setOnClickListener(this);
        generateButton.setOnClickListener(this);
        validDateText.setOnClickListener(this);
        limitText.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        openTimeIcon.setOnClickListener(this);
        openLimitIcon.setOnClickListener(this);
        // The "now" radio is the starting mode, so the date controls begin disabled and the picker
        // cannot open until the other radio is chosen.
        validDateText.setEnabled(false);
        validDateLayout.setEnabled(false);
        dateIcon.setEnabled(false);
        openTimeIcon2.setEnabled(false);
    }

    @Override
    protected void handleCommonMessage(Message msg)
    {

    }

    private void initData()
    {
        userUniqueId = PrefUtils.getString("user_unique_id");
        // The label of entry 0 is shown first, matching selectedLimit's starting value of 0; the
        // list must not be empty.
        timeLimits = DateUtils2.getTimeLimits();
        limitText.setText(timeLimits.get(0).getLabel());
        limitAdapter = new LimitAdapter(this, timeLimits);
        limitListView.setAdapter(limitAdapter);
        limitListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is the index later shifted into bits 24 and up of the TOTP counter
                // and stored as the duration digit.
                selectedLimit = position;
                limitText.setText(timeLimits.get(position).getLabel());
                limitListView.setVisibility(View.GONE);
            }
        });
        // Created without a looper argument, so it runs on the thread that called onCreate, the
        // main thread, and may touch views.
        handler = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                switch (msg.what)
                {
                    case msgShowDialog:
                        // Dismissing through a button also fires the dismiss listener, which
                        // queues a second show message; removing pending ones here lets only one
                        // dialog appear.
                        handler.removeMessages(msgShowDialog);
                        showPassCodeDialog();
                        break;
                    case msgCountdown:
                        // The timer task posts while times is 9 down to -1, so the text shows 9…0
                        // and the eleventh tick closes the dialog and the page.
                        if (times < 0)
                        {
                            stopCountdown();
                            dismissPassCodeDialog();
                            finish();
                        }
                        else
                        {
                            // Splices the remaining seconds, drawn in red, between two string
                            // resources and renders it as HTML.
                            String warning = getResources().getString(R.string.lock_temp_passcode_exist_warning_front) + " <font color='#F95757'>" + times
                                    + "</font>   " + getResources().getString(R.string.lock_temp_passcode_exist_warning_after);
                            timeText.setText(Html.fromHtml(warning));
                        }
                        break;
                }
            }
        };
        // Arms the first idle dialog; onDestroy removes it if the page closes before it fires.
        handler.sendEmptyMessageDelayed(msgShowDialog, dialogDelay);
    }

    /**
     * 初始化信息条
     */
    private void setValidDateText(String date)
    {
        // Expects "date time" with one space and shows it with two; empty input leaves the text
        // unchanged.
        if (!TextUtils.isEmpty(date))
        {
            String[] allDate = date.split(" ");
            validDateText.setText(allDate[0] + "  " + allDate[1]);
        }

    }

    /**
     * Reverses setValidDateText: "d  t" becomes "d t", and empty text gives "". A text without the
     * two-space gap would make allDate[1] fail.
     */
    private String getValidDate()
    {
        String text = validDateText.getText().toString().trim();
        String validDate = "";
        if (!TextUtils.isEmpty(text))
        {
            String[] allDate = text.split("  ");
            validDate = allDate[0] + " " + allDate[1];
        }
        return validDate;
    }

    private void initDatePicker()
    {
        calendar = Calendar.getInstance();
        String nextDay = buildCurrentDateTime();
        setValidDateText(nextDay);
        DatePicker picker = new DatePicker(this);
        // A plain DatePicker supplies the platform's upper date limit for the custom dialog.
        String maxDate = DateUtils2.formatDateTime(picker.getMaxDate());
        // The dialog's range runs from the current quarter hour to that maximum; a pick is
        // formatted with its time part and written back as the valid date.
        datePickerDialog = new DatePickerDialog2(this, new DatePickerDialog2.OnDateSelectListener()
        {
            @Override
            public void onTimeSelected(long millisecond)
            {
                setValidDateText(DateFormatUtils.format(millisecond, true));
            }
        }, nextDay, maxDate);
        datePickerDialog.setCancelable(true);
        datePickerDialog.setScrollLoop(true);
        datePickerDialog.setCanShowPreciseTime(true);
        datePickerDialog.setCanShowAnim(false);
    }

    /**
     * Reads the clock into the date fields and builds "year-month-day hour:minute" with no zero
     * padding except minute 0 shown as "00". Example: at 9:52 the time part is "9:45"; at 9:07 it
     * is "9:00".
     */
    private String buildCurrentDateTime()
    {
        calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        dateBuffer = new StringBuffer();
        timeBuffer = new StringBuffer();
        // Rounds the minute down to its quarter hour; since minute is 0–59, a match comes at i ≤ 3
        // and i + 1 stays in range.
        for (int i = 0; i < quarterHourArray.length; i++)
        {
            if (minute >= quarterHourArray[i] && minute < quarterHourArray[i + 1])
            {
                minute = quarterHourArray[i];
                break;
            }
        }
        String monStr = this.month + "";
        String time = "";
        if (this.minute > 0)
        {
            time = this.minute + "";
        }
        else
        {
            time = "00";
        }
        dateBuffer.append(String.valueOf(this.year)).append("-").append(String.valueOf(monStr)).append("-").append(this.day).toString();
        timeBuffer.append(String.valueOf(this.hour)).append(":").append(String.valueOf(time)).toString();
        return dateBuffer.append(" ").append(timeBuffer).toString();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the countdown and drops every queued message so no dialog or countdown tick
        // reaches a finished activity.
        super.onDestroy();
        stopCountdown();
        if (null != handler)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_create_temp_pwd:
                limitListView.setVisibility(View.GONE);
                break;
            case R.id.tv_valid_date:
            case R.id.img_open_time:
                // The enabled state is the mode switch: only after the second radio is chosen does
                // a tap open the picker, seeded with the current text.
                if (validDateText.isEnabled())
                {
                    String currentDate = getValidDate();
                    datePickerDialog.show(currentDate);
                }
                break;
            case R.id.tv_limit:
            case R.id.img_open_limit:
                // Highlights the row last picked before the list is shown above the other views.
                limitAdapter.setSelectedPosition(selectedLimit);
                limitAdapter.notifyDataSetChanged();

                limitListView.setVisibility(View.VISIBLE);
                limitListView.bringToFront();
                break;
            case R.id.btn_generate_temp_pwd:
                generateTempPwd();
                break;
        }
    }

    /**
     * Blocks the button with a wait popup, derives and encodes the code, stores a masked record
     * and shows the full code before closing; on an empty encoding it only removes the popup and
     * stays open.
     */
    private void generateTempPwd()
    {
        showWaitPopup(generateButton, 24613);
        String validDate = getValidDate();
        // Minutes since the epoch of the chosen start; subtracting the base minutes below and
        // dividing by 15 gives the quarter-hour counter, e.g. a start 30 minutes after the base
        // gives 2.
        long validDateMinutes = DateUtils2.toMillis(validDate) / 1000 / 60;

        long baseDate = DateUtils2.parseMillis("2000-1-1 0:00") / 1000 / 60;
        int randomB = getRandomB();
        LogUtils.d("generateTempPwd randomB -> " + randomB);
        /* 自 2000-1-1 0:00 起经过的 15 分钟数 */
        long counter = (validDateMinutes - baseDate) / 15L;
        LogUtils.d("generateTempPwd counter -> " + counter + ", duration -> " + selectedLimit);

        // Four bits, from 0 to 9 with the current weekArray, for the weekday and one-time flag of
        // the start.
        long extend = buildExtend(DateUtils2.toMillis(validDate));
        LogUtils.d("generateTempPwd extend -> " + extend);

        long c = mixCounter(extend, counter, randomB);
        LogUtils.d("generateTempPwd c -> " + c);
        // The key comes from the lock serial and the management password, and the mixed value c,
        // not the raw counter, is the TOTP counter.
        String tempPwd = generateTotpCode(TOTPManager.getInstance().getSecretKey(lockInfo.getLockSn(), managePwd), c);

        // Adds randomB to the limit index and keeps the result below 10 when the sum is under 20,
        // e.g. limit 3 and randomB 8 give 1.
        int duration = 0;
        if (selectedLimit + randomB >= 10)
        {
            duration = (selectedLimit + randomB) - 10;
        }
        else
        {
            duration = randomB + selectedLimit;
        }
        LogUtils.d("generateTempPwd duration 2 -> " + selectedLimit);

        // Same offset for extend; since extend ≤ 9 and randomB ≤ 9, one subtraction of 10 is
        // always enough, e.g. 7 + 5 gives 2.
        long offsetExtend = 0;
        if (randomB + extend >= 10)
        {
            offsetExtend = (extend + randomB) - 10;
        }
        else
        {
            offsetExtend = randomB + extend;
        }
        LogUtils.d("generateTempPwd extend 2 -> " + offsetExtend);

        String versionPwd = TOTPManager.getInstance().encodePassCode(tempPwd, randomB, duration, offsetExtend);
        if (TextUtils.isEmpty(versionPwd))
        {
            // No code without a management password (the pad closed empty): nothing is stored.
            LogUtils.e("generateTempPwd tempPwd is err! managePwd is empty -> " + TextUtils.isEmpty(managePwd));
            dismissWaitPopup();
            return;
        }
        String userId = PrefUtils.getString("user_unique_id");
        // Keeps characters 0–1 and 6 onward and puts "****" in place of characters 2–5;
        // String.replace swaps each place that four-character run occurs, and the code must be at
        // least six characters long.
        String maskTempPwd = versionPwd.replace(versionPwd.subSequence(2, 6), "****");
        long effectiveTime = DateUtils2.parseMillis(validDate);
        String timeLimit = timeLimits.get(selectedLimit).getLabel();
        LogUtils.d("generateTempPwd maskTempPwd -> " + maskTempPwd + ", timeLimit -> " + timeLimit);

        // randomB, c, duration and offsetExtend are stored with the masked code. The one-time flag is
        // stored as 1 when checked and 2 otherwise.
        TempPwdInfo info = new TempPwdInfo(userId, lockInfo.getLockSn(), maskTempPwd, randomB, c, duration, offsetExtend, effectiveTime, System.currentTimeMillis(), timeLimit,
                oneTimeCheck.isChecked() ? 1 : 2);
        // The stored record is what getRandomB later reads to keep randomB values apart for this
        // user and lock.
        TempPwdDao.insert(info);
        dismissWaitPopup();
        // Only here is the unmasked code shown; the database never receives it.
        ToastUtils.showTempPwd(this, info, versionPwd, lockInfo.getName());
        finish();
    }

    private int getRandomB()
    {
        // Stored codes for this user and lock under the "5" argument of TempPwdDao.query; if there
        // are none, any digit 0–9 will do.
        List tempPwdInfos = TempPwdDao.query(userUniqueId, lockInfo.getLockSn(), "5");
        if (null != tempPwdInfos && tempPwdInfos.size() > 0)
        {
            return pickUnusedRandomB(tempPwdInfos);
        }
        return newRandomB();
    }

    private int newRandomB()
    {
        return new Random().nextInt(10);
    }

    /**
     * 取一个未被已有访客码使用的 randomB
     */
    private int pickUnusedRandomB(List<TempPwdInfo> tempPwdInfos)
    {
        // Draws digits 0–9 until one matches no stored record's randomB, then returns it.
        while (true)
        {
            boolean usedRandomB = false;
            int randomB = newRandomB();
            if (null != tempPwdInfos && tempPwdInfos.size() > 0)
            {
                for (int i = 0; i < tempPwdInfos.size(); i++)
                {
                    if (randomB == tempPwdInfos.get(i).getRandomB())
                    {
                        usedRandomB = true;
                        break;
                    }
                }
            }
            else
            {
                usedRandomB = false;
                LogUtils.e("recursionGetRandomB tempPwdInfos is err!");
            }
            if (usedRandomB) continue;
            return randomB;
        }
    }

    /**
     * 混编随机数
     * <p/>扩展位左移 28 位，时长序号左移 24 位，低位为 counter，再按字节与 randomB 异或
     */
    private long mixCounter(long e, long c, int b)
    {
        // Packs the inputs: extend in bits 28 and up, the selectedLimit field (not a parameter)
        // from bit 24, and the counter in the low bits, which stay separate while the counter is
        // below 2^24.
        LogUtils.d("generateTotpNum extend -> " + e);
        long enLong = e << (4 + 24);
        long l = (selectedLimit << 24) | enLong | c;
        // XORs b into each of the four low bytes. Example: e = 9, limit 1, c = 5, b = 3 gives
        // 0x91000005 ^ 0x03030303 = 0x92030306.
        return (l ^ b ^ (b << 8) ^ (b << 16) ^ (b << 24));
    }

    /**
     * Appends the one-time bit to the weekday's three bits and reads the four characters as
     * binary, e.g. "010" with the box checked gives "0101" = 5.
     */
    public long buildExtend(long validDate)
    {
        String oneTime = oneTimeCheck.isChecked() ? "1" : "0";
        int dateOfWeek = DateUtils2.getDayOfWeek(validDate);
        LogUtils.d("generateTotpNum week -> " + dateOfWeek);
        // Indexes with dateOfWeek - 1, so getDayOfWeek must return 1–7 for the seven-entry array.
        String binaryExtend = weekArray[dateOfWeek - 1] + oneTime;
        LogUtils.d("generateTotpNum hexExtend -> " + binaryExtend);

        return Long.parseLong(binaryExtend, 2);
    }

    /**
     * 生成 TOTP 码
     *
     * @param secretKey 密钥
     * @param counter   计数器
     */
    private String generateTotpCode(byte[] secretKey, long counter)
    {
        // Thin wrapper that logs the counter and hands key and counter to
        // TOTPManager.generateTotp.
        LogUtils.d("generateTotpNum c-> " + counter);
        String tempPwd = TOTPManager.generateTotp(secretKey, counter);
        return tempPwd;
    }

    /**
     * Copies the picked values into the date fields; generation ignores these fields and reads the
     * valid-date text instead.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Copies the picked hour and minute into the fields, which buildCurrentDateTime overwrites on
     * its next call.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int hours, int minutes)
    {
        this.hour = hours;
        this.minute = minutes;
    }

    /**
     * Builds the idle dialog when none exists, rebinds its buttons, shows it and starts the
     * countdown.
     */
    private void showPassCodeDialog()
    {
        if (dialogView == null)
        {
            dialogView = LayoutInflater.from(this).inflate(R.layout.base_p_manage_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            passCodeDialog = new PopupDialog(this, R.style.popup_dialog);
            Window dialogWindow = passCodeDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);

            passCodeDialog.setCanceledOnTouchOutside(true); // Sets whether this dialog is canceled when touched outside the window's bounds. If setting to true, the dialog is set to be cancelable if not already set.
            passCodeDialog.setCancelable(true); // Sets whether this dialog is cancelable with the BACK key.
            passCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            passCodeDialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Clearing this flag lets the dialog's window take keyboard input focus.
            passCodeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // Looked up on every showing because the countdown text writes to whichever dialog view is
        // current.
        timeText = (TextView) dialogView.findViewById(R.id.text_time);
        TextView cancel = (TextView) dialogView.findViewById(R.id.btn_exit);
        TextView sure = (TextView) dialogView.findViewById(R.id.btn_continue);

        sure.setText(getString(R.string.lock_temp_pwd_continue));
        // Exit stops the countdown and closes the page.
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopCountdown();
                dismissPassCodeDialog();
                finish();
            }
        });
        // Continue stops the countdown, re-arms the five-minute timer and resets the start time to
        // the current quarter hour.
        sure.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopCountdown();
                dismissPassCodeDialog();
                handler.sendEmptyMessageDelayed(msgShowDialog, dialogDelay);
                String currentDate = buildCurrentDateTime();
                setValidDateText(currentDate);
            }
        });
        // A dismissal by touching outside or BACK gets the same reset as Continue; after a button
        // dismissal it re-arms too, which the handler's removeMessages absorbs.
        passCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                stopCountdown();
                dismissPassCodeDialog();
                handler.sendEmptyMessageDelayed(msgShowDialog, dialogDelay);
                String currentDate = buildCurrentDateTime();
                setValidDateText(currentDate);
            }
        });
        passCodeDialog.show();
        startCountdown();
    }

    /**
     * Acts only on a visible dialog and then forgets it, so the next showing inflates a new view.
     */
    private void dismissPassCodeDialog()
    {
        if (passCodeDialog != null && passCodeDialog.isShowing())
        {
            passCodeDialog.dismiss();
            passCodeDialog = null;
            dialogView = null;
        }
    }

    /**
     * Restarts from 10 and ticks once a second, the first tick after 1 ms.
     */
    private void startCountdown()
    {
        times = 10;
        timer = new Timer();
        timerTask = new CountdownTask();
        timer.schedule(timerTask, 1, 1000);
    }

    class CountdownTask extends TimerTask
    {
        @Override
        public void run()
        {
            times--;
            // Stops posting once times passes -1, so extra ticks before cancellation send no
            // further messages.
            if (times >= -1)
            {
                handler.sendEmptyMessage(msgCountdown);
            }
        }
    }

    /**
     * Safe to call twice: both references are null after the first call.
     */
    private void stopCountdown()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        if (timerTask != null)
        {
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    /**
     * "Now" snaps the start back to the current quarter hour and locks the date controls; the
     * other option only unlocks them and keeps the shown time.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch (checkedId)
        {
            case R.id.rb_now:
                String currentDate = buildCurrentDateTime();
                setValidDateText(currentDate);
                validDateText.setEnabled(false);
                validDateLayout.setEnabled(false);
                dateIcon.setEnabled(false);
                openTimeIcon2.setEnabled(false);
                break;
            case R.id.rb_hour:
                validDateText.setEnabled(true);
                validDateLayout.setEnabled(true);
                dateIcon.setEnabled(true);
                openTimeIcon2.setEnabled(true);
                break;
        }
    }
}

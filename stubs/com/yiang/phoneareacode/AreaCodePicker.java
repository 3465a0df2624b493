/* Stand-in for the phoneareacode widget library (com.yiang.phoneareacode, not served here): written
 * from the app's calls; see README "Stand-ins". */
package com.yiang.phoneareacode;

import android.app.Activity;

/**
 * Opens the area code list for a result: the screen that opened it gets result code RESULT_CODE
 * with the chosen AreaCodeModel under DATA_KEY.
 */
public class AreaCodePicker {

    public static final int RESULT_CODE = 0x1110;
    public static final String DATA_KEY = "AreaCodeModel";

    private final Activity activity;
    private int requestCode = 0x1110;
    private String title = "选择国家和地区";
    private String titleBgColor = "#FFFFFF";
    private String titleTextColor = "#454545";
    private String stickHeaderColor = "#F5F5F5";

    private AreaCodePicker(Activity activity) {
        this.activity = activity;
    }

    public static AreaCodePicker with(Activity activity) {
        return new AreaCodePicker(activity);
    }

    public AreaCodePicker setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AreaCodePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public AreaCodePicker setTitleBgColor(String color) {
        this.titleBgColor = color;
        return this;
    }

    public AreaCodePicker setTitleTextColor(String color) {
        this.titleTextColor = color;
        return this;
    }

    public AreaCodePicker setStickHeaderColor(String color) {
        this.stickHeaderColor = color;
        return this;
    }

    public AreaCodePicker open() {
        activity.startActivityForResult(PhoneAreaCodeActivity.newIntent(activity, title, titleTextColor,
                titleBgColor, stickHeaderColor), requestCode);
        return this;
    }
}

/* Stand-in for the phoneareacode widget library (com.yiang.phoneareacode, not served here): written
 * from the app's calls; see README "Stand-ins". */
package com.yiang.phoneareacode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of countries and regions with their telephone codes; a tap hands the chosen one back to
 * the screen that opened the list (AreaCodePicker).
 */
public class PhoneAreaCodeActivity extends Activity {

    /** name, code */
    private static final String[][] AREAS = {
            {"中国", "86"}, {"中国香港", "852"}, {"中国澳门", "853"}, {"中国台湾", "886"},
            {"美国", "1"}, {"加拿大", "1"}, {"英国", "44"}, {"法国", "33"}, {"德国", "49"},
            {"意大利", "39"}, {"西班牙", "34"}, {"俄罗斯", "7"}, {"日本", "81"}, {"韩国", "82"},
            {"新加坡", "65"}, {"马来西亚", "60"}, {"泰国", "66"}, {"越南", "84"}, {"菲律宾", "63"},
            {"印度尼西亚", "62"}, {"印度", "91"}, {"澳大利亚", "61"}, {"新西兰", "64"},
            {"阿联酋", "971"}, {"沙特阿拉伯", "966"}, {"巴西", "55"}, {"墨西哥", "52"}, {"南非", "27"},
    };

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TITLE_TEXT_COLOR = "titleTextColor";
    private static final String EXTRA_TITLE_BG_COLOR = "titleBgColor";
    private static final String EXTRA_STICK_HEADER_COLOR = "stickHeaderColor";

    static Intent newIntent(Context context, String title, String titleTextColor, String titleBgColor,
                            String stickHeaderColor) {
        return new Intent(context, PhoneAreaCodeActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TITLE_TEXT_COLOR, titleTextColor)
                .putExtra(EXTRA_TITLE_BG_COLOR, titleBgColor)
                .putExtra(EXTRA_STICK_HEADER_COLOR, stickHeaderColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));
        titleView.setTextSize(18);
        titleView.setPadding(32, 32, 32, 32);
        titleView.setTextColor(parseColor(getIntent().getStringExtra(EXTRA_TITLE_TEXT_COLOR), Color.DKGRAY));
        titleView.setBackgroundColor(parseColor(getIntent().getStringExtra(EXTRA_TITLE_BG_COLOR), Color.WHITE));
        root.addView(titleView);

        TextView headerView = new TextView(this);
        headerView.setText("全部地区");
        headerView.setPadding(32, 12, 32, 12);
        headerView.setBackgroundColor(parseColor(getIntent().getStringExtra(EXTRA_STICK_HEADER_COLOR), Color.LTGRAY));
        root.addView(headerView);

        final List<AreaCodeModel> areas = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (String[] area : AREAS) {
            areas.add(new AreaCodeModel(area[0], area[1]));
            rows.add(area[0] + "   +" + area[1]);
        }
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(AreaCodePicker.RESULT_CODE, new Intent().putExtra(AreaCodePicker.DATA_KEY, areas.get(position)));
                finish();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private static int parseColor(String color, int fallback) {
        try {
            return color == null ? fallback : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}

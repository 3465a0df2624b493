/*
 * Shows at most the first two unlock records on the home page, filling each row with
 * UnlockRecordAdapter.bindRecord so this list and the full record list look the same.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.UnlockRecord;

import java.util.ArrayList;

/**
 * 首页门锁的最近开锁记录：只列前两条，其余从“更多记录”进入
 */
public class RecordAdapter extends RowAdapter<UnlockRecord> {

    /**
     * The cap on rows shown here.
     */
    private static final int MAX_SHOWN = 2;

    private final ListView listView;

    public RecordAdapter(Context context, ArrayList<UnlockRecord> records, ListView listView) {
        super(context, records);
        this.listView = listView;
    }

    @Override
    public int getCount() {
        // The capped count means getView is asked only for positions 0 and 1; e.g. 5 records give
        // 2, 1 record gives 1, none give 0.
        return Math.min(items.size(), MAX_SHOWN);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the stored list view with attachToRoot false; the row must be
            // item_unlock_record, because bindRecord looks up its views by id.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_unlock_record, listView, false);
        }
        UnlockRecordAdapter.bindRecord(convertView, items.get(position));
        return convertView;
    }
}

package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.UnlockRecord;

import java.util.ArrayList;

/**
 * 首页门锁的最近开锁记录：只列前两条，其余从“更多记录”进入
 */
public class RecordAdapter extends BaseAdapter {

    private static final int MAX_SHOWN = 2;

    private final Context context;
    private final ArrayList<UnlockRecord> records;
    private final ListView listView;

    public RecordAdapter(Context context, ArrayList<UnlockRecord> records, ListView listView) {
        this.context = context;
        this.records = records != null ? records : new ArrayList<UnlockRecord>();
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return Math.min(records.size(), MAX_SHOWN);
    }

    @Override
    public UnlockRecord getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_unlock_record, listView, false);
        }
        UnlockRecordAdapter.bindRecord(convertView, records.get(position));
        return convertView;
    }
}

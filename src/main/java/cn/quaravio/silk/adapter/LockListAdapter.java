package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;

import java.util.ArrayList;

/**
 * 侧边栏的门锁列表：门锁名称（没有名称时用编号），当前门锁另有标记
 */
public class LockListAdapter extends BaseAdapter {

    private final Context context;
    private final ListView listView;
    private ArrayList<LockInfo> lockInfos;

    public LockListAdapter(Context context, ListView listView, ArrayList<LockInfo> lockInfos) {
        this.context = context;
        this.listView = listView;
        this.lockInfos = lockInfos != null ? lockInfos : new ArrayList<LockInfo>();
    }

    public void setLockInfos(ArrayList<LockInfo> lockInfos) {
        this.lockInfos = lockInfos != null ? lockInfos : new ArrayList<LockInfo>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lockInfos.size();
    }

    @Override
    public LockInfo getItem(int position) {
        return lockInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lock_list, listView, false);
        }
        LockInfo lockInfo = lockInfos.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.lock_item_name);
        name.setText(LockListAdapter2.displayName(lockInfo));
        convertView.findViewById(R.id.lock_item_current).setVisibility(lockInfo.isCurrentLock() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}

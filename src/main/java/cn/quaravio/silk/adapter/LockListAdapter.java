/*
 * Lists locks in the side bar, naming each through LockListAdapter2.displayName and showing the
 * current-lock mark from each LockInfo's own flag rather than from a selection index.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;

import java.util.ArrayList;

/**
 * 侧边栏的门锁列表：门锁名称（没有名称时用编号），当前门锁另有标记
 */
public class LockListAdapter extends RowAdapter<LockInfo> {

    /**
     * The list this adapter feeds; rows are inflated against it.
     */
    private final ListView listView;

    public LockListAdapter(Context context, ListView listView, ArrayList<LockInfo> lockInfos) {
        super(context, lockInfos);
        this.listView = listView;
    }

    public void setLockInfos(ArrayList<LockInfo> lockInfos) {
        setItems(lockInfos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the stored list as parent and attachToRoot false, so the layout params
            // come from that list and not from the parent passed in.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lock_list, listView, false);
        }
        LockInfo lockInfo = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.lock_item_name);
        name.setText(LockListAdapter2.displayName(lockInfo));
        // INVISIBLE rather than GONE keeps the mark's space, so names line up whether or not a row
        // is current.
        convertView.findViewById(R.id.lock_item_current).setVisibility(lockInfo.isCurrentLock() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}

/*
 * Backs the home-page lock drop-down. It keeps one selected index, marks that row, and gives the
 * text for any row or for the selected one, falling back to the lock's sn when the name is
 * missing. LockListAdapter uses the same naming rule through displayName.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;

import java.util.ArrayList;

/**
 * 首页下拉框里的门锁列表。选中项一开始是标记为当前门锁的那一把（没有时为第一把）
 */
public class LockListAdapter2 extends RowAdapter<LockInfo> {

    /**
     * The index of the selected row: 0 unless the constructor finds a current lock or setSelected
     * changes it.
     */
    private int selected;

    public LockListAdapter2(Context context, ArrayList<LockInfo> lockInfos) {
        super(context, lockInfos);
        // Runs after super, so items is never null; the first lock flagged current wins, e.g.
        // flags false, true, true give 1, and no flag leaves 0.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCurrentLock()) {
                selected = i;
                break;
            }
        }
    }

    /**
     * 门锁名称；没有名称（空或 "null"）时用编号
     */
    static String displayName(LockInfo lockInfo) {
        String name = lockInfo.getName();
        // E.g. name "null" with sn S returns S; a real name is returned as is.
        return TextUtils.isEmpty(name) || "null".equals(name) ? lockInfo.getLockSn() : name;
    }

    public String getItemText(int position) {
        return displayName(items.get(position));
    }

    public String getSelectedText() {
        // An empty list returns "" instead of reading index 0.
        return items.isEmpty() ? "" : getItemText(selected);
    }

    public String getLockSn(int position) {
        return items.get(position).getLockSn();
    }

    /**
     * The index is not range-checked; the mark moves on the refresh triggered here.
     */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lock_list, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.lock_item_name);
        name.setText(getItemText(position));
        // The row is marked by comparing its position with selected, not by isCurrentLock, so the
        // mark follows setSelected.
        convertView.findViewById(R.id.lock_item_current).setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}

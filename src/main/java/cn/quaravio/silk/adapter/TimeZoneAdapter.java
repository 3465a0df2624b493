/*
 * Lists time zones by their text, ticking each one whose isCurrentZone flag is set; rows are
 * reused through a holder kept in the view tag, and updateData swaps the list and refreshes.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.TimeXone;

import java.util.ArrayList;

/**
 * 时区列表：选中的（门锁当前的）时区打勾
 */
public class TimeZoneAdapter extends RowAdapter<TimeXone> {

    public TimeZoneAdapter(Context context, ArrayList<TimeXone> timeXones) {
        super(context, timeXones);
    }

    public void updateData(ArrayList<TimeXone> timeXones) {
        setItems(timeXones);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View lookups happen only when a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_p_time_zone, parent, false);
            holder = new ViewHolder();
            holder.zoneText = (TextView) convertView.findViewById(R.id.time_zone);
            holder.checkedIcon = (ImageView) convertView.findViewById(R.id.zone_checked_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TimeXone timeXone = items.get(position);
        holder.zoneText.setText(timeXone.getTimeXone());
        // Every zone flagged current shows a tick; this adapter does not limit the tick to one
        // row.
        holder.checkedIcon.setVisibility(timeXone.isCurrentZone() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Holds the two views of one row.
     */
    class ViewHolder {
        TextView zoneText;
        ImageView checkedIcon;
    }
}

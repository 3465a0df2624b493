/*
 * Shows temporary-password time-limit options from a TimeLimit list, painting the label at
 * selectedPosition in one colour and every other label in another.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.TimeLimit;

import java.util.List;

/**
 * 临时密码的有效时限选项，选中的一项高亮
 */
public class LimitAdapter extends RowAdapter<TimeLimit> {

    /**
     * Starts at 0, so the first option is highlighted until a caller sets another; a value outside
     * 0 to count-1 highlights no row.
     */
    private int selectedPosition;

    public LimitAdapter(Context context, List<TimeLimit> timeLimits) {
        super(context, timeLimits);
    }

    /**
     * Only stores the index; the highlight moves once notifyDataSetChanged is called or the rows
     * are redrawn for another reason.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_limit, parent, false);
        }
        // There is no holder here, so the label is looked up on every bind.
        TextView label = (TextView) convertView.findViewById(R.id.limit_label);
        label.setText(items.get(position).getLabel());
        // The colour is reset on every bind, which keeps a recycled row from carrying over the old
        // highlight.
        label.setTextColor(context.getResources().getColor(position == selectedPosition ? R.color.color_177CFF : R.color.color_333333));
        return convertView;
    }
}

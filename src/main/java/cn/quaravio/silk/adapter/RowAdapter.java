/*
 * Base for the list adapters here. It holds the row list, treats a null list as an empty one and
 * answers count, item and id, so subclasses only bind rows.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器的共用部分：持有行数据（为 null 时视为空列表），给出行数、行和行号
 */
public abstract class RowAdapter<T> extends BaseAdapter {

    protected final Context context;
    /**
     * Never null after construction or setItems; subclasses read it directly.
     */
    protected List<T> items;

    protected RowAdapter(Context context, List<T> items) {
        this.context = context;
        // The given list itself is kept, not copied, so later changes the caller makes to it show
        // up at the next refresh.
        this.items = items != null ? items : new ArrayList<T>();
    }

    /**
     * 换成新的行数据并刷新
     */
    protected void setItems(List<T> items) {
        // Applies the same null rule as the constructor, then redraws.
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not stay with its item when the list
        // changes.
        return position;
    }
}

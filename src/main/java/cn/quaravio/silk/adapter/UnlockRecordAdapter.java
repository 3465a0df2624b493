/*
 * Shows a lock's unlock records with avatar, name and formatted time. setRecords replaces the rows
 * and addRecords appends a page. bindRecord is static, so RecordAdapter fills its rows with the
 * same code.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.UnlockRecord;
import cn.quaravio.silk.utils.DateUtils2;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 门锁的开锁记录：开锁人的头像、名字和开锁时间；下拉刷新换成第一页，上拉加载接在后面
 */
public class UnlockRecordAdapter extends RowAdapter<UnlockRecord> {


    public UnlockRecordAdapter(Context context, ArrayList<UnlockRecord> records) {
        super(context, records);
    }

    /**
     * Null gives an empty list.
     */
    public void setRecords(ArrayList<UnlockRecord> records) {
        setItems(records);
    }

    /**
     * Appends to the current list object, which may be the list the caller passed in earlier; null
     * adds nothing but still refreshes.
     */
    public void addRecords(ArrayList<UnlockRecord> records) {
        if (records != null) {
            items.addAll(records);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_unlock_record, parent, false);
        }
        // The row layout holds the three ids bindRecord looks up.
        bindRecord(convertView, items.get(position));
        return convertView;
    }

    /**
     * 一行记录（item_unlock_record）
     */
    static void bindRecord(View row, UnlockRecord record) {
        ((TextView) row.findViewById(R.id.record_user_name)).setText(record.getUser_name());
        ((TextView) row.findViewById(R.id.record_user_time)).setText(DateUtils2.formatDate(record.getTimestamp()));
        // An empty avatar clears the image, so a recycled row does not show the previous person's
        // picture.
        if (!TextUtils.isEmpty(record.getUser_avatar())) {
            ((SimpleDraweeView) row.findViewById(R.id.record_user_avatar)).setImageURI(Uri.parse(record.getUser_avatar()));
        } else {
            ((SimpleDraweeView) row.findViewById(R.id.record_user_avatar)).setImageURI((Uri) null);
        }
    }
}

/*
 * Lists lock users with their name, a disabled label shown only when forbidden, and their phone,
 * card and fingerprint key counts filled into one format string; rows are reused through a holder
 * kept in the view tag.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockUser;

import java.util.ArrayList;

/**
 * 门锁用户列表：名称、是否禁用，以及手机、卡、指纹钥匙的个数
 */
public class UserListAdapter extends RowAdapter<LockUser> {

    public UserListAdapter(Context context, ArrayList<LockUser> users) {
        super(context, users);
    }

    /**
     * A null list becomes an empty one in setItems.
     */
    public void setData(ArrayList<LockUser> users) {
        setItems(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The three views are looked up once per inflated row and kept in the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_p_user_list, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.user_status);
            holder.keysText = (TextView) convertView.findViewById(R.id.user_keys);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LockUser user = items.get(position);
        holder.nameText.setText(user.getUserName());
        // GONE collapses the label for users who are not forbidden.
        holder.statusText.setVisibility(user.isForbidden() ? View.VISIBLE : View.GONE);
        // The counts go into p_user_key_counts in the order phone, card, finger, so the string's
        // placeholders must follow that order.
        holder.keysText.setText(context.getString(R.string.p_user_key_counts,
                user.getPhoneCount(), user.getCardCount(), user.getFingerCount()));
        return convertView;
    }

    /**
     * Inner non-static class holding one row's views.
     */
    class ViewHolder {
        TextView nameText;
        TextView statusText;
        TextView keysText;
    }
}

/*
 * Lists lock users by name with a tick on each one whose key is given to them, reusing rows
 * through a holder kept in the view tag; updateUsers swaps the list and refreshes.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockUser;

import java.util.ArrayList;

/**
 * 选择门锁用户的列表：钥匙要分给（或已属于）的用户打勾
 */
public class LockUserAdapter extends RowAdapter<LockUser> {

    public LockUserAdapter(Context context, ArrayList<LockUser> users) {
        super(context, users);
    }

    /**
     * A null list becomes an empty one in setItems.
     */
    public void updateUsers(ArrayList<LockUser> users) {
        setItems(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows look up their two views once and store them in the tag; recycled rows read them
        // back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_p_lock_user, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.checkedIcon = (ImageView) convertView.findViewById(R.id.user_checked_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LockUser user = items.get(position);
        holder.nameText.setText(user.getUserName());
        // The tick follows isKeyToUser on every bind; INVISIBLE keeps its space so the names stay
        // aligned.
        holder.checkedIcon.setVisibility(user.isKeyToUser() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Inner non-static class, so each holder keeps a reference to the adapter.
     */
    class ViewHolder {
        TextView nameText;
        ImageView checkedIcon;
    }
}

package cn.quaravio.silk.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 门锁的用户列表：头像、名称（备注名优先，没有时用昵称），管理员另有标记
 */
public class KeyListAdapter extends RowAdapter<KeyInfo> {


    public KeyListAdapter(Context context, ArrayList<KeyInfo> keys) {
        super(context, keys);
    }

    /**
     * 换成新取到的用户列表
     */
    public void a(ArrayList<KeyInfo> keys) {
        setItems(keys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_key_list, parent, false);
            holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.key_user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.key_user_name);
            holder.admin = (TextView) convertView.findViewById(R.id.key_user_admin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        KeyInfo key = items.get(position);
        String name = key.getDisplayName();
        if (TextUtils.isEmpty(name) || "null".equals(name)) {
            name = key.getUserNick();
        }
        holder.name.setText(name);
        holder.admin.setVisibility(key.isAdmin() ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(key.getUserPortrait())) {
            holder.avatar.setImageURI(Uri.parse(key.getUserPortrait()));
        }
        return convertView;
    }

    private static class ViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView admin;
    }
}

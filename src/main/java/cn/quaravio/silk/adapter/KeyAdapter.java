/*
 * Binds rows of lock keys (avatar, name and, where the layout has it, an admin label) from a
 * KeyInfo list, reusing row views through a holder kept in the view tag. The layout is chosen at
 * construction, so KeyListAdapter reuses this binding with its own list layout.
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
import cn.quaravio.silk.bean.KeyInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 首页门锁的钥匙（用户）横排：头像和名称（备注名优先，其次昵称）
 */
public class KeyAdapter extends RowAdapter<KeyInfo> {

    /**
     * The layout inflated for every new row; it stays fixed for the adapter's life.
     */
    private final int layout;

    /**
     * Defaults to the grid row layout; note the argument order differs from the package
     * constructor.
     */
    public KeyAdapter(ArrayList<KeyInfo> keys, Context context) {
        this(context, keys, R.layout.item_key_grid);
    }

    /** A row layout with the avatar and name views, and key_user_admin where the admin mark shows. */
    KeyAdapter(Context context, ArrayList<KeyInfo> keys, int layout) {
        super(context, keys);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so the views are looked up once and
        // kept in the holder tag; recycled rows skip the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.key_user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.key_user_name);
            // This can be null when the layout has no key_user_admin view; the visibility step
            // below checks for that.
            holder.admin = (TextView) convertView.findViewById(R.id.key_user_admin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        KeyInfo key = items.get(position);
        String name = key.getDisplayName();
        // An empty display name or the literal text "null" counts as missing; e.g. displayName
        // "null" with nick N shows N.
        if (TextUtils.isEmpty(name) || "null".equals(name)) {
            name = key.getUserNick();
        }
        holder.name.setText(name);
        if (holder.admin != null) {
            holder.admin.setVisibility(key.isAdmin() ? View.VISIBLE : View.GONE);
        }
        // The avatar is cleared when the portrait is empty, so a recycled row does not keep the
        // previous key's picture.
        if (!TextUtils.isEmpty(key.getUserPortrait())) {
            holder.avatar.setImageURI(Uri.parse(key.getUserPortrait()));
        } else {
            holder.avatar.setImageURI((Uri) null);
        }
        return convertView;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView admin;
    }
}

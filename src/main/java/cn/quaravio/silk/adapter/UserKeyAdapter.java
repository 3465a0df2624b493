/*
 * Lists one user's keys on a lock with type, name, enabled or disabled status and a mark on the
 * key held by this device. That key is found by the key's own flag, or else by comparing sn values
 * with the currentKey passed in.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.utils.FileUtils;

import java.util.ArrayList;

/**
 * 一个用户在门锁上的钥匙：类型、名称（没有时用钥匙编号）和状态，本机钥匙另有标记
 */
public class UserKeyAdapter extends RowAdapter<KeyInfo> {

    /** 本机钥匙，可为 null */
    private final KeyInfo currentKey;

    /**
     * lockSn：所在门锁（行里不显示）
     */
    public UserKeyAdapter(Context context, ArrayList<KeyInfo> keys, KeyInfo currentKey, String lockSn) {
        super(context, keys);
        // Kept for isLocalKey; lockSn is not stored.
        this.currentKey = currentKey;
    }

    /**
     * setItems turns null into an empty list and refreshes.
     */
    public void setKeys(ArrayList<KeyInfo> keys) {
        setItems(keys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View lookups happen once per inflated row; recycled rows read the holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_key, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.user_key_type);
            holder.name = (TextView) convertView.findViewById(R.id.user_key_name);
            holder.status = (TextView) convertView.findViewById(R.id.user_key_status);
            holder.local = (TextView) convertView.findViewById(R.id.user_key_local);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        KeyInfo key = items.get(position);
        holder.type.setText(key.getKeyType());
        String name = key.getDisplayName();
        // A missing name (empty or the literal "null") falls back to the key's sn.
        holder.name.setText(TextUtils.isEmpty(name) || "null".equals(name) ? key.getSn() : name);
        // Status 1 shows the forbidden text; any other value shows enabled.
        holder.status.setText(key.getStatus() == 1 ? R.string.user_key_forbidden : R.string.user_key_enable);
        // GONE removes the mark's space for keys that are not on this device.
        holder.local.setVisibility(isLocalKey(key) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * 本机的钥匙：已标记，或编号与本机钥匙编号一致（不区分大小写）
     */
    private boolean isLocalKey(KeyInfo key) {
        // The key's own flag decides first; the sn comparison is only a fallback.
        if (key.isLocal()) {
            return true;
        }
        // Only currentKey's sn goes through FileUtils.convertSn before the case-insensitive
        // compare with the row key's raw sn; a null currentKey or a null row sn means not local.
        return currentKey != null && key.getSn() != null
                && FileUtils.convertSn(currentKey.getSn()).equalsIgnoreCase(key.getSn());
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {
        TextView type;
        TextView name;
        TextView status;
        TextView local;
    }
}

/*
 * Reuses KeyAdapter's row binding with the list layout, which carries the admin mark, and lets the
 * caller swap in a newly fetched user list.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;

import java.util.ArrayList;

/**
 * 门锁的用户列表：头像、名称（备注名优先，没有时用昵称），管理员另有标记
 */
public class KeyListAdapter extends KeyAdapter {


    public KeyListAdapter(Context context, ArrayList<KeyInfo> keys) {
        // Only the layout differs from KeyAdapter; the binding is inherited unchanged.
        super(context, keys, R.layout.item_key_list);
    }

    /**
     * 换成新取到的用户列表
     */
    public void a(ArrayList<KeyInfo> keys) {
        // setItems turns null into an empty list and refreshes the view.
        setItems(keys);
    }
}

/*
 * Lists one user's keys for a lock, or shows an empty-state panel with a prompt to add one. The
 * views are bound in onCreateView, and onActivityCreated creates the adapter before the first
 * refreshList. setKeys later swaps in a new list and refreshes again. Row taps, add-key taps and
 * changes between empty and non-empty go to a KeyListListener. That listener must be set before
 * the first refresh.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.utils.LockInfoUtils;

import java.util.ArrayList;

public class PKeyListFragment extends BasePFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read directly by KeyAdapter, so replacing this reference in setKeys takes effect on the next
     * notifyDataSetChanged.
     */
    private ArrayList<KeyInfo> keys = new ArrayList<>();
    private KeyAdapter adapter;
    private ListView listView;
    private LockUser lockUser;
    // 密钥操作类型
    private LockUserOpt lockUserOpt;
    private RelativeLayout emptyLayout;
    private TextView emptyWarnText;
    private TextView addRemindText;
    private LinearLayout addKeyLayout;
    private KeyListListener listener;
    /**
     * Used only to read the firmware version that picks the card empty-state texts.
     */
    private LockInfo lockInfo;

    public void setListener(KeyListListener listener) {
        this.listener = listener;
    }

    public interface KeyListListener {
        void onKeyClick(LockUser lockUser, KeyInfo keyInfo, LockUserOpt lockUserOpt, boolean isEnable, boolean isRemote);

        void onAddKey();

        void onEmptyChanged(boolean isEmpty);
    }

    /**
     * Stores the list, user, operation and lock info as Serializable arguments, which onCreate
     * reads back under the same keys.
     */
    public static PKeyListFragment newInstance(ArrayList<KeyInfo> keys, LockUser lockUser, LockUserOpt lockUserOpt, LockInfo lockInfo) {
        PKeyListFragment fragment = new PKeyListFragment();
        Bundle args = new Bundle();
        args.putSerializable("Keys", keys);
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("LockOpt", lockUserOpt);
        args.putSerializable("LockInfo", lockInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast of the serialized list. A null list keeps the empty list the field
            // starts with.
            ArrayList<KeyInfo> keys = (ArrayList<KeyInfo>) getArguments().getSerializable("Keys");
            if (keys != null) {
                this.keys = keys;
            }
            LockUser lockUser = (LockUser) getArguments().getSerializable("LockUser");
            if (lockUser != null) {
                this.lockUser = lockUser;
            }
            lockUserOpt = (LockUserOpt) getArguments().getSerializable("LockOpt");
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    /**
     * The adapter must exist before refreshList, which calls notifyDataSetChanged on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_pkey_list, container, false);
        bindViews(fragment);
        return fragment;
    }

    /**
     * The list may be null. refreshList treats null the same as empty.
     */
    public void setKeys(ArrayList<KeyInfo> keys, LockUser lockUser, LockUserOpt lockUserOpt) {
        this.keys = keys;
        this.lockUser = lockUser;
        this.lockUserOpt = lockUserOpt;
        refreshList();
    }

    private void refreshList() {
        // An empty or null list always reports true to the listener, hides the list and fills the
        // empty panel.
        if (keys == null || keys.size() == 0) {
            listener.onEmptyChanged(true);
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            updateEmptyState();
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // The phone key list never reports non-empty to the listener. Other operations report
            // false whenever the list has entries.
            if (lockUserOpt != LockUserOpt.USER_PHONE_KEY_LIST) {
                listener.onEmptyChanged(false);
            }
        }
    }

    private void updateEmptyState() {
        // The phone list hides the add button. Card and finger lists show it. Any other operation
        // leaves the texts and button as they were.
        if (lockUserOpt == LockUserOpt.USER_PHONE_KEY_LIST) {
            emptyWarnText.setText(R.string.p_user_phone_key_empty);
            addRemindText.setText(R.string.p_user_add_phone_key);
            addKeyLayout.setVisibility(View.GONE);
        } else if (lockUserOpt == LockUserOpt.USER_CARD_KEY_LIST) {
            // Firmware at or below 25 uses the older card texts. For example, 25 selects
            // p_user_card_empty and 26 selects p_user_card_key_empty.
            if (LockInfoUtils.getFirmwareVersion(lockInfo) <= 25) {
                emptyWarnText.setText(R.string.p_user_card_empty);
                addRemindText.setText(R.string.p_user_add_card);
            } else {
                emptyWarnText.setText(R.string.p_user_card_key_empty);
                addRemindText.setText(R.string.p_user_add_card_key);
            }
            addKeyLayout.setVisibility(View.VISIBLE);
        } else if (lockUserOpt == LockUserOpt.USER_FINGER_KEY_LIST) {
            emptyWarnText.setText(R.string.p_user_finger_key_empty);
            addRemindText.setText(R.string.p_user_add_finger_key);
            addKeyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new adapter each time it is called and wires row taps to onItemClick.
     */
    public void setupAdapter() {
        adapter = new KeyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The empty panel starts hidden until refreshList decides which view to show.
     */
    public void bindViews(View contentView) {
        listView = (ListView) contentView.findViewById(R.id.key_list);
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.empty_key_ly);
        emptyLayout.setVisibility(View.GONE);
        emptyWarnText = (TextView) contentView.findViewById(R.id.warn_key);
        addKeyLayout = (LinearLayout) contentView.findViewById(R.id.add_key_ly);
        addRemindText = (TextView) contentView.findViewById(R.id.add_key_remind);
        addKeyLayout.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rewrites the field from the list value to the matching detail value. A later tap finds
        // no list value and passes the detail value on unchanged. refreshList's phone-list check
        // also stops matching until setKeys resets the field.
        KeyInfo info = keys.get(position);
        if (lockUserOpt == LockUserOpt.USER_PHONE_KEY_LIST) {
            lockUserOpt = LockUserOpt.USER_KEY_PHONE_DETAIL;
        } else if (lockUserOpt == LockUserOpt.USER_CARD_KEY_LIST) {
            lockUserOpt = LockUserOpt.USER_KEY_CARD_DETAIL;
        } else if (lockUserOpt == LockUserOpt.USER_FINGER_KEY_LIST) {
            lockUserOpt = LockUserOpt.USER_EDIT_FINGER_KEY;
        }
        listener.onKeyClick(lockUser, info, lockUserOpt, false, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_key_ly:
                listener.onAddKey();
                break;
        }
    }

    /**
     * Draws rows straight from the fragment's keys field. The row id is the position.
     */
    class KeyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles rows through a ViewHolder stored in the tag. Every view state is therefore
            // set on each call, not only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.p_lock_key_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.key_name);
                holder.statusText = (TextView) convertView.findViewById(R.id.key_status);
                holder.paddingView = (TextView) convertView.findViewById(R.id.padding_view);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_card_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            KeyInfo info = keys.get(position);
            showKeyIcon(holder.iconView, info);
            // Top padding appears only on the first row. Other rows hide it, so a recycled first
            // row does not keep its padding.
            if (position == 0) {
                holder.paddingView.setVisibility(View.VISIBLE);
            } else {
                holder.paddingView.setVisibility(View.GONE);
            }
            holder.nameText.setText(info.getDisplayName());
            if (info.isForbidden()) {
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView statusText;
            TextView paddingView;
            ImageView iconView;
        }
    }

    /**
     * Makes the icon visible first because a recycled row may have hidden it. TextUtils.equals
     * also handles a null type, which falls through to the hidden case.
     */
    private void showKeyIcon(ImageView iconView, KeyInfo info) {
        iconView.setVisibility(View.VISIBLE);
        if (TextUtils.equals(info.getKeyType(), "3")) {
            iconView.setImageDrawable(getResources().getDrawable(R.mipmap.card_icon));
        }else if (TextUtils.equals(info.getKeyType(), "6")) {
            iconView.setImageDrawable(getResources().getDrawable(R.mipmap.huaweipay_logo));
        }
        else if (TextUtils.equals(info.getKeyType(), "7")) {
            iconView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_card_icon));
        } else if (TextUtils.equals(info.getKeyType(), "1") ||
                TextUtils.equals(info.getKeyType(), "2")) {
            iconView.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_phone_key_icon));
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
}

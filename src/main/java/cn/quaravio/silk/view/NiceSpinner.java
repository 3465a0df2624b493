/*
 * A text view that works as a drop-down picker for a list of locks. Tapping it opens a full-width
 * PopupWindow below it, holding a list and two option rows. initAttributes builds the popup and
 * arrow once from styled attributes. setLockList builds the adapter and measures the list height,
 * and onMeasure writes that height back onto the list on each measure pass. Picking a row stores
 * the index, writes the lock's serial to preferences, updates the adapter and text, notifies the
 * callback and closes the popup; the arrow icon flips as the popup opens and closes.
 */
package cn.quaravio.silk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.AttrIds;
import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.LockListAdapter2;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.utils.DensityUtils;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ScreenUtil;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.ArrayList;

public class NiceSpinner extends AppCompatTextView implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static final String TAG = NiceSpinner.class.getSimpleName();

    private Context context;
    private int textColor;
    //弹出列表的测量高度
    private int listHeight = 0;
    private View popupView;
    private PopupWindow popupWindow;
    private Drawable arrowDrawable;
    /**
     * Boxed so that null can mean no tint was configured; updateArrow tints only when this is
     * non-null.
     */
    private Integer arrowTint;
    private int backgroundResId;
    private boolean arrowHidden;
    /**
     * Index into the adapter; written by onItemClick, setSelectedIndex and state restore.
     */
    private int selectedIndex;

    //设备虚拟返回键的高度
    private int navigationHeight;
    /**
     * Zero until setRootHeight is called; onTouchEvent derives the popup height from it each time
     * the popup opens.
     */
    private int rootHeight;
    private TextView addLockOpt;
    private TextView manageLockOpt;
    private ListView lockListView;
    private LockListAdapter2 adapter;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private OnLockSelectedListener lockSelectedCallBack;
    /**
     * Read once during construction and used as the prefix of the preference key that onItemClick
     * writes.
     */
    private String userUniqueId;

    /**
     * Each constructor stores the context before initAttributes; updateArrow and onMeasure later
     * read this field.
     */
    public NiceSpinner(Context context) {
        super(context);
        this.context = context;
        initAttributes(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(context, attrs);
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle together with the selection and whether the popup
        // was open; the popup is dismissed after its state is recorded, so restore can reopen it.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putInt("selected_index", selectedIndex);
        if (popupWindow!=null) {
            bundle.putBoolean("is_popup_showing", popupWindow.isShowing());
            hidePopup();
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedState) {
        if (savedState instanceof Bundle) {
            Bundle bundle = (Bundle) savedState;
            // Bundle.getInt returns 0 when the key is absent, so a bundle without it selects the
            // first row.
            selectedIndex = bundle.getInt("selected_index");
            // The adapter is null until setLockList runs; in that case only the index is kept and
            // the text is not touched here.
            if (adapter != null) {
                setText(adapter.getItemText(selectedIndex));
                adapter.setSelected(selectedIndex);
            }
            if (bundle.getBoolean("is_popup_showing") && popupWindow != null) {
                // Posted rather than shown at once, so showPopup runs on a later pass of the UI
                // thread, after restoration has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showPopup();
                    }
                });
            }
            // Unwraps the nested state so that super receives the same parcelable it produced in
            // onSaveInstanceState.
            savedState = bundle.getParcelable("instance_state");
        }
        super.onRestoreInstanceState(savedState);
    }

    public void setLockSelectedCallBack(OnLockSelectedListener lockSelectedCallBack) {
        this.lockSelectedCallBack = lockSelectedCallBack;
    }

    /**
     * Invoked from onItemClick with the tapped row's position, after the selection and preference
     * have been stored.
     */
    public interface OnLockSelectedListener{
        void onLockSelected(int selectedIndex);
    }

    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attrs) {
        Resources resources = getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleables.NiceSpinner);
        //padding
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.one_and_a_half_grid_unit);

        //设置TextView 属性
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        //设置TextView padding
        setPadding(resources.getDimensionPixelSize(R.dimen.size_0dp), horizontalPadding, horizontalPadding, horizontalPadding);

        //设置TextView可点击
        setClickable(true);

        userUniqueId = PrefUtils.getString("user_unique_id");
        //初始化背景
        backgroundResId = typedArray.getResourceId(2, R.color.statusvar_0);
        setBackgroundResource(backgroundResId);

        //TextView color
        textColor = typedArray.getColor(3, Color.WHITE);
        setTextColor(textColor);

        //popView temp
         popupView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_lock_list_dialog, null);

        RelativeLayout backPopupWindow = (RelativeLayout) popupView.findViewById(R.id.hidden_lock_list_popupwindow);
        backPopupWindow.setOnClickListener(this);
        addLockOpt = (TextView) popupView.findViewById(R.id.add_lock_opt);
        manageLockOpt = (TextView) popupView.findViewById(R.id.manage_lock_opt);
        addLockOpt.setOnClickListener(this);
        manageLockOpt.setOnClickListener(this);
        lockListView = (ListView) popupView.findViewById(R.id.alert_lock_list);
        lockListView.setOnItemClickListener(this);

        if (popupWindow == null){
            popupWindow = new PopupWindow(context);
        }
        popupWindow.setContentView(popupView);
        // Together with focusability, this lets outside taps and the back key dismiss the popup;
        // the dismiss listener below then resets the arrow.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.anim_popup_style);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.statusvar_0));

        // Every dismissal path (outside tap, back key or hidePopup) reaches this listener, so the
        // arrow returns to its closed icon even when hidePopup was not the caller.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(!arrowHidden) {
                    updateArrow(false);
                }
            }
        });
        arrowHidden = typedArray.getBoolean(1, false);
        if(!arrowHidden) {

            Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_arrow_drop_up);

            // -1 marks the case where no tint was given, so a color whose int value equals -1
            // (opaque white) is also treated as no tint.
            int tint = typedArray.getColor(0, -1);
            if (drawable != null) {
                arrowDrawable = DrawableCompat.wrap(drawable);
                if (tint != -1) {
                    arrowTint = tint;
                    DrawableCompat.setTint(arrowDrawable, tint);
                    DrawableCompat.setHotspotBounds(arrowDrawable, 20, 20, 20, 20);
                }
            }
            // The 20px gap between text and arrow is repeated in updateArrow, so both paths keep
            // the same spacing.
            setCompoundDrawablePadding(20);
            setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
        }
        typedArray.recycle();
    }

    /**
     * 设置整个弹窗总高度
     * @param rootHeight
     */
    public void setRootHeight(int rootHeight) {
        this.rootHeight = rootHeight;
    }

    /**
     * 设置设备的虚拟导航栏高度
     * @param navigationHeight
     */
    public void setNavigationHeight(int navigationHeight) {
        this.navigationHeight = navigationHeight;
    }

    /**
     * Sums the measured heights of the first three rows only, so at most three rows show and the
     * rest scroll. measure(0, 0) is UNSPECIFIED in both directions. Dividers are added to
     * listHeight after the params are set, and onMeasure reapplies that total. Example: five 60px
     * rows with 2px dividers give 180 here and a listHeight of 180 + 2 × 2 = 184.
     */
    private void measureListHeight(ListView listView, int length, LockListAdapter2 lockListAdapter) {
        if(lockListAdapter != null) {
            listHeight = 0;
            for (int i = 0; i < length; i++) {
                if(i < 3) {
                    View view = lockListAdapter.getView(i, null, listView);
                    view.measure(0, 0);
                    listHeight += view.getMeasuredHeight();
                }
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = listHeight;
            listView.setLayoutParams(params);
            //设置分割线的高度
            listHeight += listView.getDividerHeight() * Math.max(0, Math.min(lockListAdapter.getCount(), 3) - 1);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does nothing when no adapter is set. An index outside 0..count-1 throws; with three locks,
     * index 3 throws. Unlike onItemClick, this path neither writes the preference nor calls the
     * callback.
     */
    public void setSelectedIndex(int selectedIndex) {
        if(adapter != null) {
            if (selectedIndex >= 0 && selectedIndex < adapter.getCount()) {
                this.selectedIndex = selectedIndex;
                adapter.setSelected(selectedIndex);
                setText(adapter.getItemText(selectedIndex));
            } else {
                throw new IllegalArgumentException("Position must be lower than adapter count!");
            }
        }
    }


    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.itemSelectedListener = onItemSelectedListener;
    }

    /**
     * While the popup is showing, the call does nothing and the previous list and adapter stay in
     * place.
     */
    public void setLockList(ArrayList<LockInfo> lockList){
        if(!popupWindow.isShowing()) {
            adapter = new LockListAdapter2(getContext(),lockList);
            setAdapterInternal(adapter);
        }
    }

    /**
     * The text comes from the adapter's own selected text, not from selectedIndex.
     * measureListHeight then fixes listHeight, which onMeasure applies later.
     */
    private void setAdapterInternal(LockListAdapter2 lockListAdapter) {
        lockListView.setAdapter(lockListAdapter);

        setText(lockListAdapter.getSelectedText());

        measureListHeight(lockListView, lockListAdapter.getCount(),lockListAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightSpec) {

        // On every measure pass the popup is sized to the full screen width and height, and the
        // list's params get listHeight again. That replaces the divider-free height that
        // measureListHeight set directly.
        popupWindow.setWidth((int) DeviceUtils.getScreenWidth());

        popupWindow.setHeight(ScreenUtil.getScreenHeight(context));

        ViewGroup.LayoutParams params = lockListView.getLayoutParams();
        params.height = listHeight;
        lockListView.setLayoutParams(params);

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(!popupWindow.isShowing()) {
                LogUtils.d(TAG,"screen 高：" + ScreenUtil.getScreenHeight(context) + "  navigation : " + navigationHeight);
                // Overrides the screen height set in onMeasure with rootHeight + 5dp − 20dp, that
                // is rootHeight − 15dp; at density 2 with a rootHeight of 1000px this gives 970px.
                popupWindow.setHeight(rootHeight + DensityUtils.dp2px(getContext(),5) -  DensityUtils.dp2px(getContext(),20));
                showPopup();
            } else {
                hidePopup();
            }
        }
        // The super result is returned, so normal click handling still runs after the popup is
        // toggled.
        return super.onTouchEvent(event);
    }

    /**
     * Reloads the icon on each call (drop-down when open, drop-up when closed) and wraps it again,
     * so the stored arrowTint must be reapplied to the new drawable.
     */
    private void updateArrow(boolean isOpened) {
        Drawable drawable = ContextCompat.getDrawable(context, isOpened ? R.mipmap.ic_arrow_drop_down : R.mipmap.ic_arrow_drop_up);
        if(drawable != null) {
            arrowDrawable = DrawableCompat.wrap(drawable);
            if (arrowTint != null) {
                DrawableCompat.setTint(arrowDrawable, arrowTint);
            }
        }
        setCompoundDrawablePadding(20);
        setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
    }

    /**
     * The arrow is updated only if the popup was actually showing; dismiss is called either way
     * and fires the dismiss listener when the popup was open.
     */
    public void hidePopup() {
        if(!arrowHidden) {
            if (popupWindow.isShowing()) {
                updateArrow(false);
            }
        }
        popupWindow.dismiss();
    }

    /**
     * The arrow flips before the popup is anchored directly below this view, with no offset.
     */
    public void showPopup () {
        if(!arrowHidden) {
            updateArrow(true);
        }
        popupWindow.showAsDropDown(this, 0, 0);
    }

    /**
     * Takes a color resource id, which ContextCompat resolves. The result is stored so later icon
     * swaps keep it. Nothing happens when the arrow is hidden or has no drawable.
     */
    public void setTintColor(int color) {
        if(arrowDrawable != null && !arrowHidden) {
            arrowTint = ContextCompat.getColor(getContext(), color);
            DrawableCompat.setTint(arrowDrawable, arrowTint);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        PrefUtils.put(userUniqueId +"user_current_lock_sn",adapter.getLockSn(position));
        adapter.setSelected(position);
        setText(adapter.getItemText(position));
        lockSelectedCallBack.onLockSelected(position);
        hidePopup();
    }

    @Override
    public void onClick(View v) {
        // The manage option and the popup's backdrop root both close the popup, and the manage
        // option also calls ToastUtils.openManageLock. Any other id, the add option's included,
        // reaches default and does nothing.
        switch (v.getId()) {
            case R.id.manage_lock_opt:
                hidePopup();
                ToastUtils.openManageLock(getContext());
                break;
            case R.id.hidden_lock_list_popupwindow:
                hidePopup();
                break;
            default:
                break;
        }

    }
}

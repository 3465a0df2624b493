/*
 * Binds temporary-password records: the code, the formatted effective time, the time limit and the
 * type text. A tap on a row's show button goes to one OnItemOptListener with that row's position
 * and record.
 */
package cn.quaravio.silk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.utils.DateUtils2;

import java.util.ArrayList;

/**
 * 临时密码记录：密码（保存时中间四位隐去）、生效时间、有效时限和类型；“查看”交给 OnItemOptListener
 */
public class TempPwdAdapter extends RowAdapter<TempPwdInfo> {

    /**
     * 要看某条记录的完整密码
     */
    public interface OnItemOptListener {
        /**
         * position is the row index at the time the row was bound.
         */
        void onItemOpt(int position, TempPwdInfo info);
    }

    /**
     * Null until set; taps are ignored while it is null.
     */
    private OnItemOptListener onItemOptListener;

    public TempPwdAdapter(Context context, ArrayList<TempPwdInfo> tempPwds) {
        super(context, tempPwds);
    }

    public void setOnItemOptListener(OnItemOptListener onItemOptListener) {
        this.onItemOptListener = onItemOptListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_temp_pwd, parent, false);
        }
        // Declared final because the click listener below captures it.
        final TempPwdInfo info = items.get(position);
        ((TextView) convertView.findViewById(R.id.temp_pwd_code)).setText(info.getTempPwd());
        ((TextView) convertView.findViewById(R.id.temp_pwd_effective_time)).setText(DateUtils2.formatDate(info.getEffectiveTime()));
        ((TextView) convertView.findViewById(R.id.temp_pwd_limit)).setText(info.getTimeLimit());
        // 类型：1 一次性，2 时限内可多次使用
        ((TextView) convertView.findViewById(R.id.temp_pwd_type)).setText(info.getTempPwdType() == 1
                ? R.string.lock_temp_pwd_type_once : R.string.lock_temp_pwd_type_many);
        // A new listener is set on each bind, so a recycled row reports the record it now shows
        // and not the one it was built for.
        convertView.findViewById(R.id.temp_pwd_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a listener set after the rows were bound still gets
                // taps.
                if (onItemOptListener != null) {
                    onItemOptListener.onItemOpt(position, info);
                }
            }
        });
        return convertView;
    }
}

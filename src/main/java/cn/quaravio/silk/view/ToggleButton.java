/*
 * A switch view drawn in code as a rounded track with a white knob. A click flips the state,
 * redraws and then notifies the listener. The setter methods only change the state and redraw,
 * without calling the listener.
 */
package cn.quaravio.silk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关并通知监听者；代码中设置状态时不通知
 */
public class ToggleButton extends View implements View.OnClickListener {

    public interface OnToggleChangedListener {
        void onToggleChanged(View view, boolean on);
    }

    private static final int COLOR_ON = Color.rgb(0x17, 0x7C, 0xFF);
    private static final int COLOR_OFF = Color.rgb(0xD8, 0xD8, 0xD8);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean on;
    /**
     * Optional; only onClick calls it.
     */
    private OnToggleChangedListener listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }

    public void setToggleOn() {
        setState(true);
    }

    public void setToggleOff() {
        setState(false);
    }

    /**
     * toggleOn, toggleOff, setOn and setOff are aliases of the setToggle methods and do not notify
     * either.
     */
    public void toggleOn() {
        setToggleOn();
    }

    public void toggleOff() {
        setToggleOff();
    }

    public void setOn() {
        setToggleOn();
    }

    public void setOff() {
        setToggleOff();
    }

    private void setState(boolean on) {
        this.on = on;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // The state changes before the callback, so the listener receives the new value.
        setState(!on);
        if (listener != null) {
            listener.onToggleChanged(this, on);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // A corner radius of half the height gives the track fully round ends.
        float r = h / 2;
        // Alpha is set after setColor because setColor also replaces the alpha; a disabled view
        // draws at half opacity.
        paint.setColor(on ? COLOR_ON : COLOR_OFF);
        paint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob centre is one radius from the right end when on and from the left end when off;
        // the knob is 2 pixels smaller in radius than the track.
        float cx = on ? w - r : r;
        canvas.drawCircle(cx, r, r - 2, paint);
    }
}

/*
 * A ScrollView whose fling velocity is cut to a quarter, so a flick travels a shorter distance,
 * and its constructors only pass through to ScrollView.
 */
package cn.quaravio.silk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SlowScrollView extends ScrollView {

    public SlowScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowScrollView(Context context) {
        super(context);
    }

    // 将惯性滑动速度降为四分之一
    @Override
    public void fling(int velocityy) {
        // Integer division truncates toward zero, so 1003 becomes 250 and -7 becomes -1.
        super.fling(velocityy / 4);
    }

}

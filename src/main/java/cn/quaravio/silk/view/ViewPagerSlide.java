package cn.quaravio.silk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerSlide extends ViewPager {

    public void setSlide(boolean isSlide) {
        this.isSlide = isSlide;
    }

    private boolean isSlide;

    public ViewPagerSlide(Context context) {
        super(context);
    }

    public ViewPagerSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Neither handler calls super, so ViewPager's drag handling never runs. isSlide, false by
     * default, only decides whether touches are consumed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSlide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSlide;
    }

}

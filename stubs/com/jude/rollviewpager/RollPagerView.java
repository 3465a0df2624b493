/* Stand-in for RollViewPager (com.jude:rollviewpager, not served here): a ViewPager that turns
 * its pages by itself; see README "Stand-ins". */
package com.jude.rollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves on to the next page every playDelay ms while it is attached and
 * visible, wrapping round after the last page. setAnimationDurtion sets how long one page turn
 * takes; the hint view, when set, follows the current page.
 */
public class RollPagerView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int playDelay;
    private int animationDuration = -1;
    private HintView hintView;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
            }
            schedule();
        }
    };

    /**
     * Unlike the library's RollPagerView, which reads its play delay, animation duration and hint
     * settings from the layout's XML attributes, this stub passes attrs only to RelativeLayout, so
     * those attributes have no effect: playDelay stays 0 (no turning) and no hint is shown until
     * setPlayDelay and setHintView are called.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.addOnPageChangeListener(this);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Time between two page turns in ms; 0 or less stops the turning. */
    public void setPlayDelay(int playDelay) {
        this.playDelay = playDelay;
        restart();
    }

    /** Duration of one page turn in ms. */
    public void setAnimationDurtion(final int duration) {
        animationDuration = duration;
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller.set(viewPager, new Scroller(getContext(), (Interpolator) interpolatorField.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, animationDuration);
                }

                @Override
                public void startScroll(int startX, int startY, int dx, int dy) {
                    super.startScroll(startX, startY, dx, dy, animationDuration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // The pager keeps its own scroller and duration.
        }
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        if (hintView != null) {
            hintView.initView(adapter == null ? 0 : adapter.getCount(), Gravity.CENTER);
        }
        restart();
    }

    public void setHintView(HintView hintView) {
        this.hintView = hintView;
        PagerAdapter adapter = viewPager.getAdapter();
        if (hintView != null && adapter != null) {
            hintView.initView(adapter.getCount(), Gravity.CENTER);
            hintView.setCurrent(viewPager.getCurrentItem());
        }
    }

    private void restart() {
        if (viewPager == null) {
            return; // still in the View constructor
        }
        handler.removeCallbacks(nextPage);
        schedule();
    }

    private void schedule() {
        PagerAdapter adapter = viewPager.getAdapter();
        boolean playing = playDelay > 0 && adapter != null && adapter.getCount() > 1
                && isAttachedToWindow() && getVisibility() == VISIBLE;
        if (playing) {
            handler.postDelayed(nextPage, playDelay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        restart();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        restart();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (hintView != null) {
            hintView.setCurrent(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

/* Stand-in for the pull-to-refresh widget library (com.handmark.pulltorefresh.library, not served
 * here): written from the app's calls; see README "Stand-ins". */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds a scrollable view between a header and a footer. Dragging down while the view
 * is at its top, or up while it is at its end, shows the header (footer) with its pull label; once
 * the drag is long enough it shows the release label, and letting go starts a refresh: the
 * refreshing label shows and the listener is told. onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends can be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Told when a pull from the start (down) or from the end (up) starts a refresh. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING}

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;
    private final int pullThreshold;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean pullingFromStart;
    private boolean beingDragged;
    private float initialY;
    private OnRefreshListener2<T> refreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release point is a fixed 48dp in this stub, whereas the library compares the pull
        // with the size of the header's content.
        pullThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        // The labels are fixed strings in this stub, where the library reads them from its string
        // resources.
        headerLayout = new LoadingLayout(context, "下拉刷新", "放开以刷新", "正在载入...");
        footerLayout = new LoadingLayout(context, "上拉加载", "放开以加载", "正在载入...");
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Makes the view that scrolls between header and footer. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view shows its first item at its top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the view shows its last item at its end, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /** Starts a refresh from the start (as a pull down does) unless one is running. */
    public final void setRefreshing(boolean doScroll) {
        // doScroll is ignored here, so the header simply becomes visible, whereas the library,
        // given true, scrolls the header into view before telling the listener.
        if (!isRefreshing() && mode.permitsPullFromStart()) {
            pullingFromStart = true;
            setState(State.REFRESHING);
        }
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /** Ends the running refresh: header and footer are hidden again. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    /** The labels of the header (includeStart), the footer (includeEnd) or both. */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final List<LoadingLayout> layouts = new ArrayList<>();
        if (includeStart) {
            layouts.add(headerLayout);
        }
        if (includeEnd) {
            layouts.add(footerLayout);
        }
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                for (LoadingLayout layout : layouts) {
                    layout.setLastUpdatedLabel(label);
                }
            }

            @Override
            public void setPullLabel(CharSequence pullLabel) {
                for (LoadingLayout layout : layouts) {
                    layout.setPullLabel(pullLabel);
                }
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                for (LoadingLayout layout : layouts) {
                    layout.setRefreshingLabel(refreshingLabel);
                }
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                for (LoadingLayout layout : layouts) {
                    layout.setReleaseLabel(releaseLabel);
                }
            }

            @Override
            public void setTextTypeface(Typeface tf) {
                for (LoadingLayout layout : layouts) {
                    layout.setTextTypeface(tf);
                }
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    pullingFromStart = true;
                    beingDragged = true;
                } else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    pullingFromStart = false;
                    beingDragged = true;
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    onInterceptTouchEvent(event);
                }
                if (beingDragged) {
                    float distance = Math.abs(event.getY() - initialY);
                    // Only the label and visibility of the header or footer change in this stub;
                    // the library also scrolls the whole layout along with the finger, by a
                    // fraction of the drag distance.
                    setState(distance >= pullThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    setState(state == State.RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP
                            ? State.REFRESHING : State.RESET);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void setState(State newState) {
        state = newState;
        LoadingLayout active = pullingFromStart ? headerLayout : footerLayout;
        LoadingLayout other = pullingFromStart ? footerLayout : headerLayout;
        other.show(State.RESET);
        active.show(newState);
        if (newState == State.REFRESHING && refreshListener != null) {
            if (pullingFromStart) {
                refreshListener.onPullDownToRefresh(this);
            } else {
                refreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /** A header or footer: its label for the current state and the last-updated text. */
    private static class LoadingLayout extends LinearLayout {
        private final TextView labelText;
        private final TextView lastUpdatedText;
        private CharSequence pullLabel;
        private CharSequence releaseLabel;
        private CharSequence refreshingLabel;

        LoadingLayout(Context context, CharSequence pullLabel, CharSequence releaseLabel, CharSequence refreshingLabel) {
            super(context);
            this.pullLabel = pullLabel;
            this.releaseLabel = releaseLabel;
            this.refreshingLabel = refreshingLabel;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            labelText = new TextView(context);
            lastUpdatedText = new TextView(context);
            lastUpdatedText.setVisibility(GONE);
            addView(labelText);
            addView(lastUpdatedText);
            setVisibility(GONE);
        }

        void show(State state) {
            switch (state) {
                case PULL_TO_REFRESH:
                    labelText.setText(pullLabel);
                    break;
                case RELEASE_TO_REFRESH:
                    labelText.setText(releaseLabel);
                    break;
                case REFRESHING:
                    labelText.setText(refreshingLabel);
                    break;
                default:
                    break;
            }
            setVisibility(state == State.RESET ? GONE : VISIBLE);
        }

        void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedText.setText(label);
            lastUpdatedText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }

        void setPullLabel(CharSequence label) {
            pullLabel = label;
        }

        void setReleaseLabel(CharSequence label) {
            releaseLabel = label;
        }

        void setRefreshingLabel(CharSequence label) {
            refreshingLabel = label;
        }

        void setTextTypeface(Typeface tf) {
            labelText.setTypeface(tf);
        }
    }
}

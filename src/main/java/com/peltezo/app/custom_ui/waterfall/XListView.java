/*
 * Runs two separate state machines from one touch handler and one scroll callback. The header's
 * shown height is simply the height in its layout params, and the footer has a loading flag.
 * onTouchEvent grows the header, releases it and calls onRefresh. The footer tap and
 * onScrollStateChanged both go through startLoadMore, so the two routes share one guard. Both
 * calls go to the listener set with setXListViewListener. Until the owner calls stopRefresh or
 * stopLoadMore, the busy flags keep any new refresh or load from starting.
 */
package com.peltezo.app.custom_ui.waterfall;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltezo.app.R;

/**
 * A ListView with a pull-down header and a "load more" footer. Pulling the header past its
 * height and releasing calls onRefresh; tapping the footer, or scrolling to the end, calls
 * onLoadMore while pull-load is enabled. stopRefresh/stopLoadMore reset them after a load.
 * The XML attribute pull_type="1" makes the header offer older items ("load more") instead.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * A 90 px finger move grows the header by 50 px (90 / 1.8).
     */
    private static final float OFFSET_RADIO = 1.8f; // the header grows slower than the finger
    /**
     * Switching to this value changes only the header hint texts; a release past the threshold
     * still calls onRefresh.
     */
    private static final int PULL_TYPE_LOAD_MORE = 1;

    private IXListViewListener mListViewListener;

    // The inflated header sits in a LinearLayout, which gives it the pulled height (0 = hidden).
    private final View mHeaderContainer;
    private final int mHeaderHeight; // the pull distance that triggers a refresh
    private final View mHeaderArrow;
    private final View mHeaderProgress;
    private final TextView mHeaderHint;
    /**
     * The hint string ids are chosen once from pull_type, and setHeaderState compares against
     * mHintReady to decide whether the arrow turns.
     */
    private final int mHintNormal;
    private final int mHintReady;

    private final View mFooterContainer;
    private final View mFooterProgress;
    private final TextView mFooterHint;

    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = false;
    /**
     * While a busy flag is set, the matching gesture or scroll starts nothing new; stopRefresh and
     * stopLoadMore clear them.
     */
    private boolean mPullRefreshing = false;
    private boolean mPullLoading = false;
    /**
     * -1 means no gesture is being tracked; up and cancel reset it to this value.
     */
    private float mLastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XListView);
        // Only the value 1 selects the load-more texts; a missing attribute reads as 0.
        boolean loadMoreHeader = a.getInt(R.styleable.XListView_pull_type, 0) == PULL_TYPE_LOAD_MORE;
        a.recycle();
        mHintNormal = loadMoreHeader ? R.string.xlistview_header_hint_load_more_normal
                : R.string.xlistview_header_hint_normal;
        mHintReady = loadMoreHeader ? R.string.xlistview_header_hint_load_more_ready
                : R.string.xlistview_header_hint_ready;

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout header = new LinearLayout(context);
        // Bottom gravity keeps the inflated header pinned to the bottom of its wrapper as its
        // height grows from 0.
        header.setGravity(Gravity.BOTTOM);
        mHeaderContainer = inflater.inflate(R.layout.xlistview_header, header, false);
        // Height 0 hides the header, and setVisibleHeight later changes only this layout height.
        header.addView(mHeaderContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Measuring without constraints gives the header's natural height, which becomes the
        // refresh threshold. If that comes out as 0, the threshold falls back to 60 dp, e.g. 120
        // px at density 2.
        mHeaderContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeaderContainer.getMeasuredHeight() > 0 ? mHeaderContainer.getMeasuredHeight()
                : (int) (60 * getResources().getDisplayMetrics().density);
        mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
        setHeaderState(mHintNormal, false);
        // The wrapper, not the inflated view, is the list header, so the inner view's height can
        // shrink to 0 inside it.
        addHeaderView(header);

        LinearLayout footer = new LinearLayout(context);
        mFooterContainer = inflater.inflate(R.layout.xlistview_footer, footer, false);
        footer.addView(mFooterContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mFooterProgress = mFooterContainer.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) mFooterContainer.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
        // A tap on the footer starts a load through the same guarded path as reaching the end of
        // the list.
        mFooterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The footer starts with its hint showing and stays hidden until setPullLoadEnable(true).
        setFooterLoading(false);
        mFooterContainer.setVisibility(View.GONE);
        addFooterView(footer);

        // The list listens to its own scrolling so it can tell when the last row comes into view.
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public boolean getPullRefreshEnable() {
        return mEnablePullRefresh;
    }

    /**
     * Shows the footer and allows onLoadMore when true; hides it and stops onLoadMore when false.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Clearing the loading flag here forgets any load still running, so a later end-of-list
        // scroll can call onLoadMore again before stopLoadMore.
        mPullLoading = false;
        setFooterLoading(false);
        mFooterContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public boolean getPullLoadEnable() {
        return mEnablePullLoad;
    }

    public void stopRefresh() {
        mPullRefreshing = false;
        // Collapses the header fully and restores the normal hint and arrow.
        setVisibleHeight(0);
        setHeaderState(mHintNormal, false);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        setFooterLoading(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The first event of a gesture seeds the last position, so a move arriving without a down
        // gives a delta of 0 rather than one measured from -1.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // The header moves only while the list is at its top and the header is already open or
            // the finger moves down. An open header can also be pushed back up, and
            // setVisibleHeight stops it at 0.
            if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                    && (getVisibleHeight() > 0 || deltaY > 0)) {
                setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
                // Past the threshold the hint reads ready and the arrow turns 180 degrees, e.g. at
                // 121 px shown with a 120 px threshold.
                setHeaderState(getVisibleHeight() > mHeaderHeight ? mHintReady : mHintNormal, false);
                // Keeps the list on its first row so the growing header stays on screen.
                setSelection(0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            // Released past the threshold, the header snaps back to exactly its natural height and
            // stays there, showing progress, until stopRefresh.
            if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
                mPullRefreshing = true;
                setVisibleHeight(mHeaderHeight);
                setHeaderState(R.string.xlistview_header_hint_loading, true);
                mListViewListener.onRefresh();
            } else if (!mPullRefreshing) {
                setVisibleHeight(0);
            }
            break;
        }
        // The list's own scrolling and clicks still run for every event.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that stops with the footer (the last row) in view loads the next page.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            // getCount includes the header and footer rows, so the last index is the footer.
            // startLoadMore still ignores this while pull-load is off.
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void startLoadMore() {
        // Blocks a second onLoadMore while a load is running, whether it came from a tap or from a
        // scroll.
        if (mEnablePullLoad && !mPullLoading) {
            mPullLoading = true;
            setFooterLoading(true);
            mListViewListener.onLoadMore();
        }
    }

    private void setFooterLoading(boolean loading) {
        mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mFooterHint.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void setHeaderState(int hint, boolean loading) {
        mHeaderHint.setText(hint);
        mHeaderArrow.setRotation(hint == mHintReady ? 180 : 0);
        // INVISIBLE keeps the arrow's space, so the hint does not shift when the progress bar
        // shows.
        mHeaderArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private int getVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        // Clamped at 0 so an upward push never gives a negative height.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }
}

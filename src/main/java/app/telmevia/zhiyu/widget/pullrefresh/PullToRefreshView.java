/*
 * Touch handling runs in two stages: onInterceptTouchEvent watches moves over the content and
 * takes the gesture once startPull decides a pull has begun, then onTouchEvent turns each move
 * into a scroll offset through showPull and release settles it on up or cancel. mPull, mStartY and
 * the refreshing flags carry the state between these steps, while getContent with isAtTop and
 * isAtBottom decides whether the content lets a pull start. Callers end a refresh with
 * onHeaderRefreshComplete or one of the footer complete methods.
 */
package app.telmevia.zhiyu.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.util.DensityUtils;

/**
 * 下拉刷新、上拉加载的容器,包住一个列表(AdapterView 或 ScrollView)。
 * The header sits above the content and the footer below it, both GONE while idle. Dragging down
 * with the content at its top (or up with it at its end) shows one of them and scrolls this view
 * by half the finger distance; releasing past HEIGHT dp calls the listener once and keeps the
 * header/footer showing until the matching complete call. Without a listener nothing is pulled.
 */
public class PullToRefreshView extends LinearLayout {

    /**
     * Header and footer height and the release threshold, in dp.
     */
    public static final int HEIGHT = 60;

    /**
     * Direction of the gesture in progress; set by startPull, cleared on each down and by release.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private View mHeaderView;
    private View mFooterView;
    private TextView mHeaderText;
    private TextView mFooterText;
    private ProgressBar mHeaderProgress;
    private ProgressBar mFooterProgress;
    /**
     * HEIGHT in pixels; the release threshold and the offset held while refreshing.
     */
    private int mHeight;
    /**
     * Minimum finger travel before a move counts as a pull, so taps and small jitters stay with
     * the content.
     */
    private int mTouchSlop;

    /**
     * Y of the last down; startPull measures travel from here to choose a direction.
     */
    private float mDownY;
    /**
     * Y of the previous event, taken as mStartY when a pull starts.
     */
    private float mLastY;
    /**
     * Y where the pull began; the shown distance is half the finger travel from here.
     */
    private float mStartY;
    private int mPull = PULL_NONE;
    /**
     * True from a past-threshold release until the matching complete call; while either flag is
     * set startPull refuses new pulls.
     */
    private boolean mHeaderRefreshing;
    private boolean mFooterRefreshing;
    private boolean mFooterDisabled;

    private OnHeaderRefreshListener mOnHeaderRefreshListener;
    private OnFooterRefreshListener mOnFooterRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // For example 60 dp at density 2.0 gives 120 px.
        mHeight = DensityUtils.dip2px(context, HEIGHT);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeaderView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_header_text);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_header_progress);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, mHeight);
        // Takes no room: it lies just above the top edge and is revealed by scrolling up to it.
        headerParams.topMargin = -mHeight;
        mHeaderView.setVisibility(GONE);
        // super.addView skips the reordering in the addView override; the header becomes child 0.
        super.addView(mHeaderView, -1, headerParams);

        mFooterView = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
        mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_refresh_footer_text);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_refresh_footer_progress);
        mFooterView.setVisibility(GONE);
        // When shown it follows the content and is brought into view by scrolling to a positive Y.
        super.addView(mFooterView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
    }

    /**
     * Children from the layout (or appended later) go between the header and the footer.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // With the header at 0 and the footer at 1, an append (index -1) or index 5 becomes index
        // 1, just before the footer; index 0 is kept and puts the child above the header.
        int footerIndex = indexOfChild(mFooterView);
        if (footerIndex >= 0 && (index < 0 || index > footerIndex)) {
            index = footerIndex;
        }
        super.addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is never taken, so the content gets the gesture first; once a move is taken the
        // content receives a cancel and later events go to onTouchEvent.
        float y = ev.getY();
        boolean intercept = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = y;
            mPull = PULL_NONE;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            intercept = mPull != PULL_NONE || startPull(y);
        }
        // Kept on every event so startPull can anchor mStartY at the previous position.
        mLastY = y;
        return intercept;
    }

    /**
     * Always returns true, so once a down reaches here because no child took it, the rest of the
     * gesture comes here as well.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mPull = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // When no child took the down there is no interception, so the pull can start from
                // here.
                if (mPull != PULL_NONE || startPull(y)) {
                    // A pull down with mStartY 100 and the finger at 300 gives (300 - 100) / 2 =
                    // 100 px.
                    int distance = (int) ((mPull == PULL_DOWN ? y - mStartY : mStartY - y) / 2);
                    // Moving back past the start clamps to 0 instead of revealing the other side.
                    showPull(Math.max(distance, 0));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real up can start a refresh; a cancel always springs back.
                release(ev.getAction() == MotionEvent.ACTION_UP);
                break;
        }
        mLastY = y;
        return true;
    }

    /**
     * A pull begins only when travel from mDownY exceeds the slop: downward with a header listener
     * and the content at its top, or upward with a footer listener, the footer not disabled and
     * the content at its end. Down is tested first.
     */
    private boolean startPull(float y) {
        // Prevents a second listener call while a refresh is still running.
        if (mHeaderRefreshing || mFooterRefreshing) {
            return false;
        }
        View content = getContent();
        float dy = y - mDownY;
        if (dy > mTouchSlop && mOnHeaderRefreshListener != null && isAtTop(content)) {
            mPull = PULL_DOWN;
        } else if (-dy > mTouchSlop && mOnFooterRefreshListener != null && !mFooterDisabled
                && isAtBottom(content)) {
            mPull = PULL_UP;
        } else {
            return false;
        }
        mStartY = mLastY;
        return true;
    }

    /**
     * A negative scroll moves everything down and reveals the header above the top edge; a
     * positive one reveals the footer. With mHeight 120, distance 119 shows the pull text and 120
     * shows the release text.
     */
    private void showPull(int distance) {
        if (mPull == PULL_DOWN) {
            mHeaderView.setVisibility(VISIBLE);
            mHeaderText.setText(distance >= mHeight ? R.string.pull_to_refresh_header_release
                    : R.string.pull_to_refresh_header_pull);
            scrollTo(0, -distance);
        } else {
            mFooterView.setVisibility(VISIBLE);
            mFooterText.setText(distance >= mHeight ? R.string.pull_to_refresh_footer_release
                    : R.string.pull_to_refresh_footer_pull);
            scrollTo(0, distance);
        }
    }

    private void release(boolean up) {
        // Read before clearing, so the next gesture starts with no pull.
        int pull = mPull;
        mPull = PULL_NONE;
        // Uses the scroll actually shown: with mHeight 120, an up at scroll -130 starts a refresh
        // and one at -110 springs back.
        boolean past = up && Math.abs(getScrollY()) >= mHeight;
        if (pull == PULL_DOWN) {
            if (past) {
                mHeaderRefreshing = true;
                // Snaps to exactly one header height so the whole header stays shown while
                // refreshing.
                scrollTo(0, -mHeight);
                mHeaderText.setText(R.string.pull_to_refresh_header_refreshing);
                mHeaderProgress.setVisibility(VISIBLE);
                // Runs inside the touch event after the refreshing state is set, so a listener
                // that completes at once leaves the view reset.
                mOnHeaderRefreshListener.onHeaderRefresh(this);
            } else {
                // Below the threshold this hides the header by the same path as a finished
                // refresh.
                onHeaderRefreshComplete();
            }
        } else if (pull == PULL_UP) {
            if (past) {
                mFooterRefreshing = true;
                scrollTo(0, mHeight);
                mFooterText.setText(R.string.pull_to_refresh_footer_loading);
                mFooterProgress.setVisibility(VISIBLE);
                mOnFooterRefreshListener.onFooterRefresh(this);
            } else {
                // Springs back without changing mFooterDisabled.
                resetFooter();
            }
        }
    }

    /**
     * The first AdapterView or ScrollView child, else the first child that is neither header nor
     * footer.
     */
    private View getContent() {
        View other = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AdapterView || child instanceof ScrollView) {
                return child;
            }
            if (other == null && child != mHeaderView && child != mFooterView) {
                other = child;
            }
        }
        // Null when only the header and footer are present; isAtTop and isAtBottom then both
        // report true.
        return other;
    }

    /**
     * An unlaid or empty list counts as being at its top.
     */
    private boolean isAtTop(View content) {
        if (content instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) content;
            // The first item must be visible and its row not scrolled under the top padding.
            return list.getFirstVisiblePosition() == 0
                    && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        if (content instanceof ScrollView) {
            return content.getScrollY() <= 0;
        }
        // canScrollVertically(-1) false means there is nothing more above.
        return content == null || !content.canScrollVertically(-1);
    }

    /**
     * An unlaid or empty list, or one shorter than itself, counts as being at its end.
     */
    private boolean isAtBottom(View content) {
        if (content instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) content;
            int count = list.getChildCount();
            // With height 800 and bottom padding 0, a last row ending at 800 counts as the end,
            // and one ending at 801 does not.
            return count == 0 || (list.getLastVisiblePosition() >= list.getCount() - 1
                    && list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom());
        }
        if (content instanceof ScrollView) {
            View child = ((ScrollView) content).getChildAt(0);
            // The ScrollView's child must end within the visible window, whose bottom in child
            // coordinates is scrollY plus height minus bottom padding.
            return child == null || child.getBottom()
                    <= content.getScrollY() + content.getHeight() - content.getPaddingBottom();
        }
        return content == null || !content.canScrollVertically(1);
    }

    /**
     * Can be called at any time: it only scrolls back when the header is showing (negative
     * scroll), leaving a footer offset alone.
     */
    public void onHeaderRefreshComplete() {
        mHeaderRefreshing = false;
        if (getScrollY() < 0) {
            scrollTo(0, 0);
        }
        mHeaderProgress.setVisibility(GONE);
        mHeaderText.setText(R.string.pull_to_refresh_header_pull);
        mHeaderView.setVisibility(GONE);
    }

    /**
     * Hides the footer and allows pulling up again.
     */
    public void onFooterRefreshComplete() {
        mFooterDisabled = false;
        resetFooter();
    }

    /**
     * Hides the footer and keeps it hidden (no more pages): pulling up does nothing until
     * onFooterRefreshComplete is called.
     */
    public void onFooterRefreshCompleteGone() {
        mFooterDisabled = true;
        resetFooter();
    }

    /**
     * Only a positive scroll is undone, so a shown header keeps its offset.
     */
    private void resetFooter() {
        mFooterRefreshing = false;
        if (getScrollY() > 0) {
            scrollTo(0, 0);
        }
        mFooterProgress.setVisibility(GONE);
        mFooterText.setText(R.string.pull_to_refresh_footer_pull);
        mFooterView.setVisibility(GONE);
    }

    /**
     * Called once per past-threshold pull; no further pull starts until onHeaderRefreshComplete is
     * called.
     */
    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    /**
     * No further pull starts until onFooterRefreshComplete or onFooterRefreshCompleteGone is
     * called.
     */
    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mOnHeaderRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mOnFooterRefreshListener = listener;
    }
}

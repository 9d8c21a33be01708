/*
 * Scroll changes go through the platform handling first, then the new top offset goes to the
 * single listener if one is set; setting another replaces it and null stops the reports.
 */
package app.telmevia.zhiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll position to a listener.
 */
public class ExtendScrollView extends ScrollView {

    private OnScrollListener mOnScrollListener;

    public ExtendScrollView(Context context) {
        super(context);
    }

    public ExtendScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            // t is the new vertical scroll offset in pixels, 0 at the top.
            mOnScrollListener.onScroll(t);
        }
    }
}

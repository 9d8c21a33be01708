/*
 * Builds a horizontally scrolling strip of equal-size text tabs and keeps the selected tab in
 * view. init creates one TextView per tag inside a single horizontal LinearLayout, and must run
 * once before setCurrentItem. A tap only reports its index and text to the listener; it does not
 * select the tab, so the listener is expected to call setCurrentItem. setCurrentItem marks the tab
 * selected for its colour and background selectors, then posts a scroll so the tab ends up inside
 * the visible width.
 */
package app.telmevia.zhiyu.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.util.DensityUtils;

/**
 * 搜索列表的tab,滑块效果
 */
public class TagIndicator extends HorizontalScrollView {

    /**
     * Tab width and height in dp; both are converted to pixels in init.
     */
    public static final int WIDTH = 70;
    public static final int HEIGHT = 44;

    private OnChangeTagListener mOnChangeTagListener;
    private int mSelectedTabIndex = 0;
    private Runnable mTabSelector;
    private Context mContext;

    private int mWidth;
    private int mHeight;

    private LinearLayout mTabLayout;

    public TagIndicator(Context context) {
        super(context);
        this.mContext = context;
    }

    public TagIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * A HorizontalScrollView holds only one direct child, so a second call would fail when adding
     * another layout.
     */
    public void init(String[] tags) {
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(mContext);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        ColorStateList colors = getResources().getColorStateList(R.color.tag_indicator_color);
        mWidth = DensityUtils.dip2px(mContext, WIDTH);
        mHeight = DensityUtils.dip2px(mContext, HEIGHT);

        for (int i = 0; i < tags.length; i++) {
            final int index = i;
            final String tag = tags[index];
            TextView view = new TextView(mContext);
            view.setWidth(mWidth);
            view.setHeight(mHeight);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(16);
            view.setTextColor(colors);
            view.setText(tag);
            view.setBackgroundResource(R.drawable.selector_tag_indicator_bg);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnChangeTagListener != null) {
                        mOnChangeTagListener.changeTag(index, tag);
                    }
                }
            });
            mTabLayout.addView(view);
        }
        addView(mTabLayout);
    }

    public interface OnChangeTagListener {
        void changeTag(int index, String tag);
    }

    public void setOnChangeTagListener(OnChangeTagListener listener) {
        mOnChangeTagListener = listener;
    }

    /**
     * An item outside 0..count-1 deselects every tab and scrolls nowhere.
     */
    public void setCurrentItem(int item) {
        int tabCount = mTabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View child = mTabLayout.getChildAt(i);
            boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    private void animateToTab(final int position) {
        final View tabView = mTabLayout.getChildAt(position);
        // Posted so the tab's position and the strip width are read when the runnable runs rather
        // than at call time.
        mTabSelector = new Runnable() {
            public void run() {
                int scrollPos = getScrollX();
                // With mWidth 140px, a tab at left 700 and a 720px-wide strip: leftPadding 630,
                // rightPadding 280, visible room 440.
                int leftPadding = tabView.getLeft() - mWidth / 2;
                int rightPadding = tabView.getWidth() + mWidth;
                int wid = getWidth();
                // From scroll 0 the distance 630 exceeds 440, so it scrolls to 190, putting the
                // tab at 510..650 with half a tab of space to its right; if the tab is left of the
                // view, it scrolls back to leave half a tab before it.
                if (Math.abs(scrollPos - leftPadding) > wid - rightPadding) {
                    smoothScrollTo(leftPadding - (wid - rightPadding), 0);
                } else if (scrollPos > leftPadding) {
                    smoothScrollTo(leftPadding, 0);
                }
                mTabSelector = null;
                mSelectedTabIndex = position;
            }
        };
        post(mTabSelector);
    }

    /**
     * Recomputes the same pixel height used for each tab, so it works even before init.
     */
    public int getTextViewHeight() {
        return DensityUtils.dip2px(mContext, HEIGHT);
    }
}

/*
 * Wraps a list of content pages in a pager that can also hold empty placeholder pages before
 * and/or after them, so that swiping onto a placeholder reports a transition instead of showing
 * content. setViews must run first: it fixes the mode and page count, builds the adapter and
 * starts on the first content page. getFirstPosition, getContentPosition and getLastPosition turn
 * the mode into adapter positions. The inner adapter, the page listener and setViews all rely on
 * those three methods, on the shared mode and pageCount fields, and on the extraViews list that
 * the adapter fills.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

public class ExpandableTransitionPager extends ViewPager {

    /**
     * Called when the page at a placeholder position becomes selected, after setViews has
     * installed the page listener.
     */
    public interface TransitionListener {
        void onFirstPage();
        void onLastPage();
    }

    /**
     * When one is set, its answer replaces the pager's own decision on whether to intercept a
     * touch.
     */
    public interface TouchInterceptor {
        boolean interceptTouch(MotionEvent event);
    }

    /**
     * Copy of the mode given to setViews. 1 = leading placeholder only, 2 = trailing placeholder only, 3 = both.
     * Any other value makes the first, content and last positions all -1.
     */
    int mode;
    /**
     * Applied in both constructors and kept until setViews copies the layout params of one of the
     * pages.
     */
    final android.widget.FrameLayout.LayoutParams defaultParams = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
    ExpandableTransitionAdapter adapter;
    TransitionListener transitionListener;
    TouchInterceptor touchInterceptor;

    /**
     * Filled by the adapter's constructor. Index 0 is the page shown at getContentPosition().
     */
    ArrayList<View> extraViews;
    String[] pageTitles;
    /**
     * Stays at this default until setViews runs, and also when the mode is outside 1..3.
     */
    int pageCount = 2;
    /**
     * Empty views created per instance that occupy the leading and trailing placeholder positions.
     */
    final View firstView;
    final View lastView;

    public ExpandableTransitionPager(Context context) {
        super(context);
        firstView = new View(context);
        lastView = new View(context);
        setLayoutParams(defaultParams);
    }

    public ExpandableTransitionPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        firstView = new View(context);
        lastView = new View(context);
        setLayoutParams(defaultParams);
    }

    public void setViewsWithTitles(View[] extraPages, int mode, int firstIndex, String[] pageTitles,
                                   TransitionListener transitionListener) {
        this.pageTitles = pageTitles;
        setViews(extraPages, mode, firstIndex, transitionListener);
    }

    public void setViews(View[] extraPages, int mode, int firstIndex,
                         TransitionListener transitionListener) {

        this.transitionListener = transitionListener;
        this.mode = mode;

        // pageCount has to be set before setAdapter, because the adapter's getCount reads it. With
        // 3 pages, mode 1 or 2 gives 4 positions and mode 3 gives 5 (0 placeholder, 1 to 3
        // content, 4 placeholder).
        switch (mode) {
            case 1:
                pageCount = extraPages.length + 1;
                break;
            case 2:
                pageCount = extraPages.length + 1;
                break;
            case 3:
                pageCount = extraPages.length + 2;
                break;
        }

        adapter = new ExpandableTransitionAdapter(extraPages);
        // Each new set of views starts without an interceptor, so the pager handles touches
        // itself.
        touchInterceptor = null;
        setAdapter(adapter);

        // firstIndex is used only to choose whose layout params the pager takes over. The page
        // shown first is still the first content page.
        if (extraPages[firstIndex].getLayoutParams() != null) {
            setLayoutParams(extraPages[firstIndex].getLayoutParams());
        }

        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // In mode 1 getLastPosition() is -1 and in mode 2 getFirstPosition() is -1, so
                // only a placeholder that exists can trigger its callback.
                if (position == getFirstPosition()) {
                    ExpandableTransitionPager.this.transitionListener.onFirstPage();
                } else if (position == getLastPosition()) {
                    ExpandableTransitionPager.this.transitionListener.onLastPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });

        // Opens on the first content page rather than a placeholder, so no transition callback
        // fires at setup.
        setCurrentItem(getContentPosition());

    }

    /**
     * Returns 0 when a leading placeholder exists (modes 1 and 3), otherwise -1, a value no page
     * position ever equals.
     */
    public int getFirstPosition() {
        int firstPosition = -1;

        switch (mode) {
            case 1:
            case 3:
                firstPosition = 0;
                break;
        }

        return firstPosition;
    }

    /**
     * Content starts after the leading placeholder: 1 in modes 1 and 3, 0 in mode 2, and -1 for
     * any other mode.
     */
    public int getContentPosition() {

        int firstContentPosition = -1;

        switch (mode) {
            case 1:
            case 3:
                firstContentPosition = 1;
                break;
            case 2:
                firstContentPosition = 0;
                break;
        }

        return firstContentPosition;
    }

    /**
     * The trailing placeholder is always the final position, pageCount - 1. With 3 pages in mode 3
     * it is 4, and in mode 2 it is 3.
     */
    public int getLastPosition() {
        int lastPosition = pageCount - 1;

        switch (mode) {
            case 2:
            case 3:
                break;
            default:
                lastPosition = -1;
                break;
        }

        return lastPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchInterceptor != null ? touchInterceptor.interceptTouch(event) : super.onInterceptTouchEvent(event);
    }

    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    public class ExpandableTransitionAdapter extends android.support.v4.view.PagerAdapter {

        public ExpandableTransitionAdapter(View[] extraPages) {
            extraViews = new ArrayList<View>();
            Collections.addAll(extraViews, extraPages);
        }

        /**
         * The Integer position returned here is the key that isViewFromObject and destroyItem
         * later map back to a view. Each view is added only when it has no parent, so a view that
         * is still attached is not added twice. Any exception while adding is caught and ignored,
         * and the key is still returned.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            if (position == getFirstPosition()) {
                try {
                    ViewGroup parent1 = (ViewGroup) firstView.getParent();
                    if (parent1 == null) {
                        ((ViewPager) container).addView(firstView, 0);
                    }
                } catch (Exception e) {
                }

            } else if (position == getLastPosition()) {
                try {
                    ViewGroup parent2 = (ViewGroup) lastView.getParent();
                    if (parent2 == null) {
                        ((ViewPager) container).addView(lastView, 0);
                    }
                } catch (Exception e) {
                }
            } else if (position >= getContentPosition()) {
                // Converts a pager position into a list index. In mode 3, position 2 gives 2 - 1 =
                // 1, the second content page.
                int localPosition = position - getContentPosition();
                try {
                    if (extraViews.get(localPosition).getParent() == null) {
                        ((ViewPager) container).addView(extraViews.get(localPosition), 0);
                    }
                } catch (Exception e) {

                }
            }
            return position;
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * Checks the placeholders first, so their positions never reach the list lookup. A content
         * view is removed only when it matches the key for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            if (position == getFirstPosition()) {
                ((ViewPager) container).removeView(firstView);
            } else if (position == getLastPosition()) {
                ((ViewPager) container).removeView(lastView);
            } else if (position >= getContentPosition()) {
                int localPosition = position - getContentPosition();
                View localView = extraViews.get(localPosition);
                if (isViewFromObject(localView, object)) {
                    ((ViewPager) container).removeView(localView);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // object is always the Integer key from instantiateItem. It is matched to the one view
            // that belongs at that position. Keys below the content start match nothing.
            boolean result = true;
            int localPosition = (Integer) object;

            if (localPosition == getFirstPosition()) {
                if (view != firstView) result = false;
            } else if (localPosition == getLastPosition()) {
                if (view != lastView) result = false;
            } else if (localPosition >= getContentPosition()) {
                localPosition = localPosition - getContentPosition();
                if (view != extraViews.get(localPosition)) result = false;
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles line up with the content pages only. In mode 3, position 1 gives
            // pageTitles[0], while position 0, the leading placeholder, gives -1 and falls back to
            // the default PagerAdapter title.
            int localPosition = position - getContentPosition();
            if (pageTitles == null || localPosition < 0 || localPosition >= pageTitles.length) {
                return super.getPageTitle(position);
            } else {
                return pageTitles[localPosition];
            }

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * The adapter keeps no state of its own across saves, so restoreState has nothing to read
         * back.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}

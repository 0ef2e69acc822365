/*
 * A ViewPager that shows one content view between empty placeholder pages and reports when the
 * user swipes onto a placeholder. mode picks the layout: 1 gives [empty, content], 2 gives
 * [content, empty], and 3 gives [empty, content, empty]. setup must run before use; it fixes the
 * mode and page count, installs the adapter and listener, and opens on the content page. Pages are
 * identified by their Integer index, and the index methods map each index to its view.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwapPager extends ViewPager {
	
	final View firstView;
	final View lastView;
	final FrameLayout.LayoutParams defaultParams = new FrameLayout.LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT);
	
	// 1: swipe to close, 2: swipe to the last page, 3: both
	int mode;
	/**
	 * setup sets this to 2 or 3; for any other mode it keeps its previous value.
	 */
	int pageCount = 2;

	public static interface PageListener {
		public void onFirstPageSelected();
		public void onLastPageSelected();
	}
	
	public static interface TouchInterceptor {
		public boolean intercept(MotionEvent event);
	}
	
	/**
	 * Example for mode 3: first is 0, center is 1 and last is 2. An index of -1 means the mode has
	 * no such page.
	 */
	public int centerIndex() {
		 switch (mode) {
		 	case 1:
		 		return 1;
		 	case 2:
		 		return 0;
		 	case 3:
		 		return 1;
		 	default:
		 		return -1;
		 }
	}
	
	public int firstIndex() {
		switch (mode) {
		case 1:
			return 0;
		case 2:
			return -1;
		case 3:
			return 0;
		default:
			return -1;
		}
	}
	
	public int lastIndex() {
		switch (mode) {
		case 1:
			return -1;
		case 2:
			return pageCount - 1;
		case 3:
			return pageCount - 1;
		default:
			return -1;
		}
	}
	
	View centerView;
	PageListener pageListener;
	TouchInterceptor touchInterceptor;
	SwapPagerAdapter pagerAdapter;
	
	public SwapPager(Context context) {
		super(context);
		this.firstView = new View(context);
		this.lastView = new View(context);
		this.setLayoutParams(defaultParams);
	}
	
	public void setup(View view, int mode, PageListener pageListener) {
		this.pageListener = pageListener;
		this.mode = mode;
		this.touchInterceptor = null;
		// mode and pageCount are set before the adapter is created, because getCount and the index
		// methods read them.
		switch (mode) {
		case 1:
			pageCount = 2;
			break;
		case 2:
			pageCount = 2;
			break;
		case 3:
			pageCount = 3;
			break;
		}
		pagerAdapter = new SwapPagerAdapter(view);
		setAdapter(pagerAdapter);
		// Takes over the content view's layout params when it has any, replacing the default
		// WRAP_CONTENT params.
		if (view.getLayoutParams() != null) {
			this.setLayoutParams(view.getLayoutParams());
		}
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				// In mode 1 lastIndex is -1 and in mode 2 firstIndex is -1, so only one callback
				// can fire in those modes.
				if (pageIndex == firstIndex())
					SwapPager.this.pageListener.onFirstPageSelected();
				else
					if (pageIndex == lastIndex())
						SwapPager.this.pageListener.onLastPageSelected();
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Starting on the content page means each callback needs an explicit swipe.
		this.setCurrentItem(this.centerIndex());
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A non-null touchInterceptor decides alone, and the pager's own handling is skipped.
		if (this.touchInterceptor != null)
			return this.touchInterceptor.intercept(ev);
		else
			return super.onInterceptTouchEvent(ev);
	}
	
	
	public class SwapPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object pageObject) {
			// The page object is the Integer that instantiateItem returned.
			int index = (Integer) pageObject;
			if (index == firstIndex())
				return view == SwapPager.this.firstView;
			else
				if (index == centerIndex())
					return view == SwapPager.this.centerView;
			else
				if (index == lastIndex())
					return view == SwapPager.this.lastView;
			else
				return false;
		}
		
		public SwapPagerAdapter(View centerView) {
			SwapPager.this.centerView = centerView;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
						
			if (position == SwapPager.this.firstIndex()) {
				try {
					// Adds the view only when it has no parent, so a page that is instantiated
					// again is not added twice; any exception while adding is ignored.
					if (SwapPager.this.firstView.getParent() == null)
						((ViewPager) collection).addView(SwapPager.this.firstView, 0);
				} catch (Exception e) {}
			}
			else
				if (position == SwapPager.this.centerIndex()) {
					try {
						if (SwapPager.this.centerView.getParent() == null)
							((ViewPager) collection).addView(SwapPager.this.centerView, 0);
					} catch (Exception e) {}
				}
			else
				if (position == SwapPager.this.lastIndex()) {
					try {
						if (SwapPager.this.lastView.getParent() == null)
							((ViewPager) collection).addView(SwapPager.this.lastView, 0);
					} catch (Exception e) {}
				}
			return position;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void destroyItem(View view, int index, Object pageObject) {
			if (index == SwapPager.this.firstIndex())
				((ViewPager) view).removeView(SwapPager.this.firstView);
			else if (index == SwapPager.this.centerIndex())
				((ViewPager) view).removeView(SwapPager.this.centerView);
			else if (index == SwapPager.this.lastIndex())
				((ViewPager) view).removeView(SwapPager.this.lastView);
		}


		@Override
		public void startUpdate(View v) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View v) {
		}
    }
	
	
	public void setTransitionListener(PageListener pageListener) {
		// The page-change listener reads this field on every selection, so the new listener takes
		// effect at once.
		this.pageListener = pageListener;
	}
	
}

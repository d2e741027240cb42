package com.ironsource.mobilcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

final class PagedScrollView extends HorizontalScrollView implements View.OnTouchListener
{

	private float touchStartX;
	private boolean		awaitingTouchStart;
	private OnPageChangedListener pageListener;
	private int currentPage;
	private int pageWidth;

	public PagedScrollView(Context context, AttributeSet attributeSet, int pageWidth) {
		// The attribute set is dropped, so XML attributes are not applied.
		super(context, null);

		// -1 marks that no touch start has been recorded yet.
		this.touchStartX = -1;
        this.pageWidth = pageWidth;

        setOnTouchListener(this);
	}

	public boolean onTouch(View touchSource, MotionEvent ev) {
		boolean handled = false;

		final int touchX = (int)ev.getRawX();

		// Once set, touchStartX never returns to -1, so later gestures rely on the flag that
		// ACTION_UP and ACTION_CANCEL reset.
		if (touchStartX == -1) {
			awaitingTouchStart = true;
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:

				if (awaitingTouchStart) {
					// The start is taken from the first MOVE, not from DOWN; a tap with no
					// movement takes its release point as the start.
					touchStartX = touchX;
					awaitingTouchStart = false;
				}

				break;

			case MotionEvent.ACTION_CANCEL:

				awaitingTouchStart = true;
				break;

			case MotionEvent.ACTION_UP:

				if (awaitingTouchStart) {
					touchStartX = touchX;
				}
				awaitingTouchStart = true;
				// The UP event is consumed, so the default fling does not run and snapping decides
				// the final position.
				handled = true;

				// a swipe must cover a tenth of the page width to change the page
				final int distanceThreshold =  pageWidth / 10;

					// Swiping left by more than the threshold advances the page, capped at the
					// last page. With pageWidth 500 the threshold is 50 px.
					if ((touchStartX - touchX) > distanceThreshold ) {
						if (currentPage < (getPageCount() - 1)) {
							currentPage++;

							if (null != pageListener) {
								pageListener.onPageChanged(currentPage);
							}
						}

					} else if ((touchX - touchStartX) > distanceThreshold ) {
						if (currentPage > 0) {
							currentPage--;

							if (null != pageListener) {
								pageListener.onPageChanged(currentPage);
							}
						}
					}

				snapToPage();
		}
		return handled;
	}

	private int getPageCount() {
		View pageParent = getChildAt(0);
		// Requires the single child to be a LinearLayout that holds one view per page.
		return ((LinearLayout) pageParent).getChildCount();
	}

	private void snapToPage() {
		final int pageCount = getPageCount();

		if (0 == pageCount) {
			return;
		}

		// Clamps the page in case the child count shrank since the last swipe.
		currentPage = Math.max(0,Math.min(pageCount - 1,currentPage));

		View pageParent = getChildAt(0);

		View page = ((LinearLayout)pageParent).getChildAt(currentPage);

		final int leftEdge = page.getLeft();
		final int width = page.getRight() - leftEdge;

		// center the page within the visible area
		final int scrollOffset = leftEdge - ((getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2);

		super.smoothScrollTo(scrollOffset,0);
	}

	public void resetPosition(int page)
	{
		// The argument is ignored; this always goes back to the first page.
		currentPage = 0;
		snapToPage();
	}

	public interface OnPageChangedListener
	{
		public void onPageChanged(int page);
	}

	public void setPageListener(OnPageChangedListener pageListener)
	{
		this.pageListener = pageListener;
	}
}

// Stand-in for the OpenGL page-curl view: a plain View that shows the current page (or, in two-page
// mode, the back of the previous page beside the front of the current one) from its PageProvider and
// turns pages on a horizontal swipe, without the curl animation.
package com.norridex.ppm.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);

		boolean isPagesLoading();
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	// Pages near the current index keep their objects, so a texture that a loader sets late still
	// lands on the page that is shown for that index.
	private final Map<Integer, CurlPage> pages = new HashMap<Integer, CurlPage>();
	private final RectF margins = new RectF();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private GestureDetector gestureDetector;
	private int currentIndex;
	private int viewMode = SHOW_ONE_PAGE;
	private int pageWidth;
	private int pageHeight;
	private int requestedWidth;
	private int requestedHeight;
	private float downX;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		pages.clear();
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		sizeChangedObserver = observer;
	}

	/** Taps and other gestures go to this listener; horizontal swipes also turn the page. */
	public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		gestureDetector = new GestureDetector(getContext(), listener);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		updatePages();
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePages();
	}

	/** Margins are fractions of the view's width (left, right) and height (top, bottom). */
	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		updatePages();
	}

	public void setPageSizes(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	/** Nothing renders in the background, so there is nothing to pause. */
	public void onPause() {
	}

	public void onResume() {
		updatePages();
	}

	/** May be called from any thread once new textures are set. */
	public void requestRender() {
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		updatePages();
	}

	/** In two-page mode the last position shows the back of the last page alone. */
	private int getLastIndex() {
		int count = pageProvider.getPageCount();
		return viewMode == SHOW_TWO_PAGES ? count : count - 1;
	}

	/** Asks the provider for the shown pages that it has not filled yet, or for all at a new size. */
	private void updatePages() {
		int width = (int) (getWidth() * (1 - margins.left - margins.right)) / (viewMode == SHOW_TWO_PAGES ? 2 : 1);
		int height = (int) (getHeight() * (1 - margins.top - margins.bottom));
		if (pageProvider == null || width <= 0 || height <= 0) {
			return;
		}
		boolean resized = width != requestedWidth || height != requestedHeight;
		requestedWidth = width;
		requestedHeight = height;
		int first = viewMode == SHOW_TWO_PAGES ? currentIndex - 1 : currentIndex;
		for (Iterator<Integer> it = pages.keySet().iterator(); it.hasNext();) {
			int index = it.next();
			if (resized ? index < first || index > currentIndex : Math.abs(index - currentIndex) > 2) {
				it.remove();
			}
		}
		int count = pageProvider.getPageCount();
		for (int index = Math.max(first, 0); index <= currentIndex && index < count; index++) {
			CurlPage page = pages.get(index);
			if (page == null || resized) {
				if (page == null) {
					page = new CurlPage();
					pages.put(index, page);
				}
				pageProvider.updatePage(page, width, height, index);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = margins.left * getWidth();
		float top = margins.top * getHeight();
		if (viewMode == SHOW_TWO_PAGES) {
			drawPage(canvas, currentIndex - 1, CurlPage.SIDE_BACK, left, top, 1f);
			drawPage(canvas, currentIndex, CurlPage.SIDE_FRONT, left + requestedWidth, top, 0f);
		} else {
			drawPage(canvas, currentIndex, CurlPage.SIDE_FRONT, left, top, 0.5f);
		}
	}

	/** Fits the texture into the page box; align 0, 0.5 or 1 puts it left, centred or right. */
	private void drawPage(Canvas canvas, int index, int side, float left, float top, float align) {
		CurlPage page = pages.get(index);
		Bitmap bitmap = page == null ? null : page.getTexture(side);
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		float scale = Math.min((float) requestedWidth / bitmap.getWidth(), (float) requestedHeight / bitmap.getHeight());
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		RectF box = new RectF(0, 0, width, height);
		box.offset(left + (requestedWidth - width) * align, top + (requestedHeight - height) / 2);
		canvas.save();
		if (side == CurlPage.SIDE_BACK) {
			// Back textures come mirrored, as the back of a turned sheet is seen.
			canvas.scale(-1, 1, box.centerX(), box.centerY());
		}
		canvas.drawBitmap(bitmap, null, box, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && pageProvider != null) {
			float dx = event.getX() - downX;
			// The page turns only when the swipe ends more than a fifth of the view's width from
			// where it began. Nothing moves while the finger drags, whereas a page curl view curls
			// the page under the finger.
			if (Math.abs(dx) > getWidth() / 5f) {
				// Right to left shows the next page, left to right the previous one.
				int index = currentIndex + (dx < 0 ? 1 : -1);
				if (index >= 0 && index <= getLastIndex()) {
					setCurrentIndex(index);
				}
			}
		}
		return true;
	}
}

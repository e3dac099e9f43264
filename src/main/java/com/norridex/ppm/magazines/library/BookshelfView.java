/*
 * A grid view that paints a shelf bitmap behind its cells. The bitmap is stretched to the view's
 * width and repeated down the view, starting just above the first visible child so the shelves
 * scroll with the items. The cell sizes it reports come from the bitmap's height, which is how the
 * library's adapter sizes its covers. A configuration change sets a flag, and the bitmap is scaled
 * again on the next draw.
 */
package com.norridex.ppm.magazines.library;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.GridView;

import com.norridex.ppm.R;

import org.jetbrains.annotations.NotNull;

public class BookshelfView extends GridView {
	private Bitmap background;
	private Bitmap drawBackground;
	private int delta;
	private Integer mItemWidth;
	private Integer mItemHeight;

	private boolean newConfiguration;

	/**
	 * This constructor skips load, so background stays null and getItemHeight returns 0.
	 */
	public BookshelfView(Context context) {
		super(context);
	}

	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context, attrs, 0);
	}

	public BookshelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context, attrs, defStyle);
	}

	private void load(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ShelvesView, defStyle, 0);
		Resources r = getResources();
		// 35dp turned into pixels, which gives 70 at a density of 2.0; the tiles are moved up by
		// this amount above the first child.
		this.delta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());

		// It gives 0 when the attribute is unset.
		int id = array.getResourceId(R.styleable.ShelvesView_shelfBackground, 0);
		this.background = BitmapFactory.decodeResource(r, id);

		array.recycle();
	}

	public int getItemWidth(float ratio) {
		if (mItemWidth == null) {
			// Cached on the first call, so a different ratio passed later has no effect; a height
			// of 150 with ratio 0.6956522 gives 104.
			mItemWidth = (int) (getItemHeight() * ratio);
		}
		return mItemWidth;
	}

	public int getItemHeight() {
		int result;
		if (this.background == null) {
			result = 0;
		} else {
			if (this.mItemHeight == null) {
				// Two thirds of the shelf bitmap's height in integer math, so a height of 300
				// gives 200.
				this.mItemHeight = this.background.getHeight() * 2 / 3;
			}
			result = mItemHeight;
		}
		return result;
	}

	@Override
	protected void dispatchDraw(@NotNull Canvas canvas) {
		if (canvas == null) {
			throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/norridex/ppm/magazines/library/BookshelfView.dispatchDraw must not be null");
		}
		// The stretch is done at draw time because getWidth has its real value only after layout.
		if (drawBackground == null || this.newConfiguration) {
			initBackground();
		}
		int firstTop = 0;
		if (getChildCount() > 0) {
			// Following the first child's top makes the tiles move up as the grid scrolls.
			firstTop = getChildAt(0).getTop() - this.delta;
		}
		int height = getHeight();
		int backgroundHeight = this.drawBackground.getHeight();
		// tile the shelf background vertically, aligned to the first child
		for (int i = firstTop; i < height; i += backgroundHeight) {
			// With a firstTop of -70, a tile height of 300 and a view height of 800, tiles are
			// drawn at -70, 230 and 530.
			canvas.drawBitmap(this.drawBackground, 0, i, null);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a flag is set here; the new width is picked up by initBackground on the next
		// dispatchDraw.
		this.newConfiguration = true;
	}

	private void initBackground() {
		this.drawBackground = strechToFillWidth(this.background, getWidth());
		this.newConfiguration = false;
	}

	public static Bitmap strechToFillWidth(Bitmap b, int width) {
		// Only the width changes; the height stays as it is, and filtering is off.
		return Bitmap.createScaledBitmap(b, width, b.getHeight(), false);
	}
}

/*
 * Grid view that paints a repeating row background under its children and keeps its own copy of
 * the column count. Before the children draw, dispatchDraw tiles the row bitmap from the top of
 * the first visible child downward, one child height per step, so the stripes move with the items.
 * With no children it starts at 0 and steps by the cover height plus its top and bottom margins.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.norridex.ppm.R;
import com.norridex.ppm.util.BitmapUtils;

/**
 * Custom GridView to show background for this view.
 */
public class BooksGridView extends GridView {
	
	/**
	 * Seeded from the bo_books_column integer resource and updated by setNumColumns, so
	 * getNumColumns returns it.
	 */
	private int numColumns;
	
	public BooksGridView(Context context) {
		super(context);
		initialize();
	}

	public BooksGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BooksGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		numColumns = getContext().getResources().getInteger(R.integer.bo_books_column);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		View firstItem = getChildCount() > 0 ? getChildAt(0) : null;
		int top = firstItem == null ? 0 : firstItem.getTop();
		int span = firstItem == null ? getBookCoverHeight() : firstItem.getMeasuredHeight();
		// Example: first child top -20, span 150, view height 400 draws stripes at -20, 130 and
		// 280; the last runs past the bottom edge.
		for(int i = top; i < getMeasuredHeight(); i += span) {
			canvas.drawBitmap(BitmapUtils.getRowBitmap(getContext()), null, new Rect(0, i, getMeasuredWidth(), i + span), null);
		}
		super.dispatchDraw(canvas);
	}
	
	private int getBookCoverHeight() {
		float height = getContext().getResources().getDimension(R.dimen.book_cover_height);
		height += getContext().getResources().getDimension(R.dimen.book_cover_margin_top);
		height += getContext().getResources().getDimension(R.dimen.book_cover_margin_bottom);
		return (int)height;
	}
	
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}

	@Override
	public int getNumColumns() {
		return numColumns;
	}
}

/*
 * Arranges the visible children in a grid of equal cells. onMeasure forces each child to exactly
 * mCellWidth by mCellHeight and works out how many columns fit the given width. onLayout then
 * places the children row by row, in child order, using a column count computed the same way. GONE
 * children take no cell and do not move the grid on. Both cell sizes start at zero, so children
 * get no space until the setters have been called; each setter requests a new layout.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 分类按钮容器: lays its children out left to right in cells of mCellWidth x mCellHeight,
 * starting a new row when the next cell does not fit the width.
 */
public class ButtonLayout extends ViewGroup {
	private int mCellWidth;
	private int mCellHeight;

	public ButtonLayout(Context context) {
		super(context);
	}

	public ButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmCellWidth(int w) {
		mCellWidth = w;
		requestLayout();
	}

	public void setmCellHeight(int h) {
		mCellHeight = h;
		requestLayout();
	}

	// 每行可放的格数, 至少一格
	private int getColumns(int width, int count) {
		// When there is no usable width or no cell width, all visible children go on one row.
		// Otherwise the count is as many whole cells as fit, but never fewer than one, so
		// onMeasure and onLayout never divide by zero. Example: width 500 with padding 10 on each
		// side and cells of 120 gives 480 / 120 = 4 columns.
		int space = width - getPaddingLeft() - getPaddingRight();
		if (mCellWidth <= 0 || space <= 0) {
			return Math.max(count, 1);
		}
		return Math.max(space / mCellWidth, 1);
	}

	private int visibleCount() {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != View.GONE) {
				n++;
			}
		}
		return n;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = visibleCount();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An unspecified width is treated as no width, so getColumns puts every child on one row
		// and the view asks for exactly that row's width.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = 0;
		}
		int columns = getColumns(width, count);
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(cellWidthSpec, cellHeightSpec);
			}
		}
		// This is ceiling division: 5 children in 4 columns give (5 + 3) / 4 = 2 rows. The wanted
		// width counts only the columns in use, so 2 children with room for 4 columns ask for 2
		// cells.
		int rows = (count + columns - 1) / columns;
		int wantWidth = Math.min(count, columns) * mCellWidth + getPaddingLeft() + getPaddingRight();
		int wantHeight = rows * mCellHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(wantWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(wantHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Columns are recomputed from the final width. index counts only visible children, so a
		// GONE child leaves no gap in the grid.
		int columns = getColumns(r - l, visibleCount());
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int left = getPaddingLeft() + (index % columns) * mCellWidth;
			int top = getPaddingTop() + (index / columns) * mCellHeight;
			child.layout(left, top, left + mCellWidth, top + mCellHeight);
			index++;
		}
	}
}

/*
 * Draws a month calendar on the canvas and turns taps into selected dates. showMonth, kept at
 * midnight on the 1st of the shown month, is the state every part reads. dayAt maps a grid index
 * 0-41 to a date from it, onDraw paints the header row and 42 day cells, and indexAt maps a touch
 * back to an index. rollMonth moves showMonth and clears the selection. markDays and selectedDay
 * decide which cells get a dot and a fill.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Month grid drawn on the canvas: one row of weekday names, then six weeks starting on Sunday.
 * Days of the shown month that have diary pages (theseDaysData) get a dot under the number, and
 * a tap on a day of the shown month is reported through OnItemClickListener.
 * The shown month is static, so the list screen can read its year with getCurrentYear(); a new
 * view starts on the current month.
 */
public class CalendarView extends View {
	private static final int COLS = 7;
	private static final int ROWS = 7;						/* 星期一行 + 六週 */
	private static final int MARK_COLOR = Color.rgb(255, 140, 0);
	private static final int SELECT_COLOR = Color.rgb(170, 210, 255);

	/** 顯示中的月份, 為該月1日 */
	private static Calendar showMonth = Calendar.getInstance();

	private HashSet<String> markDays = new HashSet<String>();	/* 有日記的日期 yyyy-MM-dd */
	private Date selectedDay;
	/**
	 * Holds the cell under the last ACTION_DOWN, or -1 when the press did not start on a day of
	 * the shown month. A tap counts only when ACTION_UP lands on the same index.
	 */
	private int downIndex = -1;
	private OnItemClickListener onItemClickListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Gives the same yyyy-MM-dd strings that markDays holds. Today, the selection and the marks
	 * are therefore compared as strings, and the time of day is ignored.
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * getShortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7), and index 0 is unused.
	 * That is why onDraw adds Calendar.SUNDAY to the column.
	 */
	private String[] weekNames = new DateFormatSymbols().getShortWeekdays();

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Zeroing the time fields keeps dayAt's clones at midnight, so formatting and month
		// comparisons are not shifted by the hour the view was made.
		showMonth = Calendar.getInstance();
		showMonth.set(Calendar.DAY_OF_MONTH, 1);
		showMonth.set(Calendar.HOUR_OF_DAY, 0);
		showMonth.set(Calendar.MINUTE, 0);
		showMonth.set(Calendar.SECOND, 0);
		showMonth.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * 顯示中月份的年
	 */
	public static String getCurrentYear() {
		return String.valueOf(showMonth.get(Calendar.YEAR));
	}

	/**
	 * 上一個月, 回傳月份 1-12 (一月往前為前一年十二月)
	 */
	public String clickLeftMonth() {
		return rollMonth(-1);
	}

	/**
	 * 下一個月, 回傳月份 1-12 (十二月往後為下一年一月)
	 */
	public String clickRightMonth() {
		return rollMonth(1);
	}

	private String rollMonth(int amount) {
		showMonth.add(Calendar.MONTH, amount);
		selectedDay = null;
		invalidate();
		// Calendar.MONTH counts from 0, so the + 1 gives the 1-12 value callers display.
		return String.valueOf(showMonth.get(Calendar.MONTH) + 1);
	}

	/**
	 * 標記有日記的日期, 每項為 yyyy-MM-dd
	 */
	public void theseDaysData(List<String> dates) {
		// Replaces the marks rather than adding to them; null clears them all.
		markDays.clear();
		if (dates != null) {
			markDays.addAll(dates);
		}
		invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 每格寬高比 4:3
		int height = resolveSize(width * 3 / 4, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/** 格子 index (0-41) 的日期 */
	private Calendar dayAt(int index) {
		Calendar c = (Calendar) showMonth.clone();
		// Steps back from the 1st to the Sunday that starts its week, then forward index days.
		// Example: if the 1st is a Wednesday (DAY_OF_WEEK 4), index 0 is three days earlier and
		// index 3 is the 1st.
		c.add(Calendar.DAY_OF_MONTH, index - (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		return c;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / (float) COLS;
		float cellH = getHeight() / (float) ROWS;
		String today = sf.format(new Date());
		String selected = selectedDay == null ? null : sf.format(selectedDay);
		int month = showMonth.get(Calendar.MONTH);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(cellH * 0.4f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		for (int i = 0; i < COLS; i++) {
			// Row 0 holds the weekday names. Day cells start at row 1, which is why top adds 1
			// below.
			canvas.drawText(weekNames[Calendar.SUNDAY + i], cellW * (i + 0.5f), cellH * 0.65f, paint);
		}
		for (int i = 0; i < COLS * (ROWS - 1); i++) {
			Calendar c = dayAt(i);
			String day = sf.format(c.getTime());
			// Days from the neighbouring months are drawn grey and are never filled as selected or
			// marked with a dot.
			boolean inMonth = c.get(Calendar.MONTH) == month;
			float left = cellW * (i % COLS);
			float top = cellH * (i / COLS + 1);
			// The selection fill is drawn before the number so that the text stays on top of it.
			if (inMonth && day.equals(selected)) {
				paint.setColor(SELECT_COLOR);
				canvas.drawRect(left, top, left + cellW, top + cellH, paint);
			}
			if (!inMonth) {
				paint.setColor(Color.LTGRAY);
			} else if (day.equals(today)) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.BLACK);
			}
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), left + cellW / 2, top + cellH * 0.55f, paint);
			if (inMonth && markDays.contains(day)) {
				paint.setColor(MARK_COLOR);
				canvas.drawCircle(left + cellW / 2, top + cellH * 0.8f, Math.min(cellW, cellH) * 0.09f, paint);
			}
		}
	}

	/** 觸碰點的格子 index, 不在本月的日期回傳 -1 */
	private int indexAt(float x, float y) {
		// Reverses onDraw's layout; the header row becomes -1 after the subtraction and is
		// rejected. Example: in a 700 by 525 view, a touch at (250, 160) gives col 2 and row 2 - 1
		// = 1, which is index 9.
		int col = (int) (x * COLS / getWidth());
		int row = (int) (y * ROWS / getHeight()) - 1;
		if (col < 0 || col >= COLS || row < 0 || row >= ROWS - 1) {
			return -1;
		}
		int index = row * COLS + col;
		if (dayAt(index).get(Calendar.MONTH) != showMonth.get(Calendar.MONTH)) {
			return -1;
		}
		return index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downIndex = indexAt(event.getX(), event.getY());
				// Returning false for a press outside the month's days lets the event pass on. The
				// view then gets no ACTION_UP for that press.
				return downIndex >= 0;
			case MotionEvent.ACTION_UP:
				if (downIndex >= 0 && downIndex == indexAt(event.getX(), event.getY())) {
					// The selection stays until rollMonth clears it. Note that onDraw highlights
					// it only while its day is in the shown month.
					selectedDay = dayAt(downIndex).getTime();
					invalidate();
					if (onItemClickListener != null) {
						onItemClickListener.OnItemClick(selectedDay);
					}
				}
				downIndex = -1;
				return true;
			case MotionEvent.ACTION_CANCEL:
				downIndex = -1;
				return true;
		}
		return super.onTouchEvent(event);
	}

	// 點擊日期的監聽介面
	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}
}

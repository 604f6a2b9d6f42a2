package com.norvoria.MyFishing.operation;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * 一笔手绘: the path of one stroke and the paint it was drawn with, kept by DrawView for undo and
 * redo.
 */
public class ActionData {

	/**
	 * path and paint are held by reference, so later changes to them show in this record.
	 */
	private Path path;
	private Paint paint;

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}
}

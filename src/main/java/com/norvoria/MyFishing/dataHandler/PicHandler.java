package com.norvoria.MyFishing.dataHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理: scaling and loading of the photos kept with the records.
 */
public class PicHandler {
	private Context context;

	public PicHandler() {
	}

	public PicHandler(Context context) {
		this.context = context;
	}

	/**
	 * 缩放图片到w x h
	 * 
	 * @return null when bitmap is null
	 */
	public Bitmap resizeImg(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept: 400x200 to 100x100
		// scales x by 0.25 and y by 0.5.
		matrix.postScale(((float) w) / bitmap.getWidth(), ((float) h) / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 缩放图片到w x h, 返回Drawable
	 * 
	 * @return null when bitmap is null
	 */
	public Drawable resizeImage(Bitmap bitmap, int w, int h) {
		Bitmap resized = resizeImg(bitmap, w, h);
		if (resized == null) {
			return null;
		}
		// With a context the drawable uses the resources' display density; without one, the
		// default density.
		if (context != null) {
			return new BitmapDrawable(context.getResources(), resized);
		}
		return new BitmapDrawable(resized);
	}

	/**
	 * 读取图片: a file path, or a content:// uri (needs the context).
	 * 
	 * @return null when there is no such picture
	 */
	public Bitmap getBitmap(String path) throws IOException {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		if (path.startsWith("content:")) {
			// A content: uri needs a resolver, so with no context it gives null, not an error.
			if (context == null) {
				return null;
			}
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed even when decoding throws.
				in.close();
			}
		}
		// A missing path or a directory gives null rather than an exception.
		if (!new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}

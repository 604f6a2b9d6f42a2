package com.norvoria.MyFishing.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Bitmap helpers for photos taken or picked by the user.
 */
public class ImageUtils {

	/** Longest side, in pixels, a photo is kept at. */
	private static final int MAX_SIDE = 1024;

	/**
	 * Scales the bitmap down, keeping its proportions, when its longer side is over MAX_SIDE;
	 * smaller bitmaps (and null) are returned as they are.
	 */
	public static Bitmap checkAndScaleIfNeeded(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longer = Math.max(width, height);
		if (longer <= MAX_SIDE) {
			return bitmap;
		}
		// Example: 4000 x 3000 gives scale 1024 / 4000 = 0.256, so the result is 1024 x 768.
		float scale = (float) MAX_SIDE / longer;
		// The floor of 1 keeps a very thin side from rounding to 0, which createScaledBitmap
		// rejects. Example: 5000 x 2 gives 2 * 0.2048 = 0.41, which rounds to 0 and is raised to
		// 1.
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Turns the bitmap upright according to the EXIF orientation of the photo file it was read
	 * from. A file without EXIF data (or a path that is no file) leaves the bitmap as it is.
	 */
	public static Bitmap rotaingImageView(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degree = readPictureDegree(path);
		// When there is no rotation the same instance comes back. Only a rotation makes a new
		// bitmap.
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Cuts the largest centred square out of the bitmap (used for avatars).
	 */
	public static Bitmap imageCrop(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		if (width == height) {
			return bitmap;
		}
		// Example: 800 x 600 gives side 600 and offsets (100, 0), so 100 columns are dropped on
		// each side.
		return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
	}

	/**
	 * 读取图片的旋转角度: 0, 90, 180 or 270 from the file's EXIF orientation.
	 */
	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			// Any failure to read the EXIF data, such as a missing file, counts as upright.
			return 0;
		}
	}
}

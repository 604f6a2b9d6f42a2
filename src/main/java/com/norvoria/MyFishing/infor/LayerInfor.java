/*
 * Describes one layer of a composed picture: its type, image source, transform, text and font
 * settings, and its stacking index. toString packs the seven fields into one string joined by
 * SEPARATOR, and formatWithLayerString unpacks that same order. formatMatrix rebuilds an
 * android.graphics.Matrix from the text that MulitPointTouchListener stores with setMatrix.
 * formatImage loads the layer's bitmap in a way that depends on the type.
 */
package com.norvoria.MyFishing.infor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.utils.ImageUtils;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayerInfor {
	private static final String FONT = "font";
	private static final String CAMERA = "camera";
	private static final String ICON = "icon";
	private static final String HANDPAINT = "handPaint";
	/**
	 * Field delimiter for the packed form; split treats it as a regex, and it holds only letters,
	 * digits and hyphens, so it matches itself literally.
	 */
	private static String SEPARATOR = "6d7a-3t9p-ak47-ubdt";
	private String type;
	private String imagePath;
	private String matrix;
	private String text;
	private String fontColor;
	private String fontSize;
	private int index;
	private Context context = FishingApplication.getInstance().getApplicationContext();
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public void setMatrix(String matrix) {
		this.matrix = matrix;
	}
	
	public String getMatrix() {
		return matrix;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setFontColor(String color) {
		this.fontColor = color;
	}
	
	public String getFontColor() {
		return fontColor;
	}
	
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	
	public String getFontSize() {
		return fontSize;
	}
	
	/**
	 * Returns this unchanged when the string does not split into exactly seven parts, and null
	 * when splitting or parsing the index throws, for example a non-numeric last field.
	 */
	public LayerInfor formatWithLayerString(String layerString) {
		try {
			// split drops trailing empty strings, but the last field is the index, which toString
			// always writes as a number.
			String[] layerArr = layerString.split(SEPARATOR);
			if(layerArr != null && layerArr.length == 7) {
				setType(layerArr[0]);
				setImagePath(layerArr[1]);
				setMatrix(layerArr[2]);
				setText(layerArr[3]);
				setFontColor(layerArr[4]);
				setFontSize(layerArr[5]);
				setIndex(Integer.parseInt(layerArr[6]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}
	
	/**
	 * Collects every "digits.digits" token in order; only when exactly nine are found does the
	 * result take them, otherwise it stays the identity matrix.
	 */
	public Matrix formatMatrix() {
		float[] values = new float[9];
		int index = 0;
		try {
			Pattern p = Pattern.compile("\\w+\\.\\w+");
			// 创建对给定的输入运行匹配操作的 matcher
			Matcher m = p.matcher(matrix.replaceAll("-", "A"));
			while(m.find()) {
				String value = m.group().replaceAll("A", "-");
				values[index] = Float.valueOf(value);
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(float value : values) {
			System.out.println("values:" + value);
		}
		Matrix ma = new Matrix();
		if(index == 9) {
			ma.setValues(values);
			System.out.println("matrix1:" + ma);
		} else {
			System.out.println("matrix2:" + ma);
		}
		return ma;
	}
	
	/**
	 * Returns null for an unknown type or when decoding fails, because every Exception and Error
	 * is caught and only printed.
	 */
	public Bitmap formatImage() {
		Bitmap image = null;
		if(ICON.equals(type)) {
			 // The image path is looked up by name as a drawable resource in this package, then
			 // scaled to 100 by 100 pixels.
			 BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(context.getResources().getIdentifier(this.imagePath, "drawable", context.getPackageName()));
             image = Bitmap.createScaledBitmap(bd.getBitmap(), 100, 100, false);
		}
		if(FONT.equals(type) || HANDPAINT.equals(type)) {
			try {
				// reduce oom
				image = BitmapFactory.decodeFile(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		if(CAMERA.equals(type)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// Screen width saved under "sysWidth"; if it was never saved it reads as 0, so any
			// photo with a positive width gets downsampled.
			int windowWidth = FishingApplication.share.getInt("sysWidth", 0);
			// reduce oom
			if(imagePath.contains("content")) {
				ContentResolver resolver = FishingApplication.getInstance().getContentResolver();
				try {
					// The first stream is used up by the bounds-only pass, so a second stream is
					// opened for the real decode.
					InputStream in = resolver.openInputStream(Uri.parse(imagePath));
					image = BitmapFactory.decodeStream(in, null, opts);
					in.close();
					// For example, with windowWidth 1080 and a photo 4000 pixels wide, the full
					// decode runs with inSampleSize 5.
					if(windowWidth < opts.outWidth) {
						opts.inSampleSize = 5;
					}
					opts.inJustDecodeBounds = false;
					in = resolver.openInputStream(Uri.parse(imagePath));
					image = BitmapFactory.decodeStream(in, null, opts);
					in.close();
					
					// rotate
					image = ImageUtils.rotaingImageView(imagePath, image);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			} else {
				try {
					image = BitmapFactory.decodeFile(imagePath ,opts);
					if(windowWidth < opts.outWidth) {
						opts.inSampleSize = 5;
					}
					opts.inJustDecodeBounds = false;
					image = BitmapFactory.decodeFile(imagePath, opts);
					
					// rotate
					image = ImageUtils.rotaingImageView(imagePath, image);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}
		return image;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Same field order formatWithLayerString expects; null fields are written as "null".
		sb.append(type)
			.append(SEPARATOR).append(imagePath)
			.append(SEPARATOR).append(matrix)
			.append(SEPARATOR).append(text)
			.append(SEPARATOR).append(fontColor)
			.append(SEPARATOR).append(fontSize)
			.append(SEPARATOR).append(index);
		return sb.toString();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}

// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.MapView): a map is a renderer, so this keeps
// the centre (GeoPoint, 1E6 degrees) and zoom level (3..19) and does the pixel <-> GeoPoint
// arithmetic around the centre (Web Mercator, a world 256 dp wide at level 0, doubling with each
// level). It draws only a plain placeholder colour; its child views (MapView.LayoutParams) are laid
// out at their GeoPoints. A drag pans the map; a tap clicks the view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapView extends ViewGroup {

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 19f;

	/** Baidu's default centre (Beijing). */
	private GeoPoint centre = new GeoPoint(39915000, 116404000);
	private float zoom = 12f;
	private final MapController controller = new MapController(this);

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean panning;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setBackgroundColor(Color.rgb(0xF5, 0xF3, 0xF0));
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return centre;
	}

	public float getZoomLevel() {
		return zoom;
	}

	void setCentre(GeoPoint point) {
		centre = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		requestLayout();
	}

	float setZoom(float zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		return zoom;
	}

	public Projection getProjection() {
		final double worldSize = 256.0 * getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
		final double centreX = worldX(centre.getLongitudeE6() / 1E6, worldSize);
		final double centreY = worldY(centre.getLatitudeE6() / 1E6, worldSize);
		final int width = getWidth();
		final int height = getHeight();
		return new Projection() {
			@Override
			public GeoPoint fromPixels(int x, int y) {
				double wx = centreX + x - width / 2.0;
				double wy = centreY + y - height / 2.0;
				double longitude = wx / worldSize * 360.0 - 180.0;
				double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
				return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
			}

			@Override
			public Point toPixels(GeoPoint point, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(worldX(point.getLongitudeE6() / 1E6, worldSize) - centreX + width / 2.0);
				out.y = (int) Math.round(worldY(point.getLatitudeE6() / 1E6, worldSize) - centreY + height / 2.0);
				return out;
			}
		};
	}

	private static double worldX(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/**
	 * Only a one-finger drag and a tap are handled here. The SDK's map also zooms on a pinch,
	 * which this stub ignores.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			panning = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!panning && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
				panning = true;
			}
			if (panning) {
				// the point under the finger stays under it
				setCentre(getProjection().fromPixels(Math.round(getWidth() / 2f - (event.getX() - lastX)),
						Math.round(getHeight() / 2f - (event.getY() - lastY))));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!panning) {
				performClick();
			}
			break;
		default:
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			Point p = projection.toPixels(lp.point != null ? lp.point : centre, null);
			int x = p.x;
			int y = p.y;
			int horizontal = lp.alignment & 0x07;
			int vertical = lp.alignment & 0x70;
			if (horizontal == LayoutParams.CENTER_HORIZONTAL) {
				x -= w / 2;
			} else if (horizontal == LayoutParams.RIGHT) {
				x -= w;
			}
			if (vertical == LayoutParams.CENTER_VERTICAL) {
				y -= h / 2;
			} else if (vertical == LayoutParams.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, centre,
				LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, centre, LayoutParams.BOTTOM_CENTER);
	}

	/** A child placed at a GeoPoint, aligned to it by alignment (gravity bits). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int LEFT = 3;
		public static final int RIGHT = 5;
		public static final int TOP = 48;
		public static final int BOTTOM = 80;
		public static final int CENTER_HORIZONTAL = 1;
		public static final int CENTER_VERTICAL = 16;
		public static final int CENTER = 17;
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}

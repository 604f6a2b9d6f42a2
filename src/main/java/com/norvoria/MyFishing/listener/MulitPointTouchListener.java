/*
 * Turns touch events on an ImageView layer into an image matrix: one finger drags, and a second
 * finger landing more than 10 px away switches to scaling around the image centre plus rotation by
 * the turn of the line between pointers 0 and 1. A short tap on a layer registered in
 * DiaryCreateMainActivity.map opens a TextDialog. Each gesture restarts from savedMatrix, captured
 * when a finger goes down, so moves apply the total change since that moment rather than
 * increments. After every event the matrix text is written into the view's LayerInfor tag, where
 * LayerInfor.formatMatrix can read it back.
 */
package com.norvoria.MyFishing.listener;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.dialog.TextDialog;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishing.utils.TracePoint;

import java.util.HashMap;
import java.util.Set;

public class MulitPointTouchListener implements OnTouchListener  {
	public ImageView image;
	// These matrices will be used to scale points of the image
		Matrix matrix = new Matrix();
		Matrix savedMatrix = new Matrix();

		// The states (events) which the user is trying to perform
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		static final int ROTATE = 3 ;
		/**
		 * Set to NONE when a second finger lifts, so the remaining finger does nothing on move
		 * until a fresh ACTION_DOWN.
		 */
		int mode = NONE;

		// these PointF objects are used to record the point(s) the user is
		// touching
		PointF start = new PointF();
		PointF mid = new PointF();
		/**
		 * Finger spacing when the second finger landed; the scale factor is newDist / oldDist, so
		 * 100 px growing to 150 px gives 1.5.
		 */
		float oldDist = 1f;
		float X;
		float Y;
		float rotation ;
		/**
		 * Rotation in degrees accumulated during the current two-finger gesture; reset to 0
		 * whenever a finger lifts.
		 */
		float angle ;
		float oldRotation ;
		float x1,x2,y1,y2;
		DisplayMetrics dm = new DisplayMetrics();
		Context context ;
		
		/**
		 * Keyed by the pointer value taken from the action; only keys 0 and 1 feed the rotation.
		 */
		HashMap<Integer, TracePoint> tracePointMap = new HashMap<Integer, TracePoint>();
		/**
		 * Timestamps of the last down and up, used to tell a tap from a drag.
		 */
		long down = 0;
		long up = 0;
		public  MulitPointTouchListener(Context context ,ImageView image) {
			this.image = image;
			this.context = context ;
			WindowManager manger = (WindowManager) FishingApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
			manger.getDefaultDisplay().getMetrics(dm);  
			
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean flag = true;
			// MATRIX scale type is required for setImageMatrix below to have any effect.
			image.setScaleType(ScaleType.MATRIX);
			ImageView view = (ImageView) v;
			
			// The view's tag must be a LayerInfor, because every event ends by writing the matrix
			// into it.
			LayerInfor layerInfor = (LayerInfor) view.getTag();
			final int fingerCode = event.getAction() & MotionEvent.ACTION_MASK;
			// The high bits of the action name the pointer that went down or up; they are zero for
			// ACTION_DOWN and ACTION_UP.
			int fingerID = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			switch (fingerCode) {
			// when triggered, we need to record finger id and finger location,
			// which are later used when we apply transformation to the image
			// according to interactions applied on the screen
			//当触屏后，我们需要记录下对应的手指参与方式和手指在屏幕上得位置，这些值在应用屏幕交换变化时使用；
			//待旋转处理时，我们使用位置来计算每个手指临时位置的旋转角度
			case MotionEvent.ACTION_DOWN:
				down = System.currentTimeMillis() ;
				x1 = event.getX() ;
				y1 = event.getY() ;
				// The drag is measured from this point, and the matrix is restored to this state
				// before each move.
				matrix.set(view.getImageMatrix());
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());

				mode = DRAG;
				tracePointMap.put(fingerID, new TracePoint());
				break;
			case MotionEvent.ACTION_UP:
				// when no finger presents, tracked points are cleared
				up = System.currentTimeMillis() ;
				x2 = event.getX() ;
				y2 = event.getY() ;
				
				// A touch is a tap unless it moved at least 10 px on both axes, so moving 30 px
				// across and 4 px down still counts as a tap.
				if(Math.abs(x2-x1)>=10.0f && Math.abs(y2-y1)>=10.0f){
					
				}else{
					// A tap under 550 ms on a layer in the map opens the dialog and returns false
					// instead of true.
					if(up-down < 550 && DiaryCreateMainActivity.map.containsKey(v.getTag())){
						//to pop dialog
						
						TextDialog textDialog = new TextDialog(context, (LayerInfor)v.getTag(),11);
						textDialog.show();
						
						flag = false ;
					}
				}
				
				tracePointMap.clear();
				angle = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.w("FLAG", "ACTION_POINTER_UP");
				// when one finger presents, default mode set
				mode = NONE;

				tracePointMap.remove(fingerID);
				angle = 0;
				
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.w("FLAG", "ACTION_POINTER_DOWN");
				if(event.getPointerCount() == 2) {
					oldRotation = rotation(event) ;
				}
				oldDist = spacing(event);
				// With fingers 10 px or closer, mode stays as it was; this avoids a scale ratio
				// built on a near-zero divisor.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				tracePointMap.put(fingerID, new TracePoint());
				
				break;
			case MotionEvent.ACTION_MOVE:

				if (mode == DRAG) {
					// Restoring first and then translating by the full offset from start avoids
					// adding up each event's small moves.
					matrix.set(savedMatrix);

					X = event.getX() - start.x;// 得到x轴的移动距离
					Y = event.getY() - start.y;// 得到y轴的移动距离
					// 在没有移动之前的位置上进行移动
					matrix.postTranslate(X, Y);

				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					// Skips scaling while the fingers are nearly together; the matrix is then not
					// reset from savedMatrix for this event.
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						float scale = (newDist / oldDist);
						
						float[] values = new float[9];
						matrix.getValues(values);

						// These start as the translation entries; formatX/formatY
						// turn them into the image centre on screen.
						float pivotX = values[2];
						float pivotY = values[5];
						
						// The pivot becomes the drawable's centre mapped to the screen, so the
						// image grows around its own middle rather than the gesture midpoint.
						Rect rect = view.getDrawable().getBounds();
						pivotX = formatX(rect, pivotX, values);
						pivotY = formatY(rect, pivotY, values);
						
						matrix.postScale(scale, scale, pivotX, pivotY);// 缩放
					}
					//多点触控
					Set<Integer> keySet = tracePointMap.keySet();
					try {
						// Keys are used as pointer indices into the event; an index the event does
						// not have throws, is caught, and leaves the remaining points unchanged
						// for this event.
						for (Integer id : keySet) {
							tracePointMap.get(id).setLocation(event.getX(id),event.getY(id));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (tracePointMap.size() == 2) {
						TracePoint point1 = tracePointMap.get(0);
						TracePoint point2 = tracePointMap.get(1);
						if (point1 != null && point1.hasOld && point2 != null && point2.hasOld) {
							double a = Math.atan2(point1.oldY - point2.oldY, point1.oldX - point2.oldX);
							double b = Math.atan2(point1.y - point2.y, point1.x - point2.x);
							// Adds the change between the old and new direction of the line from
							// point 2 to point 1; for example, going from 0° to 10° adds 10.
							angle += (float) Math.toDegrees(b - a);
							
							float[] values = new float[9];
							matrix.getValues(values);

							X = values[2];
							Y = values[5];
							Rect rect = view.getDrawable().getBounds();
							X = formatX(rect, X, values);
							Y = formatY(rect, Y, values);
							// Rotates around the current image centre, found the same way as the
							// scale pivot.
							matrix.postRotate(angle,X, Y);
						}
					}
		
				} 
				break;
			}
			// Stored as Matrix.toString text, which is the form LayerInfor.formatMatrix parses.
			layerInfor.setMatrix(matrix.toString());
			view.setTag(layerInfor);
			view.setImageMatrix(matrix);
			return flag;
		}

		/**
		 * Maps the drawable centre's x through the matrix: translateX + cx·scaleX + cy·skewX. With
		 * scale 2, no skew, translate 50 and cx 100, it gives 250.
		 */
		private float formatX(Rect rect, float x, float[] values) {
			x += rect.centerX() * values[0];
			x += rect.centerY() * values[1];
			return x;
		}
		
		/**
		 * Same mapping for y: translateY + cy·scaleY + cx·skewY.
		 */
		private float formatY(Rect rect, float y, float[] values) {
			y += rect.centerY() * values[4];
			y += rect.centerX() * values[3];
			return y;
		}
		
		/**
		 * Distance between pointers 0 and 1; the event must hold at least two pointers.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);// 两手指的距离
		}

		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
		/**
		 * Converts the radians from getRad to degrees.
		 */
		private float rotation(MotionEvent event) {
			double rad = getRad(event.getX(0), event.getX(1), event.getY(0),event.getY(1));
			return (float) (rad * 180 / Math.PI);
		}
		/**
		 * Takes asin of dx over the distance, then adjusts by the sign of dy. For p1 − p2 = (3,
		 * 4), asin gives 36.87°, which falls in the last branch and becomes 143.13°. Coincident
		 * points give NaN and return 0.
		 */
		public float computeDegree(Point p1, Point p2) {
			float tran_x = p1.x - p2.x;
			float tran_y = p1.y - p2.y;
			float degree = 0.0f;
			float angle = (float) (Math.asin(tran_x/ Math.sqrt(tran_x * tran_x+ tran_y * tran_y)) * 180 / Math.PI);
			if (!Float.isNaN(angle)) { // 第一象限
				if (tran_x >= 0 && tran_y <= 0) {
					degree = angle;
					// 第二象限
				} else if (tran_x <= 0 && tran_y <= 0) {
					degree = angle;
					// 第三象限
				} else if (tran_x <= 0 && tran_y >= 0) {
					degree = -180 - angle;
					// 第四象限
				} else if (tran_x >= 0 && tran_y >= 0) {
					degree = 180 - angle;
				}
			}
			return degree;
		}
		/**
		 * Computes acos(dx / distance) and negates it when py2 < py1. For (0,0) and (1,1) it gives
		 * π/4; coincident points divide 0 by 0 and yield NaN.
		 */
		public  double getRad(float px1, float py1, float px2, float py2) {
			// 得到两点X的距离
			float x = px2 - px1;
			// 得到两点Y的距离
			float y = py1 - py2;
			// 算出斜边长
			float xie = (float) Math.sqrt(Math.pow(x,2) + Math.pow(y, 2));
			// 得到这个角度的余弦值（通过三角函数中的定理 ：邻边/斜边=角度余弦值）
			float cosAngle = x / xie;
			// 通过反余弦定理获取到其角度的弧度
			float rad = (float) Math.acos(cosAngle);

			// 如果第二点的Y坐标小于第一点，则取负角度
			if (py2 < py1) {
				rad = -rad;
			}
			return rad;
		}

}

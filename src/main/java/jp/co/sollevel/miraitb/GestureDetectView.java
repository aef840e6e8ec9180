/*
 * Shows one bitmap that the user can zoom with a pinch and pan with one finger. A
 * ScaleGestureDetector sees every touch event first and multiplies _scaleFactor, which onDraw
 * applies to the canvas. Single-finger moves scroll the view by the distance since the previous
 * event. The guard flag is set by the scale callbacks and cleared on ACTION_UP, and it blocks
 * panning for the rest of any gesture that included a pinch. setImage must be called before the
 * view draws or handles a move, because both use the image.
 */
package jp.co.sollevel.miraitb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

/**
 * ジェスチャーのViewのクラス
 * 
 *
 */
public class GestureDetectView extends View {

	private static final String TAG = "GestureDetectView";
	/** スクロール位置の上限 */
	private static final int SCROLL_LIMIT = 20;
	private Drawable _image;
	/**
	 * Zoom accumulated across gestures and applied in onDraw; example: starting at 1.0, an onScale
	 * factor of 1.1 gives 1.1, then a factor of 0.9 gives 0.99.
	 */
	private float _scaleFactor = 1.f;
	/**
	 * Touch position of the previous event, used as the origin of the next scroll step.
	 */
	private float startX = 0F;
	private float startY = 0F;
	/**
	 * Counters that scrollImage advances by one per call and resets to -20 once they pass
	 * SCROLL_LIMIT.
	 */
	private int posx = 0;
	private int posy = 0;
	/**
	 * Stays true from the start of a pinch until the finger lifts, so single-pointer moves left
	 * over after a pinch do not pan.
	 */
	private boolean guard = false;
	private ScaleGestureDetector _gestureDetector;

	public GestureDetectView(Context context) {
		super(context);
		_gestureDetector = new ScaleGestureDetector(context, _simpleListener);
	}


	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d(TAG, "onScale : " + detector.getScaleFactor());
			// getScaleFactor is the ratio since the previous scale event, so multiplying it in
			// builds up the total zoom.
			_scaleFactor *= detector.getScaleFactor();
			invalidate();
			guard = true;
			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleBegin : " + detector.getScaleFactor());
			invalidate();
			guard = true;
			return super.onScaleBegin(detector);
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleEnd : " + detector.getScaleFactor());
			// At the end of a pinch the detector's last factor is multiplied in once more.
			_scaleFactor *= detector.getScaleFactor();
			invalidate();
			super.onScaleEnd(detector);
		}
	};
	
	
	/**
	 * 画像をスクロールさせる処理
	 * @param x
	 * @param y
	 */
	private void scrollImage(float x, float y) {
		posx++;
		posy++;
		if (posx > SCROLL_LIMIT) {
			posx = -20;
		}
		if (posy> SCROLL_LIMIT) {
			posy = -20;
		}
		WindowManager winManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = winManager.getDefaultDisplay();
		int cw = disp.getWidth();//スクリーンサイズ
		int ch = disp.getHeight();//

		int ww = getWidth();//スクロールview幅
		int wh = getHeight();//スクロールview高さ

		int h = ((_image.getMinimumHeight()));//描画画像の高さ　オリジナルサイズ　activity　一ページ表示 -- width，height
		int w = ((_image.getMinimumWidth()));//描画画像の幅　オリジナルサイズ　activity　一ページ表示 -- width,height

		int nh = ((_image.getIntrinsicHeight())); // 画像のオリジナル高さサイズ　ズーム値を掛かる
		int nw = ((_image.getIntrinsicWidth())); // 画像のオリジナル幅サイズ　ズーム値を掛かる
		h = (int)(nh * _scaleFactor);
		w = (int)(nw * _scaleFactor);
		
		
		
		// Scrolling by the previous position minus the current one makes the content follow the
		// finger: dragging from x=100 to x=130 gives -30, so scrollBy(-30, ...) makes the image
		// appear to move 30 pixels right.
		scrollBy((int)(startX - x), (int)(startY - y));
	}

	/**
	 * ズーム＋横スクロール可能画像の設定
	 * @param bitmap
	 * @param width
	 * @param height
	 */
	public void setImage(Bitmap bitmap,int width,int height) { 
		// setBounds fixes the drawn size before scaling, and onDraw then multiplies that size by
		// _scaleFactor.
		_image = new BitmapDrawable(bitmap);
		_image.setBounds(0, 0, width,height);
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.scale(_scaleFactor, _scaleFactor);
		_image.draw(canvas);
		canvas.restore();
	}

	
	@Override   
	public boolean onTouchEvent(MotionEvent event) {
		// The detector receives every event before the pointer count check, so pinch tracking goes
		// on whatever the switch below does.
		_gestureDetector.onTouchEvent(event);
		if (event.getPointerCount() <= 2) {
			// getAction is not masked, so the pointer-down and pointer-up events of a second
			// finger match none of these cases.
			switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	startX = event.getX();
		        	startY = event.getY();
		        	break;
		        case MotionEvent.ACTION_MOVE:
		        	float x = event.getX();
		        	float y = event.getY();
				
					if ((event.getPointerCount() == 1) && guard == false){
						scrollImage(x, y);
					}
		        	// The start point is updated on every move, including two-finger or guarded
		        	// ones, so each scroll step measures only the distance since the last event.
		        	startX = event.getX();
		        	startY = event.getY();
		        	break;
		        case MotionEvent.ACTION_UP:
		        	guard = false;
		        	break;
			}

		}
		// Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}
}

/*
 * Shows a bitmap through an image matrix so it can be zoomed and panned. onMeasure fits the bitmap
 * into the view, centres it, and records the leftover margins and the fitted size. The scale
 * listener, switchScale and dragImage then change that same matrix and reinstall it. right and
 * bottom hold how far the image may be shifted left or up at the current saveScale, and are
 * recomputed whenever saveScale changes. saveScale is also read from the parent in onMeasure and
 * onDraw, so the parent must be a ZoomableRelativeLayout or the cast throws ClassCastException.
 */
package hk.velrizo.capricornv2b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

	/**
	 * The one matrix every method edits and then passes to setImageMatrix.
	 */
	Matrix matrix = new Matrix();
	int mode = NONE;
	PointF last = new PointF();
	PointF start = new PointF();
	/**
	 * Largest upward (bottom) and leftward (right) translation allowed at the current scale;
	 * translations stay between -bottom and 0, and between -right and 0.
	 */
	float bottom;
	float right;
	float width;
	float height;
	float minScale = 1;
	float maxScale = 3;
	/**
	 * Scratch buffer for Matrix.getValues, shared by all methods, so its contents are valid only
	 * right after a getValues call.
	 */
	float[] m;
	/**
	 * Half the unused space left on each side after fitting the bitmap; the image's translation at
	 * scale 1.
	 */
	float redundantXSpace;
	float redundantYSpace;
	float saveScale = 1f;
	float bmWidth;
	float bmHeight;
	/**
	 * Size of the fitted image at scale 1, i.e. the view size minus both margins.
	 */
	float origWidth;
	float origHeight;
	Context context;

	ScaleGestureDetector mScaleDetector;

	GestureDetector dtDetector;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int DOUBLE=3;

	static final int CLICK = 3;

	private TheObserver mObserver;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	public void setObserver(TheObserver observer) {
		this.mObserver = observer;
	}

	/**
	 * Switching to ScaleType.MATRIX makes the view draw with the installed matrix instead of
	 * refitting the bitmap itself.
	 */
	private void sharedConstructing(Context context) {
		super.setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		m=new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

	}

	
	/**
	 * For image view to know the bitmap width and height(bmWidth, bmHeight) at the draw time
	 */
	@Override
	public void setImageBitmap(Bitmap bm){
		super.setImageBitmap(bm);
		// A null bitmap keeps the previous sizes, so onMeasure still divides by the old
		// dimensions.
		if (bm != null) {
			bmWidth = bm.getWidth();
			bmHeight = bm.getHeight();
		}
		
	}
	

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	
	public float getScale(){
		//return the current scale factor of this image
		return saveScale;
	}
	
	/**
	 * Current horizontal translation of the image, read fresh from the matrix.
	 */
	public float getPosX(){	
		matrix.getValues(m);
		return m[Matrix.MTRANS_X];
	}
	
	public float getPosY(){
		matrix.getValues(m);
		return m[Matrix.MTRANS_Y];
	}
	
	
	/**
	 * Applies the double tap scale change at 2x, otherwise resets the image to scale 1.
	 */
	public void switchScale(float origScale, float centerX, float centerY){
		float mScaleFactor;
		// Exact float comparison; for example origScale 1 gives a factor of 2 about the given
		// centre point.
		if(saveScale == 2){
			mScaleFactor = saveScale/origScale;
			matrix.postScale(mScaleFactor, mScaleFactor, centerX, centerY);
		} else {
			//zoom out back to minimum
			matrix.getValues(m);
			float x = m[Matrix.MTRANS_X];
			float y = m[Matrix.MTRANS_Y];
			// Removing the translation first makes the pivotless postScale shrink about the
			// origin, so the image's corner lands at 0,0 before the centring margins are added
			// back. For example, origScale 3 scales by 1/3.
			matrix.postTranslate(-x, -y);
			mScaleFactor = 1 / origScale;
			saveScale = 1;
			matrix.postScale(mScaleFactor, mScaleFactor);
			matrix.postTranslate(redundantXSpace, redundantYSpace);
		}
		right = width * saveScale - width
				- (2 * redundantXSpace * saveScale);
		bottom = height * saveScale - height
				- (2 * redundantYSpace * saveScale);
		setImageMatrix(matrix);
		invalidate();
	}
	
	private void dragImage(float deltaX, float deltaY) {
		/**
		 * Method to control the image movement. The movement is clamped so
		 * the image stays within the view bounds.
		 * 
		 * @param deltaX
		 * @param deltaY
		 */
		float scaleWidth;
		float scaleHeight;

		matrix.getValues(m);
		float x = m[Matrix.MTRANS_X];
		float y = m[Matrix.MTRANS_Y];

		scaleWidth = Math.round(origWidth * saveScale);
		scaleHeight = Math.round(origHeight * saveScale);

		Log.i("Drag Image", "x & y " + x + " " + y);

		// don't scroll x when scaled image is narrower than the
		// parent view width!
		if (scaleWidth < width) {
			 // Narrower than the view: horizontal movement is dropped and vertical movement is
			 // clamped to keep y within -bottom..0. For example, y -50 with deltaY 80 becomes
			 // deltaY 50, stopping at 0.
			 deltaX = 0;
			if (y + deltaY > 0)
				deltaY = -y;
			else if (y + deltaY < -bottom)
				deltaY = -(y + bottom);

		} else if (scaleHeight < height) {
			deltaY = 0;
			// left of screen scrolling
			// right of screen scrolling
			if (x + deltaX > 0)
				deltaX = -x;
			else if (x + deltaX < -right)
				deltaX = -(x + right);
		} else {

			// Larger than the view both ways: clamp both axes against their limits.
			if (x + deltaX > 0)
				deltaX = -x;
			else if (x + deltaX < -right)
				deltaX = -(x + right);
			// bottom of the screen
			if (y + deltaY > 0)
				deltaY = -y;
			else if (y + deltaY < -bottom)
				deltaY = -(y + bottom);

		}

		matrix.postTranslate(deltaX, deltaY);

		setImageMatrix(matrix);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec); // get size of the image
														// view
		height = MeasureSpec.getSize(heightMeasureSpec); // get size of the image view

		
		// Fit scale is the smaller ratio. For example, a 1000x1600 view and a 500x1000 bitmap give
		// 2 and 1.6, so 1.6, making the image 800x1600 with margins 100 and 0.
		float scaleX = width / bmWidth;
		float scaleY = height / bmHeight;
		float scale = Math.min(scaleX, scaleY);	
		
		matrix.setScale(scale, scale);
		
		setImageMatrix(matrix);
	
		//spare area
		saveScale = ((ZoomableRelativeLayout)getParent()).getScaleFactor();
        // Margins are computed after saveScale is taken from the parent, so the limits below use
        // the parent's scale.
        redundantYSpace = height - (scale * bmHeight);
        redundantXSpace = width - (scale * bmWidth);
        redundantYSpace = redundantYSpace / 2;
        redundantXSpace = redundantXSpace / 2;
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        origWidth = width - 2 * redundantXSpace;
        origHeight = height - 2 * redundantYSpace;
        // With width 1000, margin 100 and saveScale 2: 2000 - 1000 - 400 = 600, the overflow of
        // the 1600-pixel image.
        right = width * saveScale - width - ( 2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
        setImageMatrix(matrix);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		int parentMode = ((ZoomableRelativeLayout)getParent()).getMode() ;
		// While the parent reports a gesture mode, saveScale follows the parent's scale factor.
		if(parentMode!=NONE){
			this.saveScale = ((ZoomableRelativeLayout)getParent()).getScaleFactor();
		}
	}

	

	/**
	 * Handles scale gestures reported by mScaleDetector by scaling the shared matrix and clamping
	 * the result.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamps the total scale to minScale..maxScale and shrinks the step to match. For
			// example, 2.5 times 1.4 would be 3.5, so saveScale becomes 3 and the step 3/2.5 =
			// 1.2.
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}
			right = width * saveScale - width - (2 * redundantXSpace * saveScale);
	        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
			
			
			// While either scaled side is at most 5 pixels larger than the view, scale about the
			// view centre; otherwise scale about the gesture focus.
			if (origWidth * saveScale <= width + 5
					|| origHeight * saveScale <= height + 5) {
				matrix.postScale(mScaleFactor, mScaleFactor, width / 2,
						height / 2);
				// When zooming out, pull the image back toward the edges along any axis that has
				// become smaller than the view.
				if (mScaleFactor < 1) {
					matrix.getValues(m);
					float x = m[Matrix.MTRANS_X];
					float y = m[Matrix.MTRANS_Y];
					Log.i("On Scale", "Zoom out: right: " + right + " bottom "
							+ bottom);
					if (mScaleFactor < 1) {
						if (Math.round(origWidth * saveScale) < width) {
							if (y < bottom)
								matrix.postTranslate(0, -(y + (bottom / 2)));
							else if (y > 0)
								matrix.postTranslate(0, -y);
						}
						if (Math.round(origHeight * saveScale) < height) {
							if (x < right)
								matrix.postTranslate(-(x + (right / 2)), 0);
							else if (x > 0)
								matrix.postTranslate(-x, 0);
						}
					}
					// At exactly scale 1, reset the translation to the centring margins.
					if (saveScale == 1) {
						matrix.getValues(m);
						x = m[Matrix.MTRANS_X];
						y = m[Matrix.MTRANS_Y];
						matrix.postTranslate(-x + redundantXSpace, -y
								+ redundantYSpace);
					}
				}
			} else {

				matrix.postScale(mScaleFactor, mScaleFactor,
						detector.getFocusX(), detector.getFocusY());
				matrix.getValues(m);
			    float x = m[Matrix.MTRANS_X];
			    float y = m[Matrix.MTRANS_Y];
			    // When shrinking, if the far edge computed as translation + limit + scaled size
			    // falls inside the view, shift by the gap; otherwise pull a positive translation
			    // back to 0.
			    if(mScaleFactor<1){
			       if(x+right+origWidth*saveScale<width)
			    		matrix.postTranslate(width-(x+right+origWidth*saveScale), 0);
			       else if(x > 0) 
			    		matrix.postTranslate(-x, 0);
			       if(y+bottom+origHeight*saveScale<height)
			    		matrix.postTranslate(0, height-(y+bottom+origHeight*saveScale));
			       else if(y > 0)
			    		matrix.postTranslate(0, -y);
			    }
			}
			return true;
		}
	}

}

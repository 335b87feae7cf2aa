/*
 * A RelativeLayout that draws its children scaled about a focus point, zoomed by pinch or toggled
 * by double tap. Every touch event goes first through a switch that records the touch point and
 * sets mode. It then goes to a ScaleGestureDetector and a GestureDetector, whose callbacks update
 * saveScale and the focus gx/gy and request a redraw. dispatchDraw turns these into a scale
 * followed by a translation, so the focus point stays put on screen. gx, gy, mScaleFactor and
 * mClipBound are static, so every instance of the layout shares them.
 */
package hk.velrizo.capricornv2b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout implements GestureDetector.OnDoubleTapListener,GestureDetector.OnGestureListener{
	//Context
	Context context;
	
    //Touch event
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int DOUBLE = 3;
    static final int CLICK = 3;
    /**
     * After each event this is ZOOM if a second pointer went down or the scale detector reported a
     * scale; moves and every other action reset it to NONE before the detectors run.
     */
    int mode = NONE;
    /**
     * The per-event ratio from the scale detector, not the running zoom; saveScale holds the
     * running total.
     */
    static float mScaleFactor = 1.f;
    PointF last = new PointF();
    PointF start = new PointF();
    float minScale = 1f;
    float maxScale = 3f;
    /**
     * The running zoom, kept between minScale and maxScale by onScale and toggled between 1 and 2
     * by a double tap.
     */
    float saveScale = 1f;
    float touchX;
    float touchY;
    float deltaX;
    float deltaY;
    /**
     * The zoom focus in view coordinates, set by the latest pinch or double tap.
     */
    static float gx=0;
    static float gy=0;
    
    //Dimensions
    float[] m;
    float origWidth;
    float origHeight;
    /**
     * Replaced on every draw with the clip bounds seen while the zoom matrix is in effect.
     */
    static Rect mClipBound;
    
    //Touch dectector
    ScaleGestureDetector mScaleDetector;
    GestureDetector dtDetector;
    
    //Transformation matrix
    Matrix matrix;
    
    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mClipBound = new Rect();
        mScaleDetector = new ScaleGestureDetector(getContext(), new ZoomListener());  
        dtDetector = new GestureDetector(context,this);
        // Double taps from the gesture detector go to onDoubleTap in this class.
        dtDetector.setOnDoubleTapListener(this);
        m = new float[9];
        matrix = new Matrix();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {      
        // Masking strips the pointer index bits, so a second finger matches ACTION_POINTER_DOWN
        // whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              	Log.d("Print","Event: Action_Down "); 
	        	touchX = event.getX(); //Record action
	        	touchY = event.getY();
	            break;

            case MotionEvent.ACTION_POINTER_DOWN:
              	Log.d("Print","Event: Action_Pointer_Down ");
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_UP:   
                Log.d("Print","Event: Action_UP ");
                mode = NONE;
                break;

        	default:
        		mode = NONE;
        		break;
        }
     
        
        // The detectors run after the switch, so a ZOOM set in onScale wins over the NONE the
        // default branch sets for moves.
        mScaleDetector.onTouchEvent(event);
        dtDetector.onTouchEvent(event);
        // Returning true claims the gesture, so the move and up events reach the detectors as
        // well.
        return true; 
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
    	// Events headed for child views also reach the detectors here, while RelativeLayout still
    	// decides whether to intercept.
    	onTouchEvent(ev);
    	return super.onInterceptTouchEvent(ev);
    }
    
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) { 
        return super.invalidateChildInParent(location, dirty);
    } 
    
    @Override 
    protected void onLayout(boolean changed, int l, int t, int r, int b) { 
    	int count = getChildCount();
    		for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // Each visible child is placed at its top and left margins at its measured
                    // size, so RelativeLayout's alignment rules are not applied.
                    child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin+child.getMeasuredWidth(), lp.topMargin+child.getMeasuredHeight());
                }
    		}
    } 
    
    @Override 
    protected void dispatchDraw(Canvas canvas) {
    	// Only the matrix is saved, so restore undoes the zoom once the children have drawn.
    	canvas.save(Canvas.MATRIX_SAVE_FLAG);
    	// Starting from the canvas's current matrix keeps any transform the parent already
    	// applied; x and y are only logged.
    	canvas.getMatrix(matrix);
    	matrix.getValues(m);
    	float x = m[Matrix.MTRANS_X];
    	float y = m[Matrix.MTRANS_Y];
    	
    	Log.i("Before Scale","width height : "+origWidth+" "+origHeight);
    	Log.i("Before Scale","x & y : "+x+" "+y);
    	// With saveScale 2 and gx 100, postScale maps x=100 to 200. The translate then shifts
    	// everything by 100-200 = -100, so the focus stays at 100.
    	matrix.postScale(saveScale,saveScale);
    	matrix.postTranslate(gx-gx*saveScale,gy-gy*saveScale);
    	
    	Log.i("After Scale","x & y : "+x+" "+y);
    	Log.i("dispatch Draw","gx gy Scale: "+gx+" "+gy+" "+saveScale);    	
    	
    	canvas.setMatrix(matrix);
    	super.dispatchDraw(canvas);
    	// Read before restore, so the bounds are in the zoomed coordinates the children drew in.
    	mClipBound = canvas.getClipBounds();
    	canvas.restore();
    }
    
    public float getScaleFactor(){
        return saveScale;
    }
    
    public float getTouchX(){
    	return touchX;
    }
    
    public float getTouchY(){
    	return touchY;
    }
    
    public float getDeltaX(){
		return deltaX;
    }
    
    public float getDeltaY(){
    	return deltaY;
    }
    
    public int getMode(){
    	return mode;
    }
    
    private void resetTouchXY(){
    	touchX=-1;
    	touchY=-1;
    	deltaX=-1;
    	deltaY=-1;
    }
    
    /**
     * gx and gy are left as they are; at scale 1 the translation gx-gx*1 is 0, so the old focus
     * has no effect.
     */
    public void resetZoom(){
        saveScale = 1;
        invalidate();
        requestLayout();
   }
    
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener { 
    	@Override
        public boolean onScale(ScaleGestureDetector detector) {
    		mode = ZOOM;
    		mScaleFactor = detector.getScaleFactor();
            // The ratio compounds: a running 2.5 times a step of 1.4 gives 3.5, which the clamp
            // below cuts to 3.
            saveScale *= mScaleFactor;
            // Only the current focus enters the translation, so if the fingers' midpoint moves
            // during a pinch, the whole content shifts with it.
            gx = detector.getFocusX();
            gy = detector.getFocusY();
                         
            saveScale = Math.max(Math.min(saveScale, maxScale), minScale);
            
            invalidate();
            requestLayout();
            return true;
        }
    }
   
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        // The sizes come from the measure specs, not from the measured result.
        origWidth = MeasureSpec.getSize(widthMeasureSpec);
        origHeight = MeasureSpec.getSize(heightMeasureSpec);
      	matrix.setScale(saveScale, saveScale); 
       	matrix.postTranslate(0, 0);
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent event) {
    	// Any scale other than exactly 1, such as 1.7 left by a pinch, goes back to 1 rather than
    	// to 2.
    	if(saveScale == 1)
    		saveScale = 2;
    	else
    		saveScale = 1;
    	// View-relative coordinates, as onScale uses for its focus.
    	gx = event.getX();
        gy = event.getY();
        
        invalidate();
        requestLayout();
		return false;
	}
    
	/**
	 * The remaining listener callbacks exist only to satisfy the two interfaces; each one does
	 * nothing.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
}

package hk.velrizo.capricornv2b;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ImageAdapter extends BaseAdapter {
	
	// book configuration, taken from FlipPage by default
	static boolean L_TO_R = FlipPage.L_TO_R;
	/**
	 * These fields are static, so each new adapter overwrites them for all instances and for any
	 * other code that reads them.
	 */
	static int NO_OF_PAGE = FlipPage.NO_OF_PAGE;
	static boolean IS_EXP = FlipPage.IS_EXP;
	static int MAIN_EXP_VER = FlipPage.MAIN_EXP_VER;
	static int PATCH_EXP_VER = FlipPage.PATCH_EXP_VER;
	static float IMG_HEIGHT = FlipPage.IMG_HEIGHT;
	static float IMG_WIDTH = FlipPage.IMG_WIDTH;
	static int GALLERY_HEIGHT = FlipPage.GALLERY_HEIGHT;
	static int GALLERY_WIDTH = (int) (IMG_WIDTH * GALLERY_HEIGHT / IMG_HEIGHT);
	
	NumberFormat pageNoFmt = new DecimalFormat("000");
	
	boolean IS_GEMINI = false;
	
	// to store the resource of image
	private Integer[] mImageIds = new Integer[FlipPage.NO_OF_PAGE];
	
	// context of activity widget
	private Context mContext;
	
    int mGalleryItemBackground;
    
    /** Stores the book configuration and, for bundled thumbnails,
        builds the list of their drawable ids. */
    public ImageAdapter(Context context, 
    		boolean ltor, int noOfPage, 
    		boolean isExp, boolean isGemini,
    		int mainExpVer, int patchExpVer,
    		float img_height, float img_width,
    		int galleryHeight) {
        
    	// init the variable
        L_TO_R = ltor;
        // noOfPage must not exceed FlipPage.NO_OF_PAGE as it was when this adapter was created,
        // because mImageIds is sized from that value before this body runs.
        NO_OF_PAGE = noOfPage;
        IS_EXP = isExp;
        IS_GEMINI = isGemini;
        MAIN_EXP_VER = mainExpVer;
        PATCH_EXP_VER = patchExpVer;
        IMG_HEIGHT = img_height;
        IMG_WIDTH = img_width;
        GALLERY_HEIGHT = galleryHeight;
        // Keeps the page aspect ratio: 180 * 960 / 1280 = 135. The arithmetic is float, so an
        // img_height of 0 gives Infinity, and the cast turns that into Integer.MAX_VALUE.
        GALLERY_WIDTH = (int) (galleryHeight * img_width / img_height);
        
    	mContext = context;
        
    	// retreive styles attribute from xml file
        TypedArray attrs = context.obtainStyledAttributes(R.styleable.CapricornGallery);
        mGalleryItemBackground = attrs.getResourceId(
        		R.styleable.CapricornGallery_android_galleryItemBackground, 0);
        attrs.recycle();
        
        // Only bundled thumbnails need ids. Expansion and Gemini books load by file name in
        // getView.
        if (!IS_EXP && !IS_GEMINI) {
            
        	// create the resource drawable ids by referencing id of 1st image drawable
	        for(int i=0;i<NO_OF_PAGE;i++) {
	        	if(i==0) {
	        		mImageIds[i] = R.drawable.thumbnail001;
	        	} else {
	        		// Assumes the thumbnail drawables have consecutive resource ids starting at
	        		// thumbnail001, so page n maps to thumbnail001 + n - 1.
	        		mImageIds[i] = mImageIds[i-1]+1;
	        	}
	        }
        
        }
    }

    /** Returns the amount of images we have defined. */
    public int getCount() {
        return NO_OF_PAGE;
    }

    /* Use the array-Positions as unique IDs */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /** Returns a new thumbnail view with its page number, depending on
        the position passed. */
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	// A fresh view is built on every call, and convertView is never reused.
    	ImageView tbnImg = new ImageView(mContext);
    	TextView pn = new TextView(mContext);
    	
    	// create relative layout
    	RelativeLayout borderImg = new RelativeLayout(mContext);
    	borderImg.setPadding(2, 2, 2, 2);
    	// Leaves room for the padding and the page number, so a 135 x 180 thumbnail gives a 195 x
    	// 260 cell.
    	borderImg.setLayoutParams(new Gallery.LayoutParams(GALLERY_WIDTH+60,GALLERY_HEIGHT+80));
    	
    	tbnImg.setAlpha(240);
    	
    	BitmapFactory.Options bfo =  new BitmapFactory.Options();
		bfo.inPurgeable = true;
	    bfo.inInputShareable = true;
	    bfo.inSampleSize = 2;
	    if (!IS_EXP && !IS_GEMINI) {
	    
		    // give the view an image to display
	        if (L_TO_R) {
	        	
	        	// take the image from drawable
			    tbnImg.setImageResource(mImageIds[position]);
			    
	        } else {
	        	
			    // Right-to-left books reverse the order. With 118 pages, position 0 shows page 118
			    // and position 117 shows page 1.
			    tbnImg.setImageResource(mImageIds[NO_OF_PAGE-1-position]);
			
	        }
	        
		// if expansion file needed
	    } else {
	    	
	    	// asyc task load images into gallery
	        final Drawable existingDrawable = tbnImg.getDrawable();
	        if (existingDrawable instanceof LoadedBitmap) {
	            final BitmapLoadTask loadTask = ((LoadedBitmap)existingDrawable).getBitmapLoadTask();
	            if (loadTask != null) {
	                loadTask.cancel(true);
	            }
	        }
	
	        tbnImg.setImageBitmap(null);
	        BitmapLoadTask task = new BitmapLoadTask(tbnImg, mContext);
	        LoadedBitmap loadedBmp = new LoadedBitmap(task);
	        // The drawable carries its task so that a later lookup on this view can find and
	        // cancel it.
	        tbnImg.setImageDrawable(loadedBmp);
	        if (L_TO_R) {
	        	// Names are zero-padded to at least three digits, so page 7 loads "thumbnail007"
	        	// and page 1000 keeps all four digits.
	        	task.execute("thumbnail"+pageNoFmt.format(position+1));
	        } else {
	        	task.execute("thumbnail"+pageNoFmt.format(NO_OF_PAGE-position));	        	
	        }
	        
	    }

        // maintain aspect ratio scale the right way
        tbnImg.setLayoutParams(new Gallery.LayoutParams(GALLERY_WIDTH, GALLERY_HEIGHT));

        // set the scale type to fit center
        tbnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        RelativeLayout.LayoutParams tbnImgParm = new RelativeLayout.LayoutParams(200,GALLERY_HEIGHT);
		tbnImgParm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		tbnImgParm.setMargins(0, 5, 0, 0);
		tbnImgParm.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		
		// insert image view into relative layout
		borderImg.addView(tbnImg,tbnImgParm);
        
        // give the textView an integer to display
        if (L_TO_R) {
        	
        	pn.setText(String.valueOf(position+1));
        	
        } else {
        	
        	pn.setText(String.valueOf(NO_OF_PAGE-position));
  	
        }

        pn.setTextSize(18);
        pn.setTextColor(Color.BLACK);
        pn.setBackgroundResource(android.R.color.darker_gray);
        
        RelativeLayout.LayoutParams pageNoTextParm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Ids start at 1 because a RelativeLayout rule with anchor 0 counts as unset, so position
        // 0 would lose its ABOVE placement.
        tbnImg.setId(position+1);
        pageNoTextParm.addRule(RelativeLayout.ABOVE,position+1);
		pageNoTextParm.setMargins(0, 0, 0, 5);
		pageNoTextParm.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		
		// insert page no into RelativeLayout
		borderImg.addView(pn,pageNoTextParm);
		
        return borderImg;
    }
}

/*
 * A RelativeLayout built in code that holds one thumbnail image with its page number centred below
 * it. The constructor fills it only when pn > 0 or tabType == 1; otherwise the view stays empty.
 * cleanView clears both child views and recycles the bitmap, after which the bitmap must not be
 * drawn again.
 */
package hk.velrizo.capricornv2b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ThumbnailView extends RelativeLayout {
	
	static  boolean IS_EXP = FlipPage.IS_EXP;
	static int MAIN_EXP_VER = FlipPage.MAIN_EXP_VER;
	static int PATCH_EXP_VER = FlipPage.PATCH_EXP_VER;
	final static float IMG_HEIGHT = FlipPage.IMG_HEIGHT;
	final static float IMG_WIDTH = FlipPage.IMG_WIDTH;
	final static int TBN_HEIGHT = FlipPage.GALLERY_HEIGHT;
	/**
	 * Width keeping the page aspect ratio at the thumbnail height; used for this layout's own
	 * size.
	 */
	static int TBN_WIDTH = (int)(IMG_WIDTH*TBN_HEIGHT/IMG_HEIGHT);
	ImageView tbnImg = null;
	TextView pageNoText = null;
	Bitmap imgBmp = null;
	int pageNo = 0;
	NumberFormat pageNoFmt = new DecimalFormat("000");
	/**
	 * The image is sized from FlipPage.TBN_HEIGHT, while the outer layout uses GALLERY_HEIGHT.
	 */
	int tbnHeight = (int) FlipPage.TBN_HEIGHT;
	int tbnWidth = (int)(FlipPage.TBN_HEIGHT*FlipPage.IMG_WIDTH/FlipPage.IMG_HEIGHT);
	
	public ThumbnailView(Context mContext, int pn, int tabType, 
			Bitmap bmp){
		super(mContext);
		tbnImg = new ImageView(mContext);
		pageNoText = new TextView(mContext);
		pageNo = pn;
		if (pn > 0 || tabType == 1) {
			imgBmp = bmp;
			setContent(pn, mContext);
		}
	}
	
	/**
	 * Adds both child views each time it runs, so it suits a single call per view; a second call
	 * would add children that already have a parent.
	 */
	public void setContent(int pn, Context context){
		pageNo = pn;
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPurgeable = true;
		bfo.inInputShareable = true;
		setLayoutParams(new LayoutParams(TBN_WIDTH, TBN_HEIGHT));
		tbnImg.setImageBitmap(imgBmp);
		tbnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		pageNoText.setText(String.valueOf(pn));
		pageNoText.setTextSize(16);
		pageNoText.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams tbnImgParm = new RelativeLayout.LayoutParams(
				tbnWidth, tbnHeight);
		tbnImgParm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(tbnImg, tbnImgParm);
		RelativeLayout.LayoutParams pageNoTextParm = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pageNoTextParm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The image takes the page number plus 1 as its ID so the text can be placed below it;
		// an anchor of 0 would count as unset for page 0.
		tbnImg.setId(pageNo+1);
		pageNoTextParm.addRule(RelativeLayout.BELOW, pageNo+1);
		addView(pageNoText, pageNoTextParm);
	}
	
	public int getPageNo() {
		return pageNo;
	}

	public void cleanView() {
		// The image is detached before the bitmap is recycled, so the ImageView no longer draws
		// the recycled bitmap.
		tbnImg.setImageBitmap(null);
		pageNoText.setText(null);
		if (imgBmp != null) {
			imgBmp.recycle();
		}
		imgBmp = null;
		
	}
	
	@Override
	  public void removeAllViews() {
	      super.removeAllViews();
	      
	  }

}

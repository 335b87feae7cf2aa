/*
 * Supplies thumbnail cells for one of two lists: a table of contents with a blank first cell
 * followed by every page, or a list of bookmarked pages. The constructor copies its settings into
 * fields, most of them static, so the last adapter built sets those values for every instance.
 * With bundled thumbnails, the drawable IDs are counted up from thumbnail001. Otherwise each cell
 * starts a BitmapLoadTask by name, wrapped in a LoadedBitmap so a recycled cell's pending load can
 * be cancelled. In reverse reading order, position p shows page NO_OF_PAGE - p + 1.
 */
package hk.velrizo.capricornv2b;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ThumbnailAdapter extends BaseAdapter {
	
	private Context mContext;
	int mGalleryItemBackground;
	/**
	 * Initialised from FlipPage when the class loads, then overwritten by each constructor.
	 */
	static boolean L_TO_R = FlipPage.L_TO_R;
	static int NO_OF_PAGE = FlipPage.NO_OF_PAGE;
	static boolean IS_EXP = FlipPage.IS_EXP;
	static int MAIN_EXP_VER = FlipPage.MAIN_EXP_VER;
	static int PATCH_EXP_VER = FlipPage.PATCH_EXP_VER;
	static float IMG_HEIGHT = FlipPage.IMG_HEIGHT;
	static float IMG_WIDTH = FlipPage.IMG_WIDTH;
	static int GALLERY_HEIGHT = FlipPage.GALLERY_HEIGHT;
	/**
	 * Keeps the page aspect ratio. For example, a 600x800 image and height 200 give 150, but the
	 * constructor replaces it with gw.
	 */
	static int GALLERY_WIDTH = (int)(IMG_WIDTH*GALLERY_HEIGHT/IMG_HEIGHT);
	/**
	 * Zero-pads page numbers to three digits, so 7 becomes "007".
	 */
	NumberFormat pageNoFmt = new DecimalFormat("000");
	boolean IS_GEMINI = false;
	boolean TOC = true;
	int noOfBookmark = 0;

	private LayoutInflater inflater=null;
	
	/**
	 * Both arrays are sized from FlipPage.NO_OF_PAGE when the instance is created, not from the
	 * nop argument.
	 */
	private Integer[] mImageIds = new Integer[FlipPage.NO_OF_PAGE];

	private int[] bookmarkID = new int[FlipPage.NO_OF_PAGE];  
	
	
	public ThumbnailAdapter(Context c, boolean toc, int[] bmkId, int noOfBmk, 
			boolean ltr, int nop, boolean exp, boolean gem, int mev, int pev,
			float ih, float iw, int gh, int gw) {
		TOC = toc;
		L_TO_R = ltr;
		NO_OF_PAGE = nop;
		IS_EXP = exp;
		IS_GEMINI = gem;	
		MAIN_EXP_VER = mev;
		PATCH_EXP_VER = pev;
		IMG_HEIGHT = ih;
		IMG_WIDTH = iw;
		GALLERY_HEIGHT = gh;
		GALLERY_WIDTH = gw;
		// In table-of-contents mode the bookmark array stays zero-filled and is not read.
		if (!TOC) {
			bookmarkID = bmkId;
			noOfBookmark = noOfBmk;
		}
		mContext = c;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!IS_EXP && !IS_GEMINI) {
			// Each index gets the ID one greater than the previous, so index 2 holds thumbnail001
			// + 2.
			for(int i =0;i < NO_OF_PAGE;i++){
				if(i == 0)
					mImageIds[i] = R.drawable.thumbnail001;
				else
					mImageIds[i] = mImageIds[i-1]+1;
			}
		} 
	}// end constructor

	public int getCount() {
		// Position 0 is the blank cell, so page p sits at position p.
		if (TOC) {
			return NO_OF_PAGE+1;	//with an empty cell
		} else {
			return noOfBookmark;
		}
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		
		
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled cell when offered and inflates one only when none is given.
		View vi=convertView;
		if(convertView==null)
			vi = inflater.inflate(R.layout.thumbnail_view, null);
		
		ImageView tbnImg = (ImageView)vi.findViewById(R.id.tbnImage);
		TextView pn = (TextView)vi.findViewById(R.id.tbnText);
		vi.setPadding(0, 0, 0, 0);
		vi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				 GALLERY_HEIGHT+80));
		if (TOC && position == 0) {
			//cleaning the gallery first row
			tbnImg.setImageBitmap(null);
			pn.setText("");
		} else {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inPurgeable = true;
			bfo.inInputShareable = true;
			bfo.inSampleSize=2;
			
			if (!TOC) {
				// In bookmark mode, the list position is replaced by the bookmarked page number.
				position = bookmarkID[position];
			}
			
			// Left to right, page p uses index p - 1. Reversed, position 1 of 10 pages uses index
			// 9, the last thumbnail.
			if(!IS_EXP && !IS_GEMINI){
				if(L_TO_R)
					tbnImg.setImageResource(mImageIds[(position - 1)]);
				else
					tbnImg.setImageResource(mImageIds[NO_OF_PAGE-position]);
			} else {
				// A recycled cell may still hold a loading task from its earlier page; it is
				// cancelled so it cannot fill this cell with the wrong image.
				Drawable drawable = tbnImg.getDrawable();
				if (drawable instanceof LoadedBitmap) {
					LoadedBitmap loadedBmp = (LoadedBitmap)drawable;
					BitmapLoadTask tempTask = loadedBmp.getBitmapLoadTask();
					if (tempTask != null) {
						tempTask.cancel(true);
					}
				}
				tbnImg.setImageBitmap(null);
				BitmapLoadTask task = new BitmapLoadTask(tbnImg, mContext);
				LoadedBitmap loadedBmp = new LoadedBitmap(task);
				tbnImg.setImageDrawable(loadedBmp);
				// For example, position 5 loads "thumbnail005"; reversed with 10 pages it loads
				// "thumbnail006".
				if (L_TO_R)
					task.execute("thumbnail"+pageNoFmt.format(position));
				else
					task.execute("thumbnail"+pageNoFmt.format(NO_OF_PAGE-position+1));
			}
			tbnImg.setLayoutParams(new RelativeLayout.LayoutParams(
					 GALLERY_WIDTH, GALLERY_HEIGHT));
			RelativeLayout.LayoutParams tbnImgParm = new RelativeLayout.LayoutParams(
					GALLERY_WIDTH, GALLERY_HEIGHT);
			tbnImgParm.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
			if (TOC) {
				// Even pages align right and odd pages align left, so neighbouring pages sit side
				// by side.
				if (position%2==0) {
					tbnImgParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				} else {
					tbnImgParm.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				}
			} else {
				tbnImgParm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			tbnImg.setLayoutParams(tbnImgParm);
			if(L_TO_R){pn.setText(String.valueOf(position));}
			else {pn.setText(String.valueOf(NO_OF_PAGE - position + 1));}
			pn.setTextSize(18);
			pn.setTextColor(Color.BLACK);
			pn.setBackgroundResource(android.R.color.darker_gray);
			RelativeLayout.LayoutParams pageNoTextParm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (TOC) {
				if (position%2==0) {
					pageNoTextParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					// The label's margin on the aligned side is half the thumbnail width less 10
					// pixels.
					pageNoTextParm.setMargins(0, 5, GALLERY_WIDTH/2-10, 5);
				} else {
					pageNoTextParm.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					pageNoTextParm.setMargins(GALLERY_WIDTH/2-10, 5, 0, 5);
				}
			} else {
				pageNoTextParm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			// Places the label under the image using the image ID from the inflated layout.
			pageNoTextParm.addRule(RelativeLayout.BELOW, tbnImg.getId());
			pn.setLayoutParams(pageNoTextParm);
		}
		return vi;
		
	}


	
}

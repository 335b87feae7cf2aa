/*
 * Builds the bookshelf entries for downloaded titles. For each position it reuses or inflates an
 * entry view, sets the short title, and shows the remove icon in edit mode. It marks the title now
 * downloading, or one whose zip file is missing or the wrong size, with a dim overlay and an icon.
 * It then starts loading the cover in the background. The cover ImageView holds a LoadedBitmap
 * that points at its load task, which lets a reused view cancel a stale load.
 */
package hk.velrizo.geminiv1b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class BookshelfAdapter extends BaseAdapter{
	/**
	 * Static, so each new adapter replaces the inflater for every instance.
	 */
	private static LayoutInflater inflater = null;
	DnldTitle[] dnldedTitle;
	/**
	 * Serves as the entry count, so it must not exceed dnldedTitle's length, because getView
	 * indexes that array by position.
	 */
	int noOfTitle;
	int COVER_WIDTH;
	int COVER_HEIGHT;
	private Context mContext;
	String dnldingTitle, imgPath;
	boolean editMode;
	int entryWidth;
	public BookshelfAdapter(Context c,int width, int height, DnldTitle[] dt, int not, String dgt,
			boolean em, String imp, int ew ) {
		mContext = c;
		editMode = em;
		dnldedTitle = dt;
		noOfTitle = not;
		dnldingTitle = dgt;
		COVER_WIDTH = width;
		COVER_HEIGHT = height;
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imgPath = imp;
		entryWidth = ew;
	}

	@Override
	public int getCount()
	{
		return noOfTitle;
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View borderView = convertView;
			if(convertView == null)
				borderView = inflater.inflate(R.layout.bookshelf_entry, null);
			
			ImageView bkshfEntryImg = (ImageView)borderView.findViewById(R.id.bkshfEntryImg);
			ImageView overDim = (ImageView)borderView.findViewById(R.id.overDim);
			ImageView brokenFileIcon = (ImageView)borderView.findViewById(R.id.brokenFileIcon);
			ImageView downloadIcon = (ImageView)borderView.findViewById(R.id.downloadIcon);
			ImageView removeIcon = (ImageView)borderView.findViewById(R.id.removeIcon);
			
			TextView bkshfEntryTitle = (TextView)borderView.findViewById(R.id.bkshfEntryTitle);
			RelativeLayout bkshfEntryLayout = (RelativeLayout)borderView.findViewById(R.id.bkshfEntryLayout);
			bkshfEntryLayout.setMinimumWidth(entryWidth);
			
			bkshfEntryLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			bkshfEntryTitle.setText(dnldedTitle[position].getShortTitleName());
			// A reused view may still have a cover load running for its old position; cancelling
			// it keeps a late bitmap off this entry.
			Drawable drawable = bkshfEntryImg.getDrawable();
			if(drawable instanceof LoadedBitmap){
				LoadedBitmap loadedBmp = (LoadedBitmap)drawable;
				BitmapLoadTask bitmapLoadTask = loadedBmp.getBitmapLoadTask();
				if (bitmapLoadTask != null) {
					bitmapLoadTask.cancel(true);
				}
			}
            //Delete Icon properties
            if(editMode)
                removeIcon.setVisibility(View.VISIBLE);
            else
                removeIcon.setVisibility(View.INVISIBLE);
			
            // Title currently being downloaded; otherwise check the downloaded file
			if(dnldedTitle[position].getTitleID().equals(dnldingTitle)){
				downloadIcon.setVisibility(View.VISIBLE);
				brokenFileIcon.setVisibility(View.INVISIBLE);
				overDim.setVisibility(View.VISIBLE);
				overDim.setLayoutParams(new RelativeLayout.LayoutParams(COVER_WIDTH,COVER_HEIGHT));
				// ImageView's integer alpha runs from 0 to 255, so 100 leaves the overlay partly
				// transparent.
				overDim.setAlpha(100);
			}
			else{
				downloadIcon.setVisibility(View.INVISIBLE);
                overDim.setVisibility(View.INVISIBLE);
				boolean validity=true;
				// A file counts as valid only if title.zip exists in the title's folder and its
				// length equals titleSize exactly; a partial 1,000,000 of 1,200,000 bytes shows
				// the broken icon.
				File f = new File(mContext.getExternalFilesDir(null).getAbsolutePath()+"/"
						+dnldedTitle[position].getTitleID()+"/title.zip");
				if(!f.exists()){
					validity = false;
				}else {
					if(f.length() != dnldedTitle[position].getTitleSize()){
						validity = false;
					}
				}
				if(validity){
					overDim.setVisibility(View.INVISIBLE);
					brokenFileIcon.setVisibility(View.INVISIBLE);
				} else{
					brokenFileIcon.setVisibility(View.VISIBLE);
					overDim.setVisibility(View.VISIBLE);
					overDim.setLayoutParams(new RelativeLayout.LayoutParams(COVER_WIDTH,COVER_HEIGHT));
					overDim.setAlpha(100);
				}
			}
			bkshfEntryImg.setImageBitmap(null);
			bkshfEntryImg.setLayoutParams(new RelativeLayout.LayoutParams(COVER_WIDTH,COVER_HEIGHT));
			BitmapLoadTask task = new BitmapLoadTask(bkshfEntryImg, mContext);
			// The placeholder drawable carries the task, so a later getView on this view and the
			// task itself can tell which load owns the image.
			LoadedBitmap loadedBmp = new LoadedBitmap(task);
			bkshfEntryImg.setImageDrawable(loadedBmp);
			// The cover is read from imgPath/titleID/cover.jpg and decoded off the UI thread.
			task.execute(imgPath+"/"+dnldedTitle[position].getTitleID()+"/cover.jpg" );
			
			return borderView;
	}
}

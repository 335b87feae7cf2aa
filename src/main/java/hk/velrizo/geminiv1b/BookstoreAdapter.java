/*
 * Builds the bookstore entries for available titles in reverse array order. Each entry shows the
 * subtitle split onto new lines after full-width colons, the title name, and the price, left blank
 * for free titles. Its cover is loaded in the background with the same cancel-and-replace steps as
 * the bookshelf.
 */
package hk.velrizo.geminiv1b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BookstoreAdapter extends BaseAdapter{
	/**
	 * Static, so every adapter shares the inflater last set by a constructor.
	 */
	private static LayoutInflater inflater = null; 
	private Context mContext;
	DnldTitle[] avlTitle;
	String[] title;

	String[] subTitle;
	String[] price;
	String[] folderName;
	int noOfTitle;
	int COVER_WIDTH, COVER_HEIGHT;
	String imgPath;
	int entryWidth;
	public BookstoreAdapter(Context c,int width, int height, DnldTitle[] at, 
			int not, String imp, int ew) {
		mContext = c;
		avlTitle = at;
		noOfTitle = not;
		COVER_WIDTH=width;
		COVER_HEIGHT=height;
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
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View borderView = convertView;
		if(convertView == null)
			borderView = inflater.inflate(R.layout.bookstore_entry, null);

		ImageView bkstrEntryImg = (ImageView)borderView.findViewById(R.id.bkstrEntryImg);
		TextView bkstrEntrySubtitle = (TextView)borderView.findViewById(R.id.bkstrEntrySubtitle);
		TextView bkstrEntryTitle = (TextView)borderView.findViewById(R.id.bkstrEntryTitle);
		TextView bkstrEntryPrice = (TextView)borderView.findViewById(R.id.bkstrEntryPrice);
		RelativeLayout bkstrEntryLayout = (RelativeLayout)borderView.findViewById(R.id.bkstrEntryLayout);
		bkstrEntryLayout.setMinimumWidth(entryWidth);
		// Entries run in reverse: with noOfTitle 5, position 0 reads index 4 and position 4 reads
		// index 0; a newline follows each full-width colon.
		String newSubTitle = avlTitle[noOfTitle-position-1].getAvlDetlInString(0).replaceAll("︰", "︰\n");
		bkstrEntrySubtitle.setText(newSubTitle);
		bkstrEntryTitle.setText(avlTitle[noOfTitle-position-1].getDnldDetlInString(4));
		// Only the exact string "Free" hides the price; any other value is shown as it is.
		if (avlTitle[noOfTitle-position-1].getAvlDetlInString(1).equals("Free"))
			bkstrEntryPrice.setText("");
		else
			bkstrEntryPrice.setText(avlTitle[noOfTitle-position-1].getAvlDetlInString(1));
		// This cancels a cover load still running from the view's previous position, so it cannot
		// overwrite the new cover.
		Drawable drawable = bkstrEntryImg.getDrawable();
		if(drawable instanceof LoadedBitmap){
			LoadedBitmap loadedBmp = (LoadedBitmap)drawable;
			BitmapLoadTask bitmapLoadTask = loadedBmp.getBitmapLoadTask();
			if (bitmapLoadTask != null) {
				bitmapLoadTask.cancel(true);
			}
		}

		bkstrEntryImg.setImageBitmap(null);
		bkstrEntryImg.setLayoutParams(new RelativeLayout.LayoutParams(COVER_WIDTH,COVER_HEIGHT));
		BitmapLoadTask task = new BitmapLoadTask(bkstrEntryImg, mContext);
		LoadedBitmap loadedBmp = new LoadedBitmap(task);
		bkstrEntryImg.setImageDrawable(loadedBmp);
		// The cover folder is named by the title ID, which is detail 0.
		task.execute(imgPath+"/"+
				avlTitle[noOfTitle-position-1].getDnldDetlInString(0)+"/cover.jpg");
		return borderView;
	}
	
	/**
	 * Adds a newline after every colon, full-width colon, semicolon and tab, so "A:B" becomes
	 * "A:\nB"; none of these characters is special in a regex, and the added newline matches no
	 * later pattern.
	 */
	String textBreakLine(String oldText){
		String[] replaceChar = {":", "︰", ";", "\t"};
		String newText = oldText;
		for (int i = 0; i < replaceChar.length; i++){
			newText = newText.replaceAll(replaceChar[i], replaceChar[i]+"\n");
		}
		return newText;
	}
}

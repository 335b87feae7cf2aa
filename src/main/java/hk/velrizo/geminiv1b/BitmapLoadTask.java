package hk.velrizo.geminiv1b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;

//Bitmap loading Task Class
public class BitmapLoadTask extends AsyncTask<String,Void,Bitmap> {
	NumberFormat pageNoFmt = new DecimalFormat("000");
	private final WeakReference<ImageView> imageViewReference;
	ImageView bmpImgView;
	
	public BitmapLoadTask(ImageView iv, Context c){
		imageViewReference = new WeakReference<ImageView>(iv);
		bmpImgView = iv;
	}
	
	//Asynchronous method to load the bitmap from a file
	protected Bitmap doInBackground(String... params) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// These options let the system reclaim decoded pixels under memory pressure on platforms
		// that honour them.
		bfo.inPurgeable=true;
		bfo.inInputShareable=true;
		// decodeFile returns null for a missing or undecodable file. onPostExecute then sets a
		// null bitmap.
		return BitmapFactory.decodeFile(params[0],bfo);
	}
	
	//Run at the end of the loading method of the ImageView
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
         
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			BitmapLoadTask bitmapLoadTask = getBitmapLoadTask(imageView);
			// Change bitmap only if this process is still associated with it
			if (imageView != null && this == bitmapLoadTask) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
    
	/**
	 * Returns null for a null view, or for one whose drawable is not a LoadedBitmap.
	 */
	private static BitmapLoadTask getBitmapLoadTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoadedBitmap) {
				LoadedBitmap loadedBmp = (LoadedBitmap)drawable;
				return loadedBmp.getBitmapLoadTask();
			}
		}
		return null;
	}
}

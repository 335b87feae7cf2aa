/*
 * Decodes one thumbnail on a background thread through FlipPage.loadBitmap and sets it on an
 * ImageView on the UI thread. The view is held weakly, and the result is applied only while the
 * view's drawable is a LoadedBitmap naming this very task, so a view reused for another cell never
 * gets an older cell's image.
 */
package hk.velrizo.capricornv2b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

//Bitmap loading Task Class
public class BitmapLoadTask extends AsyncTask<String,Void,Bitmap> {
	/**
	 * Weak so a pending task does not keep a discarded view alive; get() returns null once the
	 * view is gone.
	 */
	private final WeakReference<ImageView> imageViewReference;

	public BitmapLoadTask(ImageView iv, Context c){
		imageViewReference = new WeakReference<ImageView>(iv);
	}

	//Loads the thumbnail named params[0] (e.g. "thumbnail007") from the open book's file
	protected Bitmap doInBackground(String... params) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPurgeable=true;
		bfo.inInputShareable=true;
		return FlipPage.loadBitmap(params[0], bfo);
	}

	//Run at the end of the loading method of the ImageView
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		ImageView imageView = imageViewReference.get();
		// Change bitmap only if this task is still associated with the view
		if (imageView != null && this == getBitmapLoadTask(imageView)) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static BitmapLoadTask getBitmapLoadTask(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof LoadedBitmap) {
			return ((LoadedBitmap)drawable).getBitmapLoadTask();
		}
		return null;
	}
}

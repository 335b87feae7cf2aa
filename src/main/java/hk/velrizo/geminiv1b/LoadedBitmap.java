/*
 * A drawable that keeps only a weak reference to the BitmapLoadTask that made it, so the task
 * stays findable without being held alive.
 */
package hk.velrizo.geminiv1b;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class LoadedBitmap extends BitmapDrawable {
	private final WeakReference<BitmapLoadTask> bitmapLoadTaskReference;

	public LoadedBitmap(BitmapLoadTask bitmapLoadTask) {
		bitmapLoadTaskReference = new WeakReference<BitmapLoadTask>(bitmapLoadTask);
	}

	public BitmapLoadTask getBitmapLoadTask() {
		return bitmapLoadTaskReference.get();
	}
}

/*
 * Placeholder drawable that links an ImageView to the BitmapLoadTask loading it, so ImageAdapter
 * can find and cancel a pending load; the weak reference does not keep the task alive.
 */
package hk.velrizo.capricornv2b;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

//////////////////////////////////////////
//class :  Loaded Bitmap
class LoadedBitmap extends BitmapDrawable {
    private final WeakReference<BitmapLoadTask> bitmapLoadTaskReference;

    public LoadedBitmap(BitmapLoadTask bitmapLoadTask) {
        bitmapLoadTaskReference =
            new WeakReference<BitmapLoadTask>(bitmapLoadTask);
    }

    public BitmapLoadTask getBitmapLoadTask() {
        return bitmapLoadTaskReference.get();
    }
}

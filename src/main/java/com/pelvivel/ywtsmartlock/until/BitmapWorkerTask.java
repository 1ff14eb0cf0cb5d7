/*
 * Loads a drawable resource as a bitmap on a background thread and puts it into an ImageView on
 * the UI thread. The view and context are held weakly so a pending task does not keep a closed
 * screen alive. If either is gone when the work runs, nothing is decoded or shown. After loading,
 * the tag passed in is stored on the view so callers can tell which image it now holds.
 */
package com.pelvivel.ywtsmartlock.until;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<Context> mContext;

    private int mResID=0;
    private int mTag=0;
    public BitmapWorkerTask(Context context, ImageView imageView, Integer tag,int resID) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        mResID=resID;
        mTag=tag;
        mContext =new WeakReference<Context>(context);
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap bitmap=null;
        // The view's width and height at this moment are passed as the target size; before layout
        // both are 0.
        if(mContext!=null && imageViewReference!=null) {
            Context context = mContext.get();
            ImageView imageView = imageViewReference.get();
            if (context!=null && imageView != null) {
                bitmap=HYBlueToothPacket.decodeSampledBitmapFromResource(context.getResources(),mResID,imageView.getWidth(),imageView.getHeight());
            }
        }
        return bitmap;
    }

    // Once complete, see if ImageView is available.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap!=null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Bitmap oldBitmap = null;
                // The current drawable must be null or a BitmapDrawable; any other type makes this
                // cast throw ClassCastException.
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                if (drawable != null) {
                    oldBitmap = drawable.getBitmap();
                }
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    // The old bitmap is recycled before the new one is set, so nothing else may
                    // still be drawing it.
                    oldBitmap.recycle();
                }

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                imageView.setTag(Integer.valueOf(mTag));
            }

        }
    }
}

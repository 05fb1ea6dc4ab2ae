package com.quameno.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads an image file scaled down near a requested size (by default the screen size). Each call
 * decodes a new Bitmap; nothing is cached or shared.
 */
public class BitmapManipulator
{
    private String path;
    private int reqWidth, reqHeight;

    public BitmapManipulator(Context context, String path)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.path = path;
        this.reqWidth = dm.widthPixels;
        this.reqHeight = dm.heightPixels;
    }

    public BitmapManipulator(Context context, String path, int reqWidth, int reqHeight)
    {
        this.path = path;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * Decodes the file and shows it in the view. A missing or unreadable file leaves the view as
     * it is.
     */
    public void setImage(ImageView imageView)
    {
        if (path == null)
            return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** The largest power of 2 that keeps both sides at least the requested size. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}

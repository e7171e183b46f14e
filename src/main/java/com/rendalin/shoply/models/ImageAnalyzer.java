package com.rendalin.shoply.models;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

/**
 * Turns each camera frame into a Bitmap for the ImageFound listener, then closes the frame so the
 * camera can deliver the next one.
 */
public class ImageAnalyzer implements ImageAnalysis.Analyzer
{
    ImageFound imageFound;

    public ImageAnalyzer(Context context, ImageFound imageFound)
    {
        this.imageFound = imageFound;
    }

    @Override
    public void analyze(@NonNull ImageProxy image)
    {
        Bitmap bitmap = null;
        try {
            bitmap = image.toBitmap();
        } catch (Exception e) {
        }
        if (bitmap != null)
            imageFound.onImageFound(bitmap);
        else
            imageFound.onImageNotFound();
        image.close();
    }

    public interface ImageFound
    {
        void onImageFound(Bitmap bitmap);

        void onImageNotFound();
    }
}

// Stand-in for Mobile Vision barcode detection (not served here): the frame's bitmap pixels are decoded by ZXing.
// detect returns the one code ZXing finds in the frame, or none.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class BarcodeDetector {
    private BarcodeDetector() {
    }

    public SparseArray<Barcode> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            String text = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            barcodes.append(0, new Barcode(text));
        } catch (NotFoundException e) {
        }
        return barcodes;
    }

    /** ZXing holds nothing between calls, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

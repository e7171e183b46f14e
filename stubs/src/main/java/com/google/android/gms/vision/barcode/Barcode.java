// Stand-in for Mobile Vision barcode detection (not served here): the frame's bitmap pixels are decoded by ZXing.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}

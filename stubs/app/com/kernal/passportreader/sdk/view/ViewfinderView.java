// Stand-in for the vendor's ID-card OCR engine (not served): only the flag the scan screen sets.
package com.kernal.passportreader.sdk.view;

public class ViewfinderView {
    public static boolean isSameScreen = false;
}

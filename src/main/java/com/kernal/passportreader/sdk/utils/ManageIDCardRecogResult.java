package com.kernal.passportreader.sdk.utils;

import kernal.idcard.android.ResultMessage;

/**
 * Turns a recognition result into the text CardsCameraActivity splits.
 */
public class ManageIDCardRecogResult {

    /**
     * "name:value,name:value,..." in card order: 7 fields for a front, 5 for a back.
     */
    public static String managerSucessRecogResult(ResultMessage msg) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < msg.fieldNames.length; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(msg.fieldNames[i]).append(':').append(msg.fieldValues[i]);
        }
        return result.toString();
    }
}

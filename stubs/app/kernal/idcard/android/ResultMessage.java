// Stand-in for the vendor's ID-card OCR engine (not served): what one read of a card side gave.
package kernal.idcard.android;

public class ResultMessage {
    /** Field names and their values, in card order. */
    public final String[] fieldNames;
    public final String[] fieldValues;

    public ResultMessage(String[] fieldNames, String[] fieldValues) {
        this.fieldNames = fieldNames;
        this.fieldValues = fieldValues;
    }
}

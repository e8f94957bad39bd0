// Stand-in for the vendor's ID-card OCR engine (not served): the callbacks of a scan.
package kernal.idcard.camera;

import kernal.idcard.android.ResultMessage;

public interface IScanReturnMessage {
    void scanOCRIdCardSuccess(ResultMessage msg, String[] cardimagepath);

    void scanOCRIdCardError(String error, String[] cardimagepath);

    void authOCRIdCardSuccess(String t);

    void authOCRIdCardError(String t);

    void openCameraError(String s);
}

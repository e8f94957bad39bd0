// Stand-in for the vendor's ID-card OCR engine (not served): which card side is to be read.
package kernal.idcard.camera;

public class CardOcrRecogConfigure {
    private static final CardOcrRecogConfigure INSTANCE = new CardOcrRecogConfigure();
    /** 2 = front of the ID card, 3 = back. */
    private int nMainId = 2;
    private int flag;

    public static CardOcrRecogConfigure getInstance() {
        return INSTANCE;
    }

    public CardOcrRecogConfigure setnMainId(int nMainId) {
        this.nMainId = nMainId;
        return this;
    }

    public int getnMainId() {
        return nMainId;
    }

    public CardOcrRecogConfigure setFlag(int flag) {
        this.flag = flag;
        return this;
    }
}

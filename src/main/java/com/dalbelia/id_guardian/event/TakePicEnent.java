package com.dalbelia.id_guardian.event;

/**
 * Posted on EventBus by the capture screens with the path of the saved picture.
 */
public class TakePicEnent {
    private String picPath;

    public TakePicEnent(String picPath) {
        this.picPath = picPath;
    }

    public String getPicPath() {
        return picPath;
    }
}

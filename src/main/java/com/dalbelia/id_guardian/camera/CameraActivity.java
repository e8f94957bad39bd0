/*
 * Full-screen camera screen that sizes its top bar, preview frame, overlay image and bottom
 * shutter area from the physical screen size, then hosts a CameraPreview inside a FrameLayout.
 * onCreate reads the screen size first. It then either builds the views directly or routes through
 * a runtime request for storage and camera, opening the system settings screen when a permission
 * is permanently denied. Taps on the top-bar icons and the shutter forward to the preview's
 * switch, flash and capture methods. When the preview reports a saved picture through
 * takePicCallBack, the path is posted on the default EventBus and the activity closes.
 */
package com.dalbelia.id_guardian.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbelia.id_guardian.R;
import com.dalbelia.id_guardian.event.TakePicEnent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the preview's capture callback, so the path of a saved photo comes back to this activity
 * through tackPic.
 */
public class CameraActivity extends AppCompatActivity implements CameraPreview.takePicCallBack {
    CameraPreview cameraPreview;
    private ImageView camera_back_img, camera_switch_img, camera_flash_img,camera_bottom_img,camera_head_path;
    private TextView camera_top_txt, camera_bottom_txt;
    private RelativeLayout camera_top_relativelayout;
    private LinearLayout camera_bottom_linear;
    private FrameLayout frameLayout;
    String bottomHintText, headHintText;
    /**
     * Screen size in pixels, filled by setScreenSize; every size and margin in initView is a
     * fraction of these, so they must be set before initView runs.
     */
    private int srcWidth, srcHeight;
    String headTextOne,headTextTwo,hintTextOne,hintTextTwo;
    /**
     * isFlashOpen and isFront are flipped on each tap and start as flash off and front lens; they
     * drive only the icon and overlay images.
     */
    private boolean isFirst = false,isFlashOpen = false,isFront = true;
    public static final int GET_PERMISSIONS = 100;
    /**
     * Both the storage and camera groups must be held before the views are built; the same array
     * is used for the check, the request and the re-check after returning from settings.
     */
    String[][] permissionParams = {
            Permission.Group.STORAGE,
            Permission.Group.CAMERA,
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView below, which is why this
        // runs first.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        hintTextOne = this.getApplicationContext().getString(R.string.take_photo);
        hintTextTwo = this.getApplicationContext().getString(R.string.take_photo_2);
        bottomHintText = hintTextOne;

        headTextOne =  this.getApplicationContext().getString(R.string.check_photo);
        headTextTwo = this.getApplicationContext().getString(R.string.check_photo_2);
        headHintText = headTextOne;
        // An intent extra "type" of exactly "1" switches both the header and the bottom hint to
        // the second pair of strings; any other value or a missing extra keeps the first pair.
        if ("1".equals(getIntent().getStringExtra("type"))){
            bottomHintText = hintTextTwo;
            headHintText = headTextTwo;
        }
        setContentView(R.layout.activity_camera);
        // Runs before initView can be reached on either branch below, so the layout math never
        // sees a zero width or height.
        setScreenSize(this);
        // With permissions already held, the views are built at once; otherwise initView waits for
        // the grant callback or the return from settings.
        if (!AndPermission.hasPermissions(this, permissionParams)) {
            requestPermission();
        } else initView();


    }

    /**
     * Looks up the views from activity_camera and replaces their layout parameters so that
     * proportions follow the screen rather than the XML. It then picks one of three layouts by
     * aspect ratio, creates the preview and wires the click handlers.
     */
    private void initView() {
        camera_top_relativelayout = findViewById(R.id.camera_top_relativelayout);
        camera_back_img = findViewById(R.id.camera_back_img);
        camera_switch_img = findViewById(R.id.camera_switch_img);
        camera_flash_img = findViewById(R.id.camera_flash_img);
        camera_bottom_img = findViewById(R.id.camera_bottom_img);
        camera_top_txt = findViewById(R.id.camera_top_txt);
        camera_bottom_txt = findViewById(R.id.camera_bottom_txt);
        camera_bottom_linear = findViewById(R.id.camera_bottom_linear);
        camera_head_path = findViewById(R.id.camera_head_path);
        // The top bar is 8.7% of screen height; each preview frame's top margin below reuses the
        // same fraction so the frame starts right under the bar.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) (srcHeight*0.087));
        camera_top_relativelayout.setLayoutParams(relativeLayoutParams);

        // The back, switch and flash icons are squares 3% of screen height, e.g. 57 px on a 1920
        // px tall screen; the switch icon sits 15% of the width from the right edge so it clears
        // the flash icon at 5%.
        relativeLayoutParams = new RelativeLayout.LayoutParams((int)(srcHeight*0.03),(int)(srcHeight*0.03));
        relativeLayoutParams.leftMargin = (int)(srcWidth*0.05);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        camera_back_img.setLayoutParams(relativeLayoutParams);
        relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        camera_top_txt.setLayoutParams(relativeLayoutParams);
        camera_top_txt.setText(headHintText);
        relativeLayoutParams = new RelativeLayout.LayoutParams((int)(srcHeight*0.03),(int)(srcHeight*0.03));
        relativeLayoutParams.rightMargin = (int)(srcWidth*0.15);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        camera_switch_img.setLayoutParams(relativeLayoutParams);
        relativeLayoutParams = new RelativeLayout.LayoutParams((int)(srcHeight*0.03),(int)(srcHeight*0.03));
        relativeLayoutParams.rightMargin = (int)(srcWidth*0.05);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        camera_flash_img.setLayoutParams(relativeLayoutParams);
        camera_flash_img.setImageResource(R.drawable.close_flash);


        int picHeight = srcHeight-(int)(srcHeight*0.087)-(int)(srcHeight*0.234)-(int)(srcWidth*1.22);
        if (picHeight<=0)picHeight=0;
        picHeight = picHeight/2;
        // Height over width: 1920/1200 = 1.6 takes the first branch, 2000/1080 ≈ 1.85 the second,
        // and 2160/1080 = 2.0 the third.
        double pixelRatio = (double) srcHeight/ srcWidth;
        LinearLayout.LayoutParams linearLayoutParams;
        // Layout depends on the screen aspect ratio (height / width)
        if (pixelRatio<16d/9d){
            // Preview height is the 4:3 height for the full width (width × 1.3334) unless that
            // exceeds 91.3% of the screen height. For 1200×1920 this gives 1600 against about
            // 1753, so 1600 is used, and the overlay gets the same height so it lines up with the
            // preview.
            if (srcWidth*1.3334<srcHeight*0.913){
                relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (srcWidth * 1.3334));
            }
            else {
                relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (srcHeight * 0.913));
            }
            relativeLayoutParams.addRule(RelativeLayout.BELOW, camera_top_relativelayout.getId());
            camera_head_path.setScaleType(ImageView.ScaleType.FIT_XY);
            camera_head_path.setLayoutParams(relativeLayoutParams);
            camera_head_path.setImageResource(R.drawable.front_person);

            // The preview is created inside each branch, so its frame size comes from the same
            // numbers that branch uses for the overlay and bottom area.
            cameraPreview = new CameraPreview(this);
            frameLayout = findViewById(R.id.frame_layout_content);
            if (srcWidth*1.3334<srcHeight*0.913){
                relativeLayoutParams = new RelativeLayout.LayoutParams(srcWidth, (int) (srcWidth * 1.3334));

            }else {
                relativeLayoutParams = new RelativeLayout.LayoutParams(srcWidth, (int) (srcHeight * 0.913));

            }
            relativeLayoutParams.topMargin = (int)(srcHeight*0.087);
            frameLayout.setLayoutParams(relativeLayoutParams);
            frameLayout.addView(cameraPreview);

            // If more than 12.5% of the height remains under the top bar and a full 4:3 preview,
            // the bottom area fills all the space below the frame. Otherwise it gets a fixed 12.5%
            // height pinned to the bottom. For 1200×1920, 1920 − 167 − 1600 ≈ 153 is not above
            // 240, so the bar is 240 px.
            if (srcHeight-srcHeight*0.087-srcWidth*1.3334>srcHeight*0.125){
                relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                relativeLayoutParams.addRule(RelativeLayout.BELOW, frameLayout.getId());

            }
            else{
                relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(srcHeight*0.125));

            }
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            camera_bottom_linear.setLayoutParams(relativeLayoutParams);
            // The shutter button is a square 8% of screen height in this shorter-screen layout.
            linearLayoutParams = new LinearLayout.LayoutParams((int)(srcHeight*0.08),(int)(srcHeight*0.08));
            linearLayoutParams.topMargin = (int)(srcHeight*0.001);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_img.setLayoutParams(linearLayoutParams);
            linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.topMargin = (int)(srcHeight*0.001);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_txt.setLayoutParams(linearLayoutParams);
            camera_bottom_txt.setText(bottomHintText);

        }else if (pixelRatio<2d&&pixelRatio>=16d/9d){
            // On screens of 16:9 or taller, the overlay spans everything between the top bar and
            // the bottom area instead of matching the preview height.
            relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, camera_top_relativelayout.getId());
            relativeLayoutParams.addRule(RelativeLayout.ABOVE, camera_bottom_linear.getId());
            camera_head_path.setLayoutParams(relativeLayoutParams);

            cameraPreview = new CameraPreview(this);
            frameLayout = findViewById(R.id.frame_layout_content);
            // Here the frame is always the full 4:3 height, e.g. 1080 × 1.3334 = 1440 px. For
            // 1080×2000 the bottom area below it gets 2000 − 174 − 1440 = 386 px.
            relativeLayoutParams = new RelativeLayout.LayoutParams(srcWidth, (int) (srcWidth * 1.3334));
            relativeLayoutParams.topMargin = (int)(srcHeight*0.087);
            frameLayout.setLayoutParams(relativeLayoutParams);
            frameLayout.addView(cameraPreview);

            relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, frameLayout.getId());
            camera_bottom_linear.setLayoutParams(relativeLayoutParams);
            // The shutter grows to 11% of height, with small top margins of 0.4% and 0.2%.
            linearLayoutParams = new LinearLayout.LayoutParams((int)(srcHeight*0.11),(int)(srcHeight*0.11));
            linearLayoutParams.topMargin = (int)(srcHeight*0.004);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_img.setLayoutParams(linearLayoutParams);
            linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.topMargin = (int)(srcHeight*0.002);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_txt.setLayoutParams(linearLayoutParams);
            camera_bottom_txt.setText(bottomHintText);


        }else if (pixelRatio >= 2d){
            relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, camera_top_relativelayout.getId());
            relativeLayoutParams.addRule(RelativeLayout.ABOVE, camera_bottom_linear.getId());
            camera_head_path.setLayoutParams(relativeLayoutParams);
            camera_head_path.setImageResource(R.drawable.front_person);

            cameraPreview = new CameraPreview(this);
            frameLayout = findViewById(R.id.frame_layout_content);
            relativeLayoutParams = new RelativeLayout.LayoutParams(srcWidth,(int)(srcWidth*1.3334));
            relativeLayoutParams.topMargin = (int)(srcHeight*0.087);
            frameLayout.setLayoutParams(relativeLayoutParams);
            frameLayout.addView(cameraPreview);

            relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayoutParams.addRule(RelativeLayout.BELOW, frameLayout.getId());
            camera_bottom_linear.setLayoutParams(relativeLayoutParams);
            // Same 11% shutter as the middle layout, but with margins of 2% and 1% of height, e.g.
            // 43 and 21 px at 2160 tall, to spread over the larger space under the preview.
            linearLayoutParams = new LinearLayout.LayoutParams((int)(srcHeight*0.11),(int)(srcHeight*0.11));
            linearLayoutParams.topMargin = (int)(srcHeight*0.02);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_img.setLayoutParams(linearLayoutParams);
            linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.topMargin = (int)(srcHeight*0.01);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            camera_bottom_txt.setLayoutParams(linearLayoutParams);
            camera_bottom_txt.setText(bottomHintText);
        }


        camera_back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls AppCompatActivity's back handling directly, which leaves without posting
                // any picture event.
                CameraActivity.super.onBackPressed();
            }
        });
        // Each tap asks the preview to change lens and flips isFront; the same overlay image is
        // set on either side.
        camera_switch_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPreview.switchCamera();
                isFront = !isFront;
                if (isFront){
                    camera_head_path.setImageResource(R.drawable.front_person);
                }else {
                    camera_head_path.setImageResource(R.drawable.front_person);
                }
            }
        });
        // The icon follows the local flag, flipped once per tap after operateFlash, rather than a
        // value read back from the preview.
        camera_flash_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPreview.operateFlash();
                isFlashOpen = !isFlashOpen;
                if (isFlashOpen){
                    camera_flash_img.setImageResource(R.drawable.detail_icon_shanguang);
                }else {
                    camera_flash_img.setImageResource(R.drawable.close_flash);
                }
            }
        });
        // The shutter only triggers the preview; the photo's path reaches this activity through
        // tackPic.
        camera_bottom_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPreview.takePicture();
            }
        });

    }


    /**
     * Stores the display size in srcWidth and srcHeight, using the most complete API the running
     * platform version offers.
     */
    public void setScreenSize(Context mContext) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int pW = 0;
        int pH = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point dm = new Point();

            // From API 17, getRealSize includes the areas under the system bars, so the layouts
            // use the full panel; getSize excludes them, and getWidth/getHeight is the fallback
            // below API 13.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(dm);
                pW = dm.x;
                pH = dm.y;
            } else {
                display.getSize(dm);
                pW = dm.x;
                pH = dm.y;
            }
        } else {
            pW = display.getWidth();
            pH = display.getHeight();
        }
        srcWidth = pW;
        srcHeight = pH;
        Log.i("TAG", "方法屏幕:" + srcWidth + "--" + srcHeight);
    }


    /**
     * When isFirst is set, re-checks the permissions on resume and clears the flag so that check
     * runs once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
            if (!AndPermission.hasPermissions(this,permissionParams)) {
                requestPermission();
            }
        }
    }

    /**
     * Request code 5566 is the one passed to the settings screen in requestPermission. On return
     * the views are built if both groups are now held; otherwise the request starts over.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the permission settings screen: ask again, or build the views once granted
        if (requestCode == 5566 && !AndPermission.hasPermissions(this,permissionParams)) {
            requestPermission();
        } else if (requestCode == 5566) {
            initView();
        }
    }

    /**
     * Called by the preview with the saved photo's path; the event is posted before finish so
     * subscribers receive the path as this screen closes.
     */
    @Override
    public void tackPic(String picPath) {
        EventBus.getDefault().post(new TakePicEnent(picPath));
        finish();
    }


    /**
     * A grant leads to initView. A denial only acts when some permission is marked
     * never-ask-again, opening the app's system settings page so the user can enable it there. A
     * plain denial ends here without initView being called.
     */
    void requestPermission(){
        AndPermission.with(this)
                .runtime()
                .permission(permissionParams)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        initView();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(CameraActivity.this, permissions)) {
                            AndPermission.with(CameraActivity.this).runtime().setting().start(5566);

                        }

                    }
                })
                .start();
    }
}

/*
 * Shows a full-screen capture screen that first makes sure storage and camera permissions are
 * granted. Once they are, it sizes its bars and icons as fractions of the physical screen. It then
 * hosts a BillCameraPreview, built with the "oldPicPath" and "idCardId" extras. The preview
 * reports each captured file path through tackPic, which posts a TakePicEnent on EventBus and
 * closes the screen. A denied request can go through the system settings page and come back via
 * onActivityResult before the views are built.
 */
package com.dalbelia.id_guardian.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbelia.id_guardian.R;
import com.dalbelia.id_guardian.event.TakePicEnent;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import org.greenrobot.eventbus.EventBus;

public class BillCameraActivity extends AppCompatActivity implements BillCameraPreview.takePicCallBack {

    private boolean isFirst = false;
    /**
     * Holds the screen size in pixels, filled by setScreenSize. It must be set before initView,
     * because every size there is derived from it.
     */
    private int srcWidth;
    private int srcHeight;

    private FrameLayout frameLayout;

    private RelativeLayout camera_top_relativelayout;
    private ImageView camera_back_img;
    private ImageView camera_flash_img;

    BillCameraPreview billCameraPreview;
    private LinearLayout camera_bottom_linear;
    private ImageView camera_bottom_img;
    private boolean isFlashOpen = false;

    String oldPicPath;
    String idCardId;

    /**
     * Both the storage and the camera groups are required; the screen is built only once every
     * permission in them is granted.
     */
    String[][] permissionParams = {Permission.Group.STORAGE, Permission.Group.CAMERA};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // requestWindowFeature only works before setContentView, which is why this block comes
            // before the layout is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();
            // 全屏显示
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = getIntent();
        // Either extra is null when the caller omits it, and it is passed on to the preview
        // unchanged.
        oldPicPath = intent.getStringExtra("oldPicPath");
        idCardId = intent.getStringExtra("idCardId");

        setContentView(R.layout.activity_bill_camera);

        // This runs before the permission check, so the size is ready whichever path later calls
        // initView.
        setScreenSize(this);


        //判断权限是否已经有
        if (!AndPermission.hasPermissions(this, permissionParams)) {
            //没有，申请权限
            requestPermission();
        } else {
            //已经有权限了,初始化界面
            initView();
        }



    }

    /**
     * Builds the screen. It is reached only after permissions are granted, from onCreate, the
     * grant callback or the settings-page return, so the camera preview is never created without
     * them.
     */
    private void initView() {

        camera_top_relativelayout = findViewById(R.id.camera_top_relativelayout);
        camera_back_img = findViewById(R.id.camera_back_img);
        camera_flash_img = findViewById(R.id.camera_flash_img);
        camera_bottom_img = findViewById(R.id.camera_bottom_img);
        camera_bottom_linear = findViewById(R.id.camera_bottom_linear);

        // The top bar is 8.7% of the screen height; for example, on 1920 px this gives (int)
        // 167.04 = 167 px.
        RelativeLayout.LayoutParams camera_top_relativelayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (srcHeight * 0.087));
        camera_top_relativelayout.setLayoutParams(camera_top_relativelayoutParams);


        // Icons are squares 3% of the screen height, with a side margin of 5% of the width; for
        // example, on 1080x1920 that is 57 px icons and 54 px margins.
        RelativeLayout.LayoutParams camera_back_img_params = new RelativeLayout.LayoutParams((int) (srcHeight * 0.03), (int) (srcHeight * 0.03));
        camera_back_img_params.leftMargin = (int) (srcWidth * 0.05);
        camera_back_img_params.addRule(RelativeLayout.CENTER_VERTICAL);
        camera_back_img.setLayoutParams(camera_back_img_params);


        RelativeLayout.LayoutParams camera_flash_img_params = new RelativeLayout.LayoutParams((int) (srcHeight * 0.03), (int) (srcHeight * 0.03));
        camera_flash_img_params.rightMargin = (int) (srcWidth * 0.05);
        camera_flash_img_params.addRule(RelativeLayout.CENTER_VERTICAL);
        camera_flash_img_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        camera_flash_img.setLayoutParams(camera_flash_img_params);
        camera_flash_img.setImageResource(R.drawable.camera_icon_shanguang_close);  //默认关闭

        int frameHeight = srcHeight - (int) (srcHeight * 0.087) - (int) (srcHeight * 0.234) - (int) (srcWidth * 1.22);
        if (frameHeight <= 0){
            frameHeight = 0;
        }
        frameHeight = frameHeight/2;


        billCameraPreview = new BillCameraPreview(this,oldPicPath,idCardId);

        frameLayout = findViewById(R.id.frame_layout_content);
        // The preview frame is given the full screen size in pixels, not just the space between
        // the bars.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(srcWidth, srcHeight);
        frameLayout.setLayoutParams(relativeLayoutParams);
        frameLayout.addView(billCameraPreview);


        camera_back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen as a Back press would, without posting any picture event.
                BillCameraActivity.super.onBackPressed();
            }
        });

        camera_flash_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows a local flag that starts false, matching the closed icon set
                // above, rather than asking the preview for the real flash state.
                billCameraPreview.operateFlash();
                isFlashOpen = !isFlashOpen;
                if (isFlashOpen) {
                    camera_flash_img.setImageResource(R.drawable.camera_icon_shanguang);
                } else {
                    camera_flash_img.setImageResource(R.drawable.camera_icon_shanguang_close);
                }
            }
        });

        camera_bottom_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured path comes back asynchronously through tackPic, not from this call.
                billCameraPreview.takePicture();
            }
        });
    }

    /**
     * API 17 and later use getRealSize, which includes the system bars. API 13 to 16 use getSize,
     * which leaves out the decor. Older versions use the deprecated getWidth and getHeight.
     */
    public void setScreenSize(Context context) {
        int w = 0;
        int h = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // 13以上
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17及以上
                display.getRealSize(size);
                w = size.x;
                h = size.y;
            } else { // 13到17
                display.getSize(size);
                w = size.x;
                h = size.y;
            }
        } else { // 13以下
            w = display.getWidth();
            h = display.getHeight();
        }
        srcWidth = w;
        srcHeight = h;
        Log.i("TAG", "方法屏幕:" + srcWidth + "--" + srcHeight);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst == true) {    //权限弹窗返回或者从授权页返回
            isFirst = false;
            if (!AndPermission.hasPermissions(this, permissionParams)) {
                requestPermission();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5566 matches the code used to open the settings page in requestPermission. On return, it
        // checks again and asks again while anything is still missing, or builds the screen.
        if (requestCode == 5566) {
            if (!AndPermission.hasPermissions(this, permissionParams)) {
                requestPermission();
            } else {
                initView();
            }
        }
    }

    @Override
    public void tackPic(String picPath) {
        // Subscribers get the new picture path before the screen closes and hands control back to
        // the caller.
        EventBus.getDefault().post(new TakePicEnent(picPath));
        finish();
    }

    void getOldPicPath(){

    }


    /**
     * 请求权限
     */
    void requestPermission() {
        // If the grant succeeds, the views are built. If it is denied and some permission is
        // marked never-ask-again, the settings page opens and its result comes back in
        // onActivityResult with 5566. A plain denial does neither, so the screen stays without
        // views.
        AndPermission.with(this)
                .runtime()
                .permission(permissionParams)     //存储和摄像头权限
                .onGranted(permissions -> {
                    //获得权限后，初始化界面
                    initView();
                })
                .onDenied(permissions -> {
                    // A permission the user has always denied cannot be asked for by dialog again,
                    // so the settings page is the only way to grant it.
                    if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                        //当有始终拒绝的权限时，跳转到设置页手动授权
                        AndPermission.with(this)
                                .runtime()
                                .setting()
                                .start(5566);
                        return;
                    }

                })
                .start();
    }
}

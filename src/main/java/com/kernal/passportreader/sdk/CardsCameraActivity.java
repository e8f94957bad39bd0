/*
 * Runs a camera screen that scans an identity card by OCR and returns the parsed fields to the
 * calling activity. The integer string extra "type" sets scanType: 1 scans only the front, 2 only
 * the back, and 0 the front then the back. ScanCardsView drives the camera and reports through the
 * IScanReturnMessage callbacks, which fill one shared ResultBean and finish with RESULT_OK. In a
 * two-sided scan the first success switches the recognition configuration to the back side and
 * flips the outline image, and the second success returns both sides. Camera and storage
 * permissions are checked first, and the scan view is built only once they are granted, either
 * here or in the grant callback. A Handler shows guidance hints and holds each one for 1.5
 * seconds.
 */
package com.kernal.passportreader.sdk;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.kernal.passportreader.sdk.model.ResultBean;
import com.kernal.passportreader.sdk.utils.CardScreenUtil;
import com.kernal.passportreader.sdk.utils.ManageIDCardRecogResult;
import com.kernal.passportreader.sdk.view.ScanCardsView;
import com.kernal.passportreader.sdk.view.ViewfinderView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

import kernal.idcard.android.ResultMessage;
import kernal.idcard.camera.CardOcrRecogConfigure;
import kernal.idcard.camera.IScanReturnMessage;
import kernal.idcard.camera.UritoPathUtil;

/**
 * 摄像头
 */
public class CardsCameraActivity extends AppCompatActivity implements IScanReturnMessage, View.OnClickListener {
    private static final String TAG = "CameraActivity";

    /**
     * Static, so its value outlives this activity instance. It is false while a two-sided scan
     * waits for the back and is set back to true once a final result is built.
     */
    public static boolean isScanFront = true;

    /**
     * Screen size in pixels, read once in onCreate; layoutView sizes the icons, margins and
     * outline as fractions of these two values.
     */
    private int width, height;

    ScanCardsView scanICamera;

    FrameLayout frame_layout_content;

    /**
     * outline is the card-shaped guide image; ChangeView flips it from the front image to the back
     * image.
     */
    ImageView camera_back_img, camera_flash_img, outline;
    private boolean isOpenFlash = false;
    private boolean isOpendetectLightspot = false;    //是否开启了光斑检测
    private boolean isFlashOpen = false; //闪光灯是否打开
    /**
     * Only used when scanType is 0: false means the next success is the front side, true means the
     * front is done and the next success ends the scan.
     */
    private boolean isFinishRecog = false;
    /**
     * Chooses between the front and the back wording in the hint messages shown by mHelperHandler.
     */
    private boolean isRecogFront = true;
    /**
     * Holds every parsed field; in a two-sided scan it carries the front fields over to the back
     * pass and is saved across recreation.
     */
    ResultBean bean;//回传里面一些图片数据的bean

    private boolean isFirst = false;

    @Override
    public void scanOCRIdCardSuccess(ResultMessage msg, String[] cardimagepath) {
        // Vibrates for 200 ms on each success, so the user also feels the switch from the front
        // side to the back side.
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
        // Recreated if null so the setters below always have a target.
        if(bean == null){
            bean = new ResultBean();
        }
        // First success of a two-sided scan: record the front, switch the recogniser to the back
        // configuration and restart OCR; the activity stays open for the second pass.
        if (scanType == 0 && !isFinishRecog) {
            isFinishRecog = true;
            isRecogFront = false;
            isScanFront = false;
            // The pair nMainId 3 and flag 2 is used wherever this class configures the back side;
            // the front side uses 2 and 1.
            CardOcrRecogConfigure.getInstance().setnMainId(3).setFlag(2);
            Toast.makeText(getApplicationContext(), "请拍摄反面", Toast.LENGTH_SHORT).show();
            // Runs the flip animation on the outline; the flag argument passed here does not
            // change which image is shown.
            ChangeView(2);
            scanICamera.starOcr();
            // resultType 0 is set only here, so the bean returned after the back pass still
            // reports 0.
            bean.setResultType(0);
            String[] split = ManageIDCardRecogResult.managerSucessRecogResult(msg).split(",");
            // Seven fields map in order to name, sex, nation, birth date, address, id number and
            // the front copy flag.
            if (split != null && split.length == 7) {
                String[] name = split[0].split(":");
                String[] sex = split[1].split(":");
                String[] nation = split[2].split(":");
                String[] introdate = split[3].split(":");
                String[] address = split[4].split(":");
                String[] idnumber = split[5].split(":");
                String[] isfrontcopy = split[6].split(":");
                // cardimagepath needs at least 3 entries here, or this throws. Entry 0, the full
                // path, is not kept: it is stored as "".
                String str2 = cardimagepath[1];
                String str3 = cardimagepath[2];
                if (name.length > 1) {
                    bean.setName(name[1]);
                } else {
                    bean.setName("");
                }
                if (sex.length > 1) {
                    bean.setSex(sex[1]);
                } else {
                    bean.setSex("");
                }
                if (nation.length > 1) {
                    bean.setNation(nation[1]);
                } else {
                    bean.setNation("");
                }
                if (introdate.length > 1) {
                    bean.setBirth(introdate[1]);
                } else {
                    bean.setBirth("");
                }
                if (address.length > 1) {
                    bean.setAddress(address[1]);
                } else {
                    bean.setAddress("");
                }
                if (idnumber.length > 1) {
                    bean.setIdNo(idnumber[1]);
                } else {
                    bean.setIdNo("");
                }
                if (isfrontcopy.length > 1) {
                    bean.setIsFrontCopy(isfrontcopy[1]);
                } else {
                    bean.setIsFrontCopy("");
                }
                bean.setFrontFullPath("");
                bean.setFrontCutPath(str2);
                bean.setFrontHeadPath(str3);
            }

        } else {
            // Reached on any success when scanType is 1 or 2, or on the second success of a
            // two-sided scan; every path through here ends with setResult and finish.
            isScanFront = true;
            String[] split = ManageIDCardRecogResult.managerSucessRecogResult(msg).split(",");

            // Front-only scan: the same seven-field parse as the first pass above, with resultType
            // 1.
            if (scanType == 1) {
                bean.setResultType(1);
                if (split != null && split.length == 7) {
                    String[] name = split[0].split(":");
                    String[] sex = split[1].split(":");
                    String[] nation = split[2].split(":");
                    String[] introdate = split[3].split(":");
                    String[] address = split[4].split(":");
                    String[] idnumber = split[5].split(":");
                    String[] isfrontcopy = split[6].split(":");
                    // As in the first pass, cardimagepath needs at least 3 entries: index 1 is
                    // stored as the cut image and index 2 as the head image.
                    String str2 = cardimagepath[1];
                    String str3 = cardimagepath[2];
                    if (name.length > 1) {
                        bean.setName(name[1]);
                    } else {
                        bean.setName("");
                    }
                    if (sex.length > 1) {
                        bean.setSex(sex[1]);
                    } else {
                        bean.setSex("");
                    }
                    if (nation.length > 1) {
                        bean.setNation(nation[1]);
                    } else {
                        bean.setNation("");
                    }
                    if (introdate.length > 1) {
                        bean.setBirth(introdate[1]);
                    } else {
                        bean.setBirth("");
                    }
                    if (address.length > 1) {
                        bean.setAddress(address[1]);
                    } else {
                        bean.setAddress("");
                    }
                    if (idnumber.length > 1) {
                        bean.setIdNo(idnumber[1]);
                    } else {
                        bean.setIdNo("");
                    }
                    if (isfrontcopy.length > 1) {
                        bean.setIsFrontCopy(isfrontcopy[1]);
                    } else {
                        bean.setIsFrontCopy("");
                    }
                    bean.setFrontFullPath("");
                    bean.setFrontCutPath(str2);
                    bean.setFrontHeadPath(str3);
                }
            }

            // Back-only scan: five fields map in order to issuing organization, validity, start
            // date, end date and the back copy flag.
            if (scanType == 2) {
                bean.setResultType(2);
                if (split != null && split.length == 5) {
                    String[] issue = split[0].split(":");
                    String[] validate = split[1].split(":");
                    String[] startdate = split[2].split(":");
                    String[] enddate = split[3].split(":");
                    String[] isbackcopy = split[4].split(":");
                    // Back results keep index 0 as the full image and index 1 as the cut image, so
                    // cardimagepath needs at least 2 entries; a null entry becomes "".
                    String imgpath1 = cardimagepath[0];
                    String imgpath2 = cardimagepath[1];
                    if (issue == null || issue.length < 2) {
                        bean.setIssuingOrganization("");
                    } else {
                        bean.setIssuingOrganization(issue[1]);
                    }

                    if (validate == null || validate.length < 2) {
                        bean.setExpiryDate("");
                    } else {
                        bean.setExpiryDate(validate[1]);
                    }

                    if (startdate == null || startdate.length < 2) {
                        bean.setStartDate("");
                    } else {
                        bean.setStartDate(startdate[1]);
                    }
                    if (enddate == null || enddate.length < 2) {
                        bean.setEndDate("");
                    } else {
                        bean.setEndDate(enddate[1]);
                    }
                    if (isbackcopy == null || isbackcopy.length < 2) {
                        bean.setIsBackCopy("");
                    } else {
                        bean.setIsBackCopy(isbackcopy[1]);
                    }
                    if (imgpath1 != null) {
                        bean.setBackFullPath(imgpath1);
                    } else {
                        bean.setBackFullPath("");
                    }
                    if (imgpath2 != null) {
                        bean.setBackCutPath(imgpath2);
                    } else {
                        bean.setBackCutPath("");
                    }
                }
            }

            // Second pass of a two-sided scan: the bean already holds the front fields from the
            // first pass, so this adds the back fields and the result carries both sides.
            if (scanType == 0) {
                if (split != null && split.length == 5) {
                    String[] issue = split[0].split(":");
                    String[] validate = split[1].split(":");
                    String[] startdate = split[2].split(":");
                    String[] enddate = split[3].split(":");
                    String[] isbackcopy = split[4].split(":");
                    String imgpath1 = cardimagepath[0];
                    String imgpath2 = cardimagepath[1];
                    if (issue == null || issue.length < 2) {
                        bean.setIssuingOrganization("");
                    } else {
                        bean.setIssuingOrganization(issue[1]);
                    }

                    if (validate == null || validate.length < 2) {
                        bean.setExpiryDate("");
                    } else {
                        bean.setExpiryDate(validate[1]);
                    }

                    if (startdate == null || startdate.length < 2) {
                        bean.setStartDate("");
                    } else {
                        bean.setStartDate(startdate[1]);
                    }
                    if (enddate == null || enddate.length < 2) {
                        bean.setEndDate("");
                    } else {
                        bean.setEndDate(enddate[1]);
                    }
                    if (isbackcopy == null || isbackcopy.length < 2) {
                        bean.setIsBackCopy("");
                    } else {
                        bean.setIsBackCopy(isbackcopy[1]);
                    }
                    if (imgpath1 != null) {
                        bean.setBackFullPath(imgpath1);
                    } else {
                        bean.setBackFullPath("");
                    }
                    if (imgpath2 != null) {
                        bean.setBackCutPath(imgpath2);
                    } else {
                        bean.setBackCutPath("");
                    }
                }
            }
            // Returned with RESULT_OK whether or not the field count matched; in a mismatch the
            // caller gets a bean with only the fields that were set earlier.
            Intent mIntent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("ResultBean", bean);
            mIntent.putExtra("resultbundle", b);
            // The caller finds the data under "resultbundle" → "ResultBean".
            CardsCameraActivity.this.setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    @Override
    public void scanOCRIdCardError(String error, String[] cardimagepath) {
        Intent mIntent = new Intent();
        mIntent.putExtra("error", error);
        CardsCameraActivity.this.setResult(RESULT_OK, mIntent);

    }

    @Override
    public void authOCRIdCardSuccess(String t) {

    }

    @Override
    public void authOCRIdCardError(String t) {
        Intent mIntent = new Intent();
        mIntent.putExtra("error", t);
        CardsCameraActivity.this.setResult(RESULT_OK, mIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String picPath = UritoPathUtil.getImageAbsolutePath(getApplicationContext(), uri);
            scanICamera.importPicRecog(picPath);

        } else if (requestCode == 5566) {
            // Still missing: ask again. Granted on the settings screen: the request is granted at
            // once, and its callback builds the scan view.
            requestPermission();
        }
    }

    /**
     * The flash icon and the torch follow isFlashOpen. Each tap flips it. The import text calls
     * this from the layout.
     */
    @Override
    public void onClick(View v) {
        // The back button calls finish without a new result, so the caller gets whatever setResult
        // last stored, or RESULT_CANCELED if it was never called.
        if (v == camera_back_img) {
            finish();
        } else if (v == camera_flash_img) {
            isFlashOpen = !isFlashOpen;
            if (isFlashOpen) {
                camera_flash_img.setImageResource(R.drawable.detail_icon_shanguang);
                scanICamera.managerFlashLight(true);
            } else {
                camera_flash_img.setImageResource(R.drawable.close_flash);
                scanICamera.managerFlashLight(false);
            }
        } else if (v.getId() == R.id.import_pic_txt) {
            // A picture picked here comes back as request 9 and is recognised from its file.
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 9);
        }

    }

    @Override
    public void openCameraError(String s) {

    }

    TextView bottomHintText;

    /**
     * 0 scans the front then the back, 1 scans the front only and 2 scans the back only. onCreate
     * parses it from the "type" string extra, so a missing or non-numeric extra throws
     * NumberFormatException.
     */
    int scanType = 0;

    /**
     * Out and in halves of the outline flip, loaded in onCreate on both the fresh path and the
     * restore path, because ChangeView uses them.
     */
    AnimatorSet mRightOutSet, mLeftInSet;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag and the title feature are both set before setContentView;
        // requestWindowFeature fails once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideBottomUIMenu();
        setContentView(R.layout.activity_idcardscan);

        width = CardScreenUtil.getScreenResolution(this).x;

        height = CardScreenUtil.getScreenResolution(this).y;

        bean = new ResultBean();
        scanType = Integer.parseInt(getIntent().getStringExtra("type"));
        // A saved "scanType" exists only after the front of a two-sided scan; onSaveInstanceState
        // always writes "2" in that case. This path restores the front fields in bean and resumes
        // on the back side with isFinishRecog true, so the next success ends the scan.
        if (savedInstanceState != null && savedInstanceState.getString("scanType") != null) {
            bean = (ResultBean) savedInstanceState.getSerializable("bean");
            mRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out);
            mLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_in);
            int savedScanType = Integer.parseInt(savedInstanceState.getString("scanType"));
            initView();
            // The view must exist before layoutView, which adds it to frame_layout_content.
            scanICamera = new ScanCardsView(this);
            scanICamera.managerSpotDection(true);
            scanICamera.setIScan(this);
            scanICamera.startCamera();
            if (savedScanType == 1) {
                CardOcrRecogConfigure.getInstance().setnMainId(2).setFlag(1);
                isRecogFront = true;
                isScanFront = true;
                layoutView(1);
            }
            if (savedScanType == 2) {
                CardOcrRecogConfigure.getInstance().setnMainId(3).setFlag(2);
                isRecogFront = false;
                isScanFront = false;
                isFinishRecog = true;
                layoutView(2);
            }

        } else {
            mRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out);
            mLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_in);
            // Defaults to the front configuration, which types 0 and 1 keep and type 2 overrides
            // just below.
            CardOcrRecogConfigure.getInstance().setnMainId(2).setFlag(1);

            if (scanType == 1) {
                CardOcrRecogConfigure.getInstance().setnMainId(2).setFlag(1);
                isRecogFront = true;
                isScanFront = true;
            }
            if (scanType == 2) {
                CardOcrRecogConfigure.getInstance().setnMainId(3).setFlag(2);
                isRecogFront = false;
                isScanFront = false;
            }


            // Without both permission groups, building the view is left to the grant callback in
            // requestPermission; with them it happens here at once.
            if (!AndPermission.hasPermissions(this, permissionParams)) {
                requestPermission();
            } else {
                initView();
                scanICamera = new ScanCardsView(this);
                scanICamera.managerSpotDection(true);

                // Type 0 starts on the front, so it shares the front layout and configuration with
                // type 1.
                if (scanType == 1 || scanType == 0) {
                    CardOcrRecogConfigure.getInstance().setnMainId(2).setFlag(1);
                    isRecogFront = true;
                    layoutView(1);
                    isScanFront = true;
                } else {
                    CardOcrRecogConfigure.getInstance().setnMainId(3).setFlag(2);
                    isRecogFront = false;
                    layoutView(2);
                    isScanFront = false;
                }
                scanICamera.setIScan(this);
                scanICamera.startCamera();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (scanType == 0 && !isScanFront) {
            outState.putString("scanType", "2");
            outState.putSerializable("bean", bean);
        }
    }



    /**
     * Looks up the views that layoutView positions; it must run after setContentView and before
     * layoutView.
     */
    private void initView() {
        frame_layout_content = findViewById(R.id.frame_layout_content);

        camera_back_img = findViewById(R.id.camera_back_img);
        camera_flash_img = findViewById(R.id.camera_flash_img);

        bottomHintText = findViewById(R.id.bottom_hint_text);

        outline = findViewById(R.id.img_outline);
    }

    /**
     * Places the controls by screen fractions. Example in portrait at 1080x1920: icons are
     * (int)(1080*0.03)=32 px square, top margins are (int)(1920*0.05)=96 px and the outline is
     * (int)(1920*0.75)=1440 px tall. In landscape at 1920x1080 the icons are 32 px and the outline
     * is (int)(1920*0.92)=1766 px wide.
     */
    private void layoutView(int flag) { //flag为1代表正面，为2代表反面
        if (CardScreenUtil.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            /**---------------摄像头界面 布局代码--------------------*/

            //闪关灯拍照
            RelativeLayout.LayoutParams flashimgLayoutParams = new RelativeLayout.LayoutParams((int) (width * 0.03), (int) (width * 0.03));
            flashimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            flashimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            flashimgLayoutParams.topMargin = (int) (height * 0.05);
            flashimgLayoutParams.rightMargin = (int) (height * 0.05);
            camera_flash_img.setLayoutParams(flashimgLayoutParams);
            camera_flash_img.setImageResource(R.drawable.close_flash);
            camera_flash_img.setOnClickListener(this);

            //返回键
            RelativeLayout.LayoutParams backimgLayoutParams = new RelativeLayout.LayoutParams((int) (width * 0.03), (int) (width * 0.03));
            backimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            backimgLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
            backimgLayoutParams.topMargin = (int) (height * 0.05);
            backimgLayoutParams.leftMargin = (int) (height * 0.05);
            camera_back_img.setLayoutParams(backimgLayoutParams);
            camera_back_img.setImageResource(R.drawable.icon_back);
            camera_back_img.setOnClickListener(this);

            //提示文字
            RelativeLayout.LayoutParams bottomtextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bottomtextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomtextLayoutParams.bottomMargin = (int) (height * 0.05);
            bottomtextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bottomHintText.setLayoutParams(bottomtextLayoutParams);
            if (flag == 1) {
                bottomHintText.setText("请将身份证正面置于此区域内并对齐边缘");
            } else {
                bottomHintText.setText("请将身份证反面置于此区域内并对齐边缘");
            }


            //框
            RelativeLayout.LayoutParams outlineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (height * 0.75));
            outlineLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            outline.setLayoutParams(outlineLayoutParams);
            if (flag == 1) {
                outline.setImageResource(R.drawable.outline_front);
            } else {
                outline.setImageResource(R.drawable.outline_back);
            }
        } else {

            //返回键
            RelativeLayout.LayoutParams backimgLayoutParams = new RelativeLayout.LayoutParams((int) (height * 0.03), (int) (height * 0.03));
            backimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            backimgLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
            backimgLayoutParams.leftMargin = (int) (width * 0.05);
            backimgLayoutParams.topMargin = (int) (width * 0.05);
            camera_back_img.setLayoutParams(backimgLayoutParams);
            camera_back_img.setOnClickListener(this);

            //闪关灯拍照
            RelativeLayout.LayoutParams flashimgLayoutParams = new RelativeLayout.LayoutParams((int) (height * 0.03), (int) (height * 0.03));
            flashimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            flashimgLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
            flashimgLayoutParams.rightMargin = (int) (width * 0.05);
            flashimgLayoutParams.topMargin = (int) (width * 0.05);
            flashimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            camera_flash_img.setLayoutParams(flashimgLayoutParams);
            camera_flash_img.setImageResource(R.drawable.close_flash);
            camera_flash_img.setOnClickListener(this);

            // Set only in the landscape branch; nothing in this class resets it.
            ViewfinderView.isSameScreen = true;

            //提示文字
            RelativeLayout.LayoutParams bottomtextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bottomtextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomtextLayoutParams.bottomMargin = (int) (height * 0.22);
            bottomtextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bottomtextLayoutParams.addRule(RelativeLayout.RIGHT_OF);
            bottomHintText.setLayoutParams(bottomtextLayoutParams);
            // The landscape hint is fixed to two lines to match the explicit line break in its
            // text.
            bottomHintText.setLines(2);
            if (flag == 1) {
                bottomHintText.setText("　　请将身份证正面\n置于此区域内并对齐边缘");
            } else {
                bottomHintText.setText("　　请将身份证反面\n置于此区域内并对齐边缘");
            }


            RelativeLayout.LayoutParams outlineLayoutParams = new RelativeLayout.LayoutParams((int) (width * 0.92), RelativeLayout.LayoutParams.WRAP_CONTENT);
            outlineLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            outline.setLayoutParams(outlineLayoutParams);
            if (flag == 1) {
                outline.setImageResource(R.drawable.outline_front);
            } else {
                outline.setImageResource(R.drawable.outline_back);
            }
        }

        // Needs scanICamera to be non-null, because ViewGroup.addView rejects a null child. Call
        // it once per ScanCardsView, because a view that already has a parent cannot be added
        // again.
        frame_layout_content.addView(scanICamera, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Plays the out animation on the outline, and when it ends swaps in the back outline image and
     * plays the in animation.
     */
    private void ChangeView(final int flag) {
        // A large camera distance keeps a 3D flip from looking stretched or clipped; with a
        // density of 3 this gives 48000.
        float scale = getResources().getDisplayMetrics().density * 16000;
        outline.setCameraDistance(scale);
        mRightOutSet.setTarget(outline);
        mRightOutSet.start();
        mRightOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLeftInSet.setTarget(outline);
                outline.setImageResource(R.drawable.outline_back);
                mLeftInSet.start();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
            if (!AndPermission.hasPermissions(this, permissionParams)) {
                requestPermission();
            }
        }
        // Paired with onPause: the camera is released on each pause and restarted, with the
        // callback re-registered, on each resume once the scan view exists.
        if (scanICamera != null) {
            scanICamera.setIScan(this);
            scanICamera.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanICamera != null) {
            scanICamera.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanICamera != null) {
            // Called only if the scan view was built, that is, after permissions were granted.
            scanICamera.destroyService();
        }
    }

    protected void hideBottomUIMenu() {
        // API 12 to 18 can only hide the navigation bar; API 19 and later also get immersive mode
        // and a translucent navigation bar. API 11 and below change nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static final int GET_PERMISSIONS = 100;
    /**
     * Both groups must be granted before the scan view is built; onCreate and onResume check them,
     * and requestPermission asks for them.
     */
    String[][] permissionParams = new String[][]{Permission.Group.STORAGE, Permission.Group.CAMERA};

    /**
     * Messages 101 to 105 each set a hint and then lock out further hints until message 106
     * arrives 1500 ms later. Hints that arrive while locked are dropped, not queued. Example: 104
     * at 0 s shows its hint, 105 at 0.5 s is ignored, 106 at 1.5 s clears the lock, and the next
     * hint is shown.
     */
    public Handler mHelperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 106 only clears the lock; it matches none of the branches below, so the current hint
            // text stays.
            if (msg.what == 106) {
                isHandlerSent = false;
            }

            if (isHandlerSent) {
                return;
            }

            if (msg.what == 101) {
                bottomHintText.setText("请保证光线充足");
                isHandlerSent = true;
                mHelperHandler.sendEmptyMessageDelayed(106, 1500);
            } else if (msg.what == 102) {
                // Restores the default guide text for the current side, in the same portrait or
                // landscape wording that layoutView uses.
                if (CardScreenUtil.getScreenOrientation(CardsCameraActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
                    if (isRecogFront) {
                        bottomHintText.setText("请将身份证正面置于此区域内并对齐边缘");
                    } else {
                        bottomHintText.setText("请将身份证反面置于此区域内并对齐边缘");
                    }
                } else {
                    if (isRecogFront) {
                        bottomHintText.setText("　　请将身份证正面\n置于此区域内并对齐边缘");
                    } else {
                        bottomHintText.setText("　　请将身份证反面\n置于此区域内并对齐边缘");
                    }
                }
                isHandlerSent = true;
                mHelperHandler.sendEmptyMessageDelayed(106, 1500);
            } else if (msg.what == 103) {
                if (isRecogFront) {
                    bottomHintText.setText("请置入身份证正面");
                } else {
                    bottomHintText.setText("请置入身份证反面");
                }
                isHandlerSent = true;
                mHelperHandler.sendEmptyMessageDelayed(106, 1500);
            } else if (msg.what == 104) {
                bottomHintText.setText("请靠近拍摄");
                isHandlerSent = true;
                mHelperHandler.sendEmptyMessageDelayed(106, 1500);
            } else if (msg.what == 105) {
                bottomHintText.setText("请调整拍摄角度");
                isHandlerSent = true;
                mHelperHandler.sendEmptyMessageDelayed(106, 1500);
            }
        }

    };

    /**
     * True while a hint is held on screen; only message 106 clears it.
     */
    private boolean isHandlerSent = false;

    /**
     * On grant, builds the scan view the same way onCreate does when permissions are already held,
     * and keeps the recognition configuration set earlier in onCreate. On denial it opens the
     * system settings screen only if a permission is permanently denied; the result comes back as
     * request 5566. Otherwise the screen stays without a camera view.
     */
    void requestPermission() {
        AndPermission.with(CardsCameraActivity.this).runtime().permission(permissionParams).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                initView();
                scanICamera = new ScanCardsView(CardsCameraActivity.this);
                scanICamera.managerSpotDection(true);

                if (scanType == 1 || scanType == 0) {
                    isRecogFront = true;
                    layoutView(1);
                    isScanFront = true;
                } else {
                    isRecogFront = false;
                    layoutView(2);
                    isScanFront = false;
                }
                scanICamera.setIScan(CardsCameraActivity.this);
                scanICamera.startCamera();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                if (AndPermission.hasAlwaysDeniedPermission(CardsCameraActivity.this, permissions)) {
                    AndPermission.with(CardsCameraActivity.this).runtime().setting().start(5566);
                }
            }
        }).start();
    }
}

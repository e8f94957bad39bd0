/*
 * Shows a live camera preview on a SurfaceView and saves a photo by keeping the next preview frame
 * instead of using a shutter capture. Surface callbacks and the activity's pause and resume open
 * the camera through BillCameraSetting, apply its parameters, and start a handler loop that asks
 * for autofocus every 2.5 seconds. takePicture only raises a flag, and onPreviewFrame then turns
 * the next frame into a PNG file under the app's external files directory. The saved path goes
 * back to the hosting activity through takePicCallBack, so the constructor's context must be a
 * BillCameraActivity that implements that interface.
 */
package com.dalbelia.id_guardian.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BillCameraPreview extends SurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback

{
	SurfaceHolder mHolder;
	public Camera mCamera;
	private List<Camera.Size> list;
	private int orientation;
	private int screenRotation;
	private int tempScreenRotation = -1;
	/**
	 * Despite its name, this tracks whether operateFlash last switched the flash on, not whether
	 * the camera is open.
	 */
	private boolean cameraOpen = false;
	private boolean isFinishActivity = false;
	private boolean isSurfaceCreate = false;
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Set by takePicture and cleared by the first preview frame that sees it, so one request saves
	 * one frame.
	 */
	private boolean isTakePicture=false;
	private int rotation;
	private Camera.Size cameraSize;
	public Context mContext;
	private Vibrator mVibrator;
	public WeakReference<BillCameraActivity> mOuter;
	public MyHandler myHandler;
	takePicCallBack takePicCallBack;
	/**
	 * Path of an earlier photo, deleted only after a new photo has been written.
	 */
	String oldPicPath;
	/**
	 * Becomes part of both the folder name and the file name of every saved photo.
	 */
	String billConfId_quality;


	public BillCameraPreview(Context context,String picPath,String billConfId_quality) {
		super(context);
		// 获取Context对象
		this.mContext = context;
		this.oldPicPath=picPath;
		this.billConfId_quality=billConfId_quality;
		// Both casts throw ClassCastException unless the context is a BillCameraActivity that
		// implements takePicCallBack.
		this.takePicCallBack=(takePicCallBack) context;
		// 获取当前Activity的弱引用
		mOuter = new WeakReference<BillCameraActivity>((BillCameraActivity) mContext);
		// 获取SurfaceHolder对象。应该实现SurfaceHolder.Callback接口，并重写其中的方法
		mHolder = getHolder();
		
		// 添加SurfaceHolder.Callback接口的实现对象，追踪Surface的变动情况
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        WindowManager windowManager = (WindowManager)mContext.getSystemService(mContext.WINDOW_SERVICE);
		
		// 获取屏幕当前方向
		screenRotation = windowManager.getDefaultDisplay().getRotation();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceCreate = true;
		// The camera may already be open from cameraOnResume, and opening it a second time is
		// avoided.
		if (mCamera == null) {
			// 打开一个Camera对象
			mCamera = BillCameraSetting.getInstance(mContext.getApplicationContext()).open(cameraId, mCamera);
		}
		
		BillCameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(mCamera,
				mHolder, mOuter.get(), BillCameraPreview.this);
		if (myHandler == null) {
			myHandler = new MyHandler(BillCameraPreview.this,mContext.getApplicationContext());
		}
		
		// Starts the focus loop at once; MyHandler queues each later round itself.
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Message message = new Message();
		message.what = 1001;
		// surfaceCreated's focus loop is dropped first, so one loop runs, not two.
		myHandler.removeMessages(1001);
		myHandler.sendMessage(message);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceCreate = false;
		//停止Camera运行，并释放资源。
		BillCameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(mCamera);
		// 取消所有消息
		
		myHandler.removeMessages(1001);
		myHandler.removeCallbacksAndMessages(null);
		// Cleared so the next surfaceCreated or cameraOnResume opens a new camera, and so a
		// pending focus message finds null and stops.
		mCamera = null;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		//只要isTakePicture为TRUE，就用当前预览帧保存照片
		if (isTakePicture) {
			// 只处理一帧
			isTakePicture=false;
			
			// Read from the camera at capture time so the NV21 width and height match the length
			// of the frame data.
			cameraSize = camera.getParameters().getPreviewSize();
			rotation = BillCameraSetting.getInstance(mContext.getApplicationContext()).setCameraDisplayOrientation(
					screenRotation);
			
			String photoResult = savePicture(data, cameraSize, rotation);
			if (photoResult != "") {
				takePicCallBack.tackPic(photoResult);
			}
		}
 
	}

	/**
	 * Releases the camera and stops the focus loop; cameraOnResume must follow before the preview
	 * or a capture can work again.
	 */
	public void cameraOnPause() {
		// 取消预览
		if (mCamera != null) {
			BillCameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(mCamera);
			// 取消所有消息
			myHandler.removeMessages(1001);
			myHandler.removeCallbacksAndMessages(null);
			// Released above: resume opens the camera again.
			mCamera = null;
		}
	}

	public void cameraOnResume() {

		if (mCamera == null) {
			// 打开一个Camera对象
			mCamera = BillCameraSetting.getInstance(mContext.getApplicationContext()).open(cameraId, mCamera);
		}
		
		BillCameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(mCamera,
				mHolder, mOuter.get(), BillCameraPreview.this);
		if (myHandler == null) {
			myHandler = new MyHandler(BillCameraPreview.this,
					mContext.getApplicationContext());
		}
		
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}

	/**
	 * Flips between on and off with each call, based only on the local flag and not on the
	 * camera's real flash mode.
	 */
	public void operateFlash() {
		if (cameraOpen == false) {
			BillCameraSetting.getInstance(mContext.getApplicationContext()).openCameraFlash(mCamera);
		} else {
			BillCameraSetting.getInstance(mContext.getApplicationContext()).closedCameraFlash(mCamera);
		}

		cameraOpen = cameraOpen == false ? true : false;
	}

	/**
	 * Stops and releases the current camera, toggles between the back and front ids, then opens
	 * and sets up the other camera on the same holder.
	 */
	public void switchCamera() {
		// 关闭当前Camera对象
		if (mCamera != null) {
			BillCameraSetting.getInstance(mContext.getApplicationContext()).stopPreview(mCamera);
			BillCameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(mCamera);
		}
		// Any id other than the front one switches to the front.
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		// 打开一个Camera对象
		mCamera = BillCameraSetting.getInstance(mContext.getApplicationContext()).open(cameraId, mCamera);
		BillCameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(mCamera,
				mHolder, mOuter.get(), BillCameraPreview.this);

		if (myHandler == null) {
			myHandler = new MyHandler(BillCameraPreview.this,
					mContext.getApplicationContext());
		}
		
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}
	
	public void setZoom(boolean isZoom)
	{
		// Does nothing when no camera is open or the camera cannot zoom.
		if (mCamera!=null && mCamera.getParameters().isZoomSupported()==true) {
			Camera.Parameters parameters = mCamera.getParameters(); 
			if (isZoom) {
				// 放大到最大缩放值的40%
				parameters.setZoom((int)(mCamera.getParameters().getMaxZoom()*0.4));
			}
			else {
				parameters.setZoom(0);
			}
			mCamera.setParameters(parameters);	
		}
}

	/**
	 * Encodes the NV21 frame to an in-memory JPEG at quality 100, decodes it into a bitmap, writes
	 * it as a PNG, and returns the path, or an empty string if writing fails.
	 */
	public String savePicture(byte[] data, Camera.Size size, int rotation) {
		Bitmap cameraBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which a camera frame does
		// not need.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width,
				size.height, null);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100,
				stream);
		cameraBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0,
				stream.size(),options);
		Matrix matrix = new Matrix();
		matrix.reset();
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			if (rotation == 90) {// 横屏
				matrix.setRotate(90);
			} else if (rotation == 180) {// 竖屏
				matrix.setRotate(180);
			} else if (rotation == 270) {// 横屏倒置
				matrix.setRotate(270);
			}
		} else {// 另一摄像头,照片左右镜像显示
			if (rotation == 90) {// 横屏
				float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
				matrix.setValues(mirrorY);
				matrix.postRotate(90);
			} else if (rotation == 180) {// 竖屏
				matrix.setRotate(180);
			} else if (rotation == 270) {// 横屏倒置
				matrix.setRotate(90);
			}
		}
		// With billConfId_quality "7" the folder is <external files dir>/billPhotos/IdCardId_7/.
		String picPath = getContext().getApplicationContext().getExternalFilesDir(null)+"/billPhotos/IdCardId_"+billConfId_quality+"/";
		// The timestamp has one-second resolution, so two captures within the same second get the
		// same name and the second overwrites the first.
		String name="Travel_IdCardId_"+billConfId_quality+"—"+getFormatDate();
		
		String photoPath =picPath+name+ ".png";

		File folder = new File(picPath);
		// mkdirs also creates any missing parent folders, such as billPhotos on the first save.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(photoPath);
		try (BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file))) {
			cameraBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			
			//如果旧照片存在, 则删除
			if (oldPicPath!="" 
					&& oldPicPath!=null) {
				File oldfile = new File(oldPicPath);
				if (oldfile.exists()) {
					oldfile.delete();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing was saved: the empty name keeps onPreviewFrame from reporting a capture.
			return "";
		} finally {
			// Runs on both the success path and the failure path; the bitmap is not needed after
			// the file is written.
			if (cameraBitmap != null && cameraBitmap.isRecycled() != true) {
				cameraBitmap.recycle();
			}
		}
		return photoPath;
	}
	
	/**
	 * 获取格式化的日期
	 */
	public static String getFormatDate() 
	{
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return	format.format(new Date());

	}
	
	/**
	 * Holds the preview only weakly, so queued focus messages do not keep a finished view alive.
	 */
	static class MyHandler extends Handler {
		private WeakReference<BillCameraPreview> mOuterPreview;
		private Context appContext;
		Toast toast= null;
		
		public MyHandler(BillCameraPreview billCameraPreview,
				Context appContext) {
			mOuterPreview = new WeakReference<BillCameraPreview>(
					billCameraPreview);
			this.appContext = appContext;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each 1001 message starts autofocus and queues the next one 2500 ms later. The loop
			// ends when the view is gone, when mCamera is null, or when its messages are removed.
			if (msg.what == 1001) {
				if (mOuterPreview.get() != null
						&& mOuterPreview.get().mCamera != null) {
					BillCameraSetting.getInstance(appContext).autoFocus(
							mOuterPreview.get().mCamera);
					mOuterPreview.get().myHandler.sendEmptyMessageDelayed(1001,
							2500);
				}
			}
		}
	}
	
	/**
	 * The photo comes from whichever preview frame arrives next, so the camera must be previewing
	 * for a capture to happen.
	 */
	public void takePicture()
	{
		//标记下一帧预览数据用于拍照
		isTakePicture = true;
	}

	/**
	 * 获取照片名
	 */
	private String getPicName(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		// Removing the separators leaves 14 digits in yyyyMMddHHmmss order.
		return sDateFormat.format(new java.util.Date()).toString().replace("-", "").replace(" ", "").replace(":", "");
	}
	
	/**
	 * Implemented by the hosting activity, whose tackPic receives the path of each saved photo.
	 */
	interface takePicCallBack{
		public void tackPic(String picPath);
	}
}

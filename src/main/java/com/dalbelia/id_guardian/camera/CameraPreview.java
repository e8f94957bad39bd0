/*
 * Shows a live camera preview, keeps refocusing it, and on request turns the next preview frame
 * into a cropped, rotated head image saved as a PNG. The surface callbacks and the activity's
 * pause and resume methods open the camera through CameraSetting, apply its parameters and start a
 * focus loop. Surface destruction and pause close the camera and clear the handler's queue.
 * takePicture only sets a flag; onPreviewFrame consumes it, calls savePicture, and passes the
 * saved path to the hosting activity through takePicCallBack.
 */
package com.dalbelia.id_guardian.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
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

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback, PreviewCallback {
	SurfaceHolder mHolder;
	public Camera mCamera;
	public WeakReference<CameraActivity> mOuter;

	/**
	 * Read once in the constructor and later handed to CameraSetting in onPreviewFrame to work out
	 * how far a saved frame must be rotated.
	 */
	private int screenRotation;
	private int tempScreenRotation = -1;
	public Context mContext;
	private byte[] cameraData;
	private Size cameraSize;
	public MyHandler myHandler;
	private boolean cameraOpen = false; // 判断闪光灯状态
	private boolean isFinishActivity = false;
	private boolean isSurfaceCreate = false;
	/**
	 * Starts on the front camera; switchCamera toggles it, and savePicture picks its mirroring and
	 * crop origin from it.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

	private List<Size> list;
	private int rotation;
	/**
	 * Set by takePicture and cleared by the first preview frame that sees it, so each request
	 * saves exactly one frame.
	 */
	private boolean isTakePicture = false;
	private int orientation;
	takePicCallBack takePicCallBack; // 拍照回调
	private Vibrator mVibrator;

	// 拍照后的回调.
	interface takePicCallBack {
		void tackPic(String filename);
	}

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context) {
		super(context);
		mContext = context;
		// The context must be a CameraActivity that implements takePicCallBack, or these casts
		// throw ClassCastException.
		takePicCallBack = (takePicCallBack) context;
		mOuter = new WeakReference<CameraActivity>((CameraActivity) context);
		// 得到SurfaceHolder对象
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		screenRotation = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceCreate = true;
		if (null == mCamera) {
			mCamera = CameraSetting.getInstance(mContext.getApplicationContext())
					.open(cameraId, mCamera);
		}
		// 设置相机参数.
		CameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(
				mCamera, mHolder, mOuter.get(), this);

		if (null == myHandler) {
			myHandler = new MyHandler(this, mContext.getApplicationContext());
		}
		// Message 1001 starts the focus loop: MyHandler focuses, then reposts 1001 every 2500 ms
		// while a camera is held.
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Message msg = new Message();
		msg.what = 1001;
		// Relies on surfaceCreated, which always runs before surfaceChanged, having created
		// myHandler. Its pending 1001 is dropped first, so one focus loop runs, not two.
		myHandler.removeMessages(1001);
		myHandler.sendMessage(msg);

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceCreate = false;
		CameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(mCamera);
		// Clearing the queue before nulling mCamera stops the focus loop from reaching a released
		// camera.
		myHandler.removeMessages(1001);
		myHandler.removeCallbacksAndMessages(null);
		mCamera = null;

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isTakePicture) {
			isTakePicture = false;// 确保这次点击只进一次
			// The size comes from the camera that delivered the frame, so the NV21 buffer is read
			// with matching dimensions.
			cameraSize = camera.getParameters().getPreviewSize();
			// savePicture handles 90, 180 and 270; any other value leaves the matrix at identity,
			// so the image is not rotated.
			rotation = CameraSetting.getInstance(mContext.getApplicationContext())
					.setCameraDisplayOrientation(screenRotation);
			String filename = savePicture(data, cameraSize, rotation);
			if (filename != "")
				takePicCallBack.tackPic(filename);
		}
	}

	public void cameraOnPause() {
		if (null != mCamera) {
			CameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(mCamera);
			myHandler.removeMessages(1001);
			myHandler.removeCallbacksAndMessages(null);
			// Released above: resume opens the camera again.
			mCamera = null;
		}
	}

	/**
	 * Mirrors surfaceCreated; the camera is reopened only if cameraOnPause or surfaceDestroyed
	 * released it.
	 */
	public void cameraOnResume() {
		if (null == mCamera) {
			mCamera = CameraSetting.getInstance(mContext.getApplicationContext()).open(
					cameraId, mCamera);
		}
		// 设置相机参数.
		CameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(
				mCamera, mHolder, mOuter.get(), this);

		if (null == myHandler) {
			myHandler = new MyHandler(this, mContext.getApplicationContext());
		}
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}

	// 静态Handler持有弱引用,避免内存泄漏。
	static class MyHandler extends Handler {
		/**
		 * A weak reference, so queued messages don't keep the view alive; once it is cleared
		 * nothing reposts 1001 and the loop ends.
		 */
		private WeakReference<CameraPreview> mOuterPreview;
		Toast toast = null;
		private Context appContext;

		public MyHandler(CameraPreview preview, Context context) {
			mOuterPreview = new WeakReference<CameraPreview>(preview);
			appContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				if (mOuterPreview.get() != null
						&& mOuterPreview.get().mCamera != null) {
					CameraSetting.getInstance(appContext).autoFocus(
							mOuterPreview.get().mCamera);
					mOuterPreview.get().myHandler.sendEmptyMessageDelayed(1001,
							2500);
				}
			}
		}
	}

	// 提供闪光灯开关.
	public void operateFlash() {
		if (cameraOpen == false) {
			CameraSetting.getInstance(mContext.getApplicationContext()).openCameraFlash(
					mCamera);
		} else {
			CameraSetting.getInstance(mContext.getApplicationContext()).closedCameraFlash(
					mCamera);
		}
		// The flag flips after either call whatever it did, so it tracks the last request rather
		// than the hardware state.
		cameraOpen = !cameraOpen;
	}

	// 切换摄像头.
	public void switchCamera() {
		// The current camera is stopped and released before the other facing is opened.
		if (mCamera != null) {
			CameraSetting.getInstance(mContext.getApplicationContext()).stopPreview(
					mCamera);
			CameraSetting.getInstance(mContext.getApplicationContext()).closeCamera(
					mCamera);
		}
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		// After the toggle, for example, a front camera is replaced by the back one, and its
		// parameters are set again below.
		mCamera = CameraSetting.getInstance(mContext.getApplicationContext()).open(
				cameraId, mCamera);
		CameraSetting.getInstance(mContext.getApplicationContext()).initCameraParamters(
				mCamera, mHolder, mOuter.get(), this);

		if (null == myHandler) {
			myHandler = new MyHandler(this, mContext.getApplicationContext());
		}
		myHandler.sendEmptyMessageDelayed(1001, 0);
	}

	// 变焦.
	public void setZoom(boolean isZoom) {
		if (null != mCamera) {
			if (mCamera.getParameters().isZoomSupported()) {

				Parameters parameters = mCamera.getParameters();
				// 焦距
				if (isZoom) {
					// Zoom goes to 40% of the maximum, truncated; a maximum of 30 gives 12.
					parameters.setZoom((int) (mCamera.getParameters()
							.getMaxZoom() * 0.4));
				} else {
					parameters.setZoom(0);
				}
				mCamera.setParameters(parameters);

			}
		}
	}

	// yuv转bitmap,进行裁切存储.达到只取人头像
	public String savePicture(byte[] data, Size previewSize, int orientation) {

		// 创建图片工场
		Options factoryOptions = new Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888.
		factoryOptions.inPreferredConfig = Config.RGB_565;
		factoryOptions.inPurgeable = true;
		factoryOptions.inInputShareable = true;
		YuvImage image = new YuvImage(data, ImageFormat.NV21,
				previewSize.width, previewSize.height, null);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
		// A YuvImage can be compressed to JPEG, so the NV21 frame goes through JPEG at full
		// quality to become a decodable Bitmap.
		image.compressToJpeg(rect, 100, stream);
		Bitmap mBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(),
				0, stream.size(), factoryOptions);
		
		//旋转图片的处理
        Matrix matrix = new Matrix();
		matrix.reset();
		if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {

			// 前置摄像头 前置图片矩阵归位
			if (orientation == 90) {
				// 前置摄像头: 先水平镜像再旋转
				matrix.setValues(new float[] {         
						-1, 0, 0, 0, 1, 0, 0, 0, 1 });
				// setValues mirrors x first and postRotate then applies the turn, so a front frame
				// at 90 is flipped horizontally before rotating.
				matrix.postRotate(90);
			} else if (orientation == 180) {
				matrix.setRotate(180);
			} else if (orientation == 270) {
				matrix.setRotate(90);
			}
	} else{

			if (orientation == 90) {
				matrix.setRotate(90);
			} else if (orientation == 180) {
				matrix.setRotate(180);
			} else if (orientation == 270) {
				matrix.setRotate(270);
			}
		}

		// 前后摄像头使用不同的裁切起点
		Bitmap headBitmap;
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			// The back-camera crop starts at 14% of width and height and spans 67% by 73%; a
			// 640x480 frame gives x=89, y=67, w=428, h=350, and the matrix is applied to that
			// region with filtering.
			headBitmap = Bitmap.createBitmap(mBitmap, (int) (mBitmap.getWidth() * 0.14), (int) (mBitmap.getHeight()*0.14), (int) (mBitmap.getWidth() * 0.67),
					(int) (mBitmap.getHeight() * 0.73), matrix, true);

		} else {
			// The front-camera crop starts further right at 19% of width and 13% of height; at
			// 640x480 that is x=121, y=62, and 121+428 still fits in 640.
			headBitmap = Bitmap.createBitmap(mBitmap, (int) (mBitmap.getWidth() * 0.19), (int) (mBitmap.getHeight()*0.13), (int) (mBitmap.getWidth() * 0.67),
					(int) (mBitmap.getHeight() * 0.73), matrix, true);

		}
		// 图像保存目录
		String dirPath = getContext().getApplicationContext().getFilesDir()
				+ "/Dalbelia/photos/temp/";
		// The name is fixed, so each capture overwrites the previous head image.
		String filePath = dirPath + "takePic_head.png";
		File fileDir = new File(dirPath);
		if (!fileDir.exists()) {
			// If the directory cannot be made, opening the stream below throws, and the catch
			// returns the empty name.
			fileDir.mkdirs();
		}
		// 保存人头像到本地
		File saveFile = new File(filePath);
		try (BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(saveFile))) {
			headBitmap.compress(CompressFormat.PNG, 100, bos);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing was saved: the empty name keeps onPreviewFrame from reporting a capture.
			return "";
		} finally {
			// Runs whether the write succeeded or failed, freeing the cropped bitmap's pixels once
			// it has been written or abandoned.
			if (null != headBitmap && !headBitmap.isRecycled()) {
				headBitmap.recycle();
			}
		}
		return filePath;
	
	}

	/**
	 * No capture happens here; the next preview frame delivered to onPreviewFrame does the work.
	 */
	public void takePicture() {
		isTakePicture = true;
	}
	/**
	 * Formats the current time and strips the separators, leaving a 14-digit year-to-second
	 * string.
	 */
	private String getPicName(){
		Date date = new Date() ;
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  String time = sdf.format(date).toString().replace("-", "").
				  			replace(" ", "").
				  				replace(":", "");
		  return time;
	}
}

package co.ixveza.paipai_huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity for using the camera preview, inside the app.
 * It shows the CameraPreview view and handles the camera photo taking.
 */
public class CameraView2 extends Activity {
	/**
	 * Null when the camera could not be opened; the take button then does nothing.
	 */
	private Camera mCamera;
	/** True from a take until its picture arrives, so a second tap can't start a second shot. */
	private boolean mTaking;
	private CameraPreview mPreview;
	private RelativeLayout layer;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);          
  
		// Create an instance of Camera
		mCamera = getCameraInstance();
  
		// Create our Preview view and add it to the preview layout.
		mPreview = new CameraPreview(this, mCamera);
		RelativeLayout preview = (RelativeLayout) findViewById(R.id.PreviewLayout);
		preview.addView(mPreview);
 
		layer = (RelativeLayout) findViewById(R.id.tutorialLayout);
		ImageButton CloseTutPage = (ImageButton) findViewById(R.id.CloseTut);
		CloseTutPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				layer.setVisibility(View.INVISIBLE);
			}
		});
    
		ImageButton TakeButton = (ImageButton) findViewById(R.id.PhotoTake);
		TakeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mCamera != null && !mTaking) {
					mTaking = true;
					mCamera.takePicture(null, null,mPicture);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera for other apps and for this screen's next start.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}
  
	/**
	 * Stops the preview before decoding, then restarts it. The restart also runs when data is
	 * null, so the preview always resumes after a shot.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {  
		public void onPictureTaken(byte[] data, Camera camera) {  
			if (data != null) { 
				mCamera.stopPreview();
				Log.i("Unity","onPictureTaken");
      
				BitmapFactory.Options opt = new BitmapFactory.Options();  
				opt.inJustDecodeBounds = false;  
				Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
      
				// Rotation happens before saving, so the stored JPEG is already upright. The saved
				// file is not this one.
				picture = rotationBitmap(picture);
				saveBitmap(picture);
			}  
  
			//Restart preview, otherwise after taking a picture, the preview will be stop
			camera.startPreview();  
			mTaking = false;
		}  
	};
  
	/** Opens the default camera */
	private Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e)
		{
      // Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
  
	//Bitmap Rotation   
	public Bitmap rotationBitmap(Bitmap picture){  
		Matrix matrix = new Matrix();  
		// A 90-degree turn swaps the sides: a 4000x3000 capture comes out 3000x4000.
		matrix.postRotate(90);

		Log.i("Unity","picture width:\t" + picture.getWidth() + " picture height:\t" + picture.getHeight());

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(picture, picture.getWidth(),picture.getHeight(), true);
		Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);  
		return rotatedBitmap;  
	}  
  
	//Save photo 
	public void saveBitmap(Bitmap bitmap){
		Log.i("Unity","saveBitmap");

		try{
			// mkdirs also creates DCIM when it is missing.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
			if (!dir.exists())
			{
				dir.mkdirs();
			}
  
			String tmp;  
			long currentTime;
  
			currentTime = System.currentTimeMillis();
			// The file is named by the millisecond, so two saves in the same millisecond write to
			// the same file.
			tmp = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera/"+currentTime+".jpg";
  
			FileOutputStream fOut = new FileOutputStream(tmp);
  
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,fOut);
			try
			{
				fOut.flush();
				fOut.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Runs only if the stream opened; the scan broadcast makes the gallery list the new
			// file.
			sendToGallery(this,tmp);
		}
  
		catch (FileNotFoundException e){
			e.printStackTrace(); 
		}
	}  
  
	//Gallery Refresh 
	public void sendToGallery(Context ctx, String path){
		Log.i("Unity","sendToGallery");

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri imgUri = Uri.fromFile(new File(path));
		intent.setData(imgUri);
		ctx.sendBroadcast(intent);  
		Log.i("Unity","Path:\t" + path);
	}
  
  
}

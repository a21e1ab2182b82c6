/*
 * A full-screen camera screen opened from Unity. It shows a live preview on a SurfaceView, takes a
 * JPEG, rotates it, saves it under DCIM/Camera, asks the media scanner to index it, sends the file
 * path to a Unity object through UnitySendMessage("OnFinishLoadTexture") and finishes. Instead of
 * taking a photo, the user can pick a gallery image, whose path is sent the same way; Close and
 * Back send "Error". The intent extras "side", "Gameobject" and "ShowTutorial" set it up. The
 * surface callbacks own the camera: surfaceCreated opens it, surfaceChanged configures it and
 * starts the preview, and surfaceDestroyed releases it.
 */
package co.ixveza.paipai_huawei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements SurfaceHolder.Callback,Camera.AutoFocusCallback  {
	/**
	 * Null whenever no camera is open; the surface callbacks set and clear it, and the shutter and
	 * surfaceChanged check it first.
	 */
	private Camera camera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private RelativeLayout layer;
	private Button NextPage;
	private Button BackPage;
	private TextView TutorialText;
	private ImageView TutorialPage;
	/**
	 * The 1-based tutorial page now shown; ChangePage draws pages 1 to 5.
	 */
	private int TutorialPageIndex;
	/**
	 * Static, so it keeps its value across recreate() and later launches whose extras lack "side".
	 * It is passed to Camera.open as the camera id and picks the rotation direction in
	 * rotationBitmap.
	 */
	private static int CurrentCamSide;
	/**
	 * The Unity object that receives every OnFinishLoadTexture message, whether it carries a path
	 * or "Error".
	 */
	private String RtnGameObject;
	/** True from a shutter press until its picture arrives, so a second press can't start a second shot. */
	private boolean TakingPicture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;   

		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);

		setContentView(R.layout.activity_main);

		layer = (RelativeLayout)findViewById(R.id.tutorialLayout);
		// The launch intent must carry an extras bundle, since getExtras() is dereferenced here
		// without a check. With an empty bundle, CurrentCamSide keeps its earlier value, which
		// starts at 0.
		if(!getIntent().getExtras().isEmpty())
		{
			CurrentCamSide = getIntent().getExtras().getInt("side"); 
		}
		RtnGameObject= getIntent().getExtras().getString("Gameobject");
		Log.i("Unity", "RtnGameObject:\t"+ RtnGameObject);
		// This only registers the surface callbacks; the camera opens later, once the surface
		// exists.
		initView();
		ImageButton TakeButton =(ImageButton) findViewById(R.id.PhotoTake);

		TakeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// The camera buttons do nothing while the tutorial layer is showing. The shutter
				// also does nothing without a camera or while a shot is under way.
				if(layer.getVisibility()!= View.VISIBLE && camera != null && !TakingPicture)
				{
					Log.i("Unity","OnClick imagebutton1");
					TakingPicture = true;
					// takePicture stops the preview; the jpeg callback restarts it and clears
					// TakingPicture.
					camera.takePicture(null, null, jpeg);
				}
			}
		});

		ImageButton SwitchCamera=(ImageButton) findViewById(R.id.SwitchCamera);
		SwitchCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if(layer.getVisibility()!= View.VISIBLE)
				{
					Log.i("Unity","OnClick SwitchCamera");
					// This toggles between camera ids 0 and 1 and writes the new id into this
					// activity's own intent. recreate() reuses that intent, so the new onCreate
					// reads it, and surfaceDestroyed releases the old camera first.
					if(CurrentCamSide ==0)
					{
						getIntent().putExtra("side", 1);
					}
					else
					{
						getIntent().putExtra("side", 0);
					}
					getIntent().putExtra("Gameobject", RtnGameObject);

					recreate();
				}
			}
		});

		ImageButton CloseView =(ImageButton) findViewById(R.id.CloseCameraView);
		CloseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if(layer.getVisibility()!= View.VISIBLE)
				{
					Log.i("Unity","onClick CloseView");
					// Unity gets "Error" here, meaning that no image was produced.
					UnityPlayer.UnitySendMessage(RtnGameObject, "OnFinishLoadTexture", "Error");
					finish();
				}

			}
		});

		ImageButton OpenPhotoLibrary=(ImageButton) findViewById(R.id.ViewPhotoLibrary);
		OpenPhotoLibrary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if(layer.getVisibility() != View.VISIBLE)
				{
					Intent i  = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 1; the result comes back in onActivityResult.
					startActivityForResult(i, 1);
				}
			}
		});
		
		ImageButton OpenTutorial =(ImageButton) findViewById(R.id.InfoTutorial);
		OpenTutorial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Opening the tutorial from the info button always starts on page 1.
				TutorialPageIndex=1;
				layer.setVisibility(View.VISIBLE);
				ChangePage(TutorialPageIndex);
			}
		});
		
		NextPage = (Button)findViewById(R.id.buttonNextPage);
		BackPage = (Button)findViewById(R.id.buttonBackPage);
		TutorialPage = (ImageView)findViewById(R.id.TutPage);
		TutorialText = (TextView)findViewById(R.id.tutorialText);
		
		// A Japanese display language gets five tutorial pages, and any other language gets three.
		if(Locale.getDefault().getDisplayLanguage().compareTo("日本語") == 0 )
		{
			NextPage.setOnClickListener(new View.OnClickListener()
			{
				 @Override
				public void onClick(View arg0)
		        {
				        // On page 5, Next hides the overlay and sets the index to 1; the increment
				        // then makes it 2, so page 2 is loaded behind the hidden overlay. The info
				        // button and ShowTutorial reset to page 1 before showing it again.
				        if(TutorialPageIndex==5)
				        {
				        	layer.setVisibility(View.INVISIBLE);
				        	TutorialPageIndex = 1;
				        }
				 		TutorialPageIndex =  TutorialPageIndex +1;
						ChangePage(TutorialPageIndex);
		        }
			});
		}
		else
		{
			NextPage.setOnClickListener(new View.OnClickListener()
			{
				 @Override
				public void onClick(View arg0)
		        {
				        // The same wrap as the Japanese branch, ending at page 3: the overlay
				        // hides and page 2 is loaded behind it.
				        if(TutorialPageIndex==3)
				        {
				        	layer.setVisibility(View.INVISIBLE);
				        	TutorialPageIndex = 1;
				        }
				 		TutorialPageIndex =  TutorialPageIndex +1;
						ChangePage(TutorialPageIndex);
		        }
			});
		}

		BackPage.setOnClickListener(new View.OnClickListener()
		{
		 	@Override
			public void onClick(View arg0) 
		 	{
				// Back stops at page 1 and does nothing there.
				if(TutorialPageIndex != 1)
				{
					TutorialPageIndex = TutorialPageIndex -1;
					ChangePage(TutorialPageIndex);
				}
			}
		});
		
		// getBoolean returns false when "ShowTutorial" is absent, so the overlay starts hidden.
		if(getIntent().getExtras().getBoolean("ShowTutorial")){
			TutorialPageIndex = 1;
			layer.setVisibility(View.VISIBLE);
			ChangePage(TutorialPageIndex);
		}else{
			layer.setVisibility(View.INVISIBLE);
		}
		
		ImageButton CloseTutPage =(ImageButton) findViewById(R.id.CloseTut);
		CloseTutPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Closing keeps TutorialPageIndex, but every path that reopens the overlay resets
				// it to 1.
				layer.setVisibility(View.INVISIBLE);
			}
		});

	}
	private void ChangePage(int page)
	 {
		// Each case sets the image, the text and the state of the buttons. Page 1 hides Back, and
		// a page outside 1 to 5 changes nothing.
		switch(page) {

		case 1:
			TutorialPage.setImageBitmap(Loadimage(R.drawable.imgtips_1));
			TutorialText.setText(R.string.tutorialpage1);
			BackPage.setVisibility(View.INVISIBLE);
			NextPage.setVisibility(View.VISIBLE);
			NextPage.setText(R.string.tutorialNextPage);
			break;
		case 2:
			TutorialPage.setImageBitmap(Loadimage(R.drawable.imgtips_2));
			TutorialText.setText(R.string.tutorialpage2);
			BackPage.setVisibility(View.VISIBLE);
			NextPage.setVisibility(View.VISIBLE);
			NextPage.setText(R.string.tutorialNextPage);
			break;
		case 3:
			TutorialPage.setImageBitmap(Loadimage(R.drawable.imgtips_3));
			TutorialText.setText(R.string.tutorialpage3);
			BackPage.setVisibility(View.VISIBLE);
			NextPage.setVisibility(View.VISIBLE);
			// Page 3 is the last page for languages other than Japanese, so only those languages
			// get the "last page" label here.
			if(Locale.getDefault().getDisplayLanguage().compareTo("日本語") == 0 )
			{
				NextPage.setText(R.string.tutorialNextPage);
			}
			else
			{
				NextPage.setText(R.string.tutorialLastPage);
			}
			break;
		case 4:
			TutorialPage.setImageBitmap(Loadimage(R.drawable.imgtips_4));
			TutorialText.setText(R.string.tutorialpage4);
			BackPage.setVisibility(View.VISIBLE);
			NextPage.setVisibility(View.VISIBLE);
			NextPage.setText(R.string.tutorialNextPage);
			break;
		case 5:
			TutorialPage.setImageBitmap(Loadimage(R.drawable.imgtips_5));
			TutorialText.setText(R.string.tutorialpage5);
			BackPage.setVisibility(View.VISIBLE);
			// The visibility of Next is not set here; it stays visible from page 4.
			NextPage.setText(R.string.tutorialLastPage);
			break;

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CANCELED is only logged; the data check below decides the outcome.
		// requestCode is not checked, so any result is handled as a gallery pick.
		if(resultCode == RESULT_CANCELED)
		{
			Log.i("Unity","resultCode ==0");
		}
		if(data != null )
		{
			// Any failure here, such as no row or no DATA column, is only logged and the cursor
			// closed. No message is sent and the activity stays open.
			Cursor cursor = null;
			try
			{
				// The DATA column of the picked MediaStore row holds the image's file path.
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				cursor = getContentResolver().query(selectedImage,filePathColumn,null,null,null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Log.i("Unity","picturePath:\t"+picturePath);
				// On success the path goes to Unity and the activity closes.
				UnityPlayer.UnitySendMessage(RtnGameObject, "OnFinishLoadTexture", picturePath);
				finish();
				System.gc();
			}
			catch(Exception e)
			{
			  Log.i("Unity","catch error");
			  if (cursor != null)
				  cursor.close();
			}
		}
		else
		{
			// With no data, the activity stays open on the camera view.
			Log.i("Unity","data == null");
		}
	}

	private void initView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		mSurfaceHolder = mSurfaceView.getHolder();// 取得holder
		mSurfaceHolder.addCallback(this); // holder加入回調接口
		// Needed for camera preview on older platforms; newer ones set the type themselves.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 設置顯示器類型
	}

	// 拍照
	Camera.PictureCallback jpeg = new Camera.PictureCallback() 
	{
		@SuppressLint("NewApi")
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			// Without JPEG data nothing is saved, but the preview still restarts below.
			if(data != null)
			{
				Log.i("Unity", "onPictureTaken");
				// 創建圖片
				Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The image is rotated before saving, so the stored file matches the portrait
				// preview.
				picture=rotationBitmap(picture); 
				saveBitmap(picture); 
			}
			// The camera parameter passed in here hides the field of the same name.
			camera.startPreview();// 因為照相後會停止預覽，所以拍照後開啟預覽
			// Cleared only after the preview restarts, so the next shutter press finds a running
			// preview.
			TakingPicture = false;
		}
	};

	public void saveBitmap(Bitmap bitmap) 
	{
	   Log.i("Unity", "saveBitmap");
		try
		{
			// The public camera folder on external storage.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
			if (!dir.exists()) 
			{
				// mkdirs also creates DCIM when it is missing.
				dir.mkdirs();  
			}
			// Each file is named by the current time in milliseconds.
			long currentTime = System.currentTimeMillis();
			String tmp = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DCIM/Camera/" + currentTime + ".jpg";
			FileOutputStream fOut = new FileOutputStream(tmp);
			// JPEG quality 100 is the highest setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			try
			{
				fOut.flush();
				fOut.close();
				
			}
			catch (IOException e) 
			{
				// Errors from flush or close are only printed, and the path is still sent to
				// Unity.
				e.printStackTrace();
			}
			
			// Unity is notified through this call, or with "Error" below if the file cannot be
			// opened; either way the activity finishes.
			sendToGallery(this, tmp);
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			UnityPlayer.UnitySendMessage(RtnGameObject, "OnFinishLoadTexture", "Error");
			finish();
		}
	}


	public Bitmap rotationBitmap(Bitmap picture)
	{
		Matrix matrix = new Matrix();
		// Camera id 1 is turned 90 degrees anticlockwise and any other id clockwise, to match the
		// 90-degree preview orientation set in surfaceCreated.
		if (CurrentCamSide == 1){
			matrix.postRotate(-90); // anti-clockwise by 90 degrees
		} else {
			matrix.postRotate(90); // clockwise by 90 degrees
		}
		// The bitmap is scaled to its own width and height, so its size does not change.
		Bitmap tmpbitmap = Bitmap.createScaledBitmap(picture,picture.getWidth(), picture.getHeight(),true);
		// Rotating by 90 swaps the dimensions; for example, a 640x480 picture becomes 480x640.
		Bitmap outPutBitmap = Bitmap.createBitmap(tmpbitmap, 0, 0, tmpbitmap.getWidth(), tmpbitmap.getHeight(), matrix, true);
		return outPutBitmap;
	}

	public void sendToGallery(Context ctx, String path) 
	{
		Log.i("Unity", "sendToGallery");
		// This broadcast asks the media scanner to index the new file so the gallery lists it.
		// TakePhotoFinish then reports the path and closes the activity.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(new File(path)); 
		intent.setData(contentUri);
		ctx.sendBroadcast(intent);
		Log.i("Unity", "Path:\t"+ path);
		TakePhotoFinish(path);	
	}

	/**
	 * The focus result is ignored; autoFocus needs a callback object.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
	{
		Log.i("Unity","surfaceHolder Width:\t"+width+"\t Height:\t"+height);
		// camera is opened in surfaceCreated, which runs before this callback; it is null when
		// the camera could not be opened.
		if (camera == null)
			return;
		Parameters parameters = camera.getParameters();
        // Both size lists are logged only for diagnosis.
        List<Size> pictureSizes = parameters.getSupportedPictureSizes();

        for (Size ss : pictureSizes) 
        {
            Log.i("Unity", "Size w:\t"+ ss.width + "\tSize h:\t" + ss.height);
        }
        
        List<Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Pictures are requested at 640x480, or at the listed size nearest to it when 640x480 is
        // not listed.
        Size pictureSize = getOptimalPreviewSize(pictureSizes, 640, 480);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        // Width and height are swapped because the display is rotated 90 degrees. For example, a
        // 1080x1920 portrait surface targets 1920x1080, a ratio of about 1.78, which is matched
        // against the camera's landscape sizes.
        Size previewSize  = getOptimalPreviewSize(previewSizes,height,width);
        int   prvw = previewSize.width;
        int   prvh = previewSize.height;
        for (Size ss : previewSizes) 
        {
        	Log.i("Unity", "Size w:\t"+ ss.width + "\tSize h:\t" + ss.height);
        }

		parameters.setPictureFormat(ImageFormat.JPEG); // 設置照片格式
		parameters.setPreviewSize(prvw, prvh);
		Log.i("Unity", "preview w:\t"+ prvw +"\t h:\t"+prvh);
		Log.i("Unity", "picture w:\t"+ parameters.getPictureSize().width + "\t h:\t"+ parameters.getPictureSize().height);
		camera.setParameters(parameters); // 將Camera.Parameters設定予Camera
		camera.startPreview(); // 打開預覽畫面
		// Autofocus works only while the preview runs, so it comes after startPreview.
		camera.autoFocus(MainActivity.this); // 自動對焦
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("Unity","surfaceCreated");
		try
		{
			// CurrentCamSide is used directly as the camera id, for example 0 or 1.
			camera = Camera.open(CurrentCamSide); // 開啟	
		}
		catch (RuntimeException e)
		{
			// The camera is busy or missing: no preview, and the shutter does nothing.
			return;
		}
		// setDisplayOrientation exists from API level 8, Froyo, onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			 
		{
			// A 90-degree turn shows the landscape sensor image upright on a portrait screen.
			camera.setDisplayOrientation(90);
		}
		try 
		{
			camera.setPreviewDisplay(holder);// 通過surfaceview顯示取景畫面
		} 
		catch (IOException e) 
		{
			// On failure the camera is released so it can be opened again, and the field is set to
			// null so the null guards apply.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (camera == null)
			return;
		// The preview is stopped before release, and the field is then cleared for the null
		// guards.
		camera.stopPreview();  
		camera.release();
		camera = null;
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.d("Unity", "INSIDE: onDestroy");
	}

	private void TakePhotoFinish(String savePath)
	{
		Log.i("Unity", "save path:\t"+savePath);
		// A successful capture delivers its saved path to Unity through this call.
		UnityPlayer.UnitySendMessage(RtnGameObject, "OnFinishLoadTexture", savePath);
		finish();
	}
	
    /**
     * Two passes. The first keeps sizes whose width/height ratio is within 0.1 of w/h and picks
     * the one whose height is nearest h. If none fit, the second ignores the ratio. Because the
     * test is a strict less-than, the earlier size wins a tie. It returns null for a null or empty
     * list. For example, with a target of 640x480 (ratio 1.33), 1280x720 (ratio 1.78) is skipped,
     * 800x600 differs by 120 and 640x480 by 0, so 640x480 is chosen.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {    
        final double ASPECT_TOLERANCE = 0.1;   

        double targetRatio= (double)w/h;    

        if(sizes == null) return null;  

        Size optimalSize = null;    

        double minDiff = Double.MAX_VALUE;  

        int targetHeight = h;   

        // Try to find an size match aspect ratio and size   
        for(Size size : sizes)  
        {       
            double ratio = (double) size.width / size.height;       
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;       
            if (Math.abs(size.height - targetHeight) < minDiff) 
            {          
                optimalSize = size;           
                minDiff = Math.abs(size.height - targetHeight);       
            }    
        }   

        // Cannot find the one match the aspect ratio, ignore the requirement   
        if(optimalSize == null) 
        {       
            minDiff = Double.MAX_VALUE;     
            for(Size size: sizes)  
            {          
                if (Math.abs(size.height - targetHeight) < minDiff) 
                {          
                    optimalSize = size;           
                    minDiff = Math.abs(size.height - targetHeight);       
                }     
            }  
        }   
        return optimalSize; 
    } 
    
	@Override
	public void onBackPressed()
	{
		// The overlay is only ever VISIBLE or INVISIBLE. Back closes the overlay if it is showing,
		// and otherwise leaves with "Error".
		if(layer.getVisibility()==View.INVISIBLE){
			UnityPlayer.UnitySendMessage(RtnGameObject, "OnFinishLoadTexture", "Error");
			finish();
		}else{
			layer.setVisibility(View.INVISIBLE);
		}
	}
	
	private Bitmap Loadimage(int imageID){
		BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory for the
        // tutorial images.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = getResources().openRawResource(imageID);
        // decodeStream returns null if the resource cannot be decoded.
        Bitmap tmpBm = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return tmpBm;
	}	

}

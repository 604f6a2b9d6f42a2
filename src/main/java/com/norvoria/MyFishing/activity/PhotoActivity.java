/*
 * Launches the camera as soon as it is created, then turns the returned image into a scaled file
 * on storage and forwards that file's path to the screen chosen by the "which" extra. onCreate
 * records that extra and starts capture with request code 0. onActivityResult handles two result
 * shapes: a content Uri, which is resolved through MediaStore to a file path and re-encoded as
 * PNG, or a thumbnail bitmap in the "data" extra, which is saved as JPEG. Both shapes pick the
 * next activity the same way: "0" opens the diary editor, "settings" opens the profile screen, and
 * anything else opens the image viewer; this activity then finishes.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.norvoria.MyFishing.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

//选择相机或相片
public class PhotoActivity extends Activity{
	/**
	 * onCreate reads this from getExtras(), so the launching intent must carry an extras bundle. A
	 * missing key gives null, which matches neither "0" nor "settings" and sends the result to
	 * ShowImageActivity.
	 */
	private String which = "";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置窗口无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		//相机
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		which = this.getIntent().getExtras().getString("which");
		// Request code 0 is the value onActivityResult checks before taking the thumbnail branch.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			//相册选出的图片
			if(resultCode == RESULT_OK){
				// A result carrying a Uri is handled as a stored image file; a result with only
				// extras falls to the else branch.
				Uri uri = data.getData();
				if(uri!=null){
					try {
						Bitmap bitmap = null;
						ContentResolver resolver = this.getContentResolver();
						// Asks the provider for the DATA column, the image's file-system path,
						// because the code below decodes by path rather than by stream.
						Cursor cursor = resolver.query(uri,
								new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
						//获取照片路径
						String path;
						try {
							int index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
							cursor.moveToFirst();
							path = cursor.getString(index);
						} finally {
							cursor.close();
						}
						String url = null;
						// Saves to the external storage root when it is mounted, otherwise to the
						// app's private files directory, so url always holds a path after this.
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
							url = Environment.getExternalStorageDirectory().getAbsolutePath();
						}else{
							url = this.getFilesDir().getAbsolutePath();
						}
						
						// Names the file by a timestamp to the second, so two saves within the
						// same second overwrite each other.
						String imageName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
						if(url != null){
							BitmapFactory.Options options = new BitmapFactory.Options();
							// inSampleSize makes the decoder skip pixels: 8 turns a 4000x3000
							// photo into 500x375. BitmapFactory rounds non-power-of-two values
							// down, so 5 acts as 4 and gives 1000x750.
							if("settings".equals(which)){
								options.inSampleSize = 8;
							}else{
								options.inSampleSize = 5;
							}
							
							bitmap = BitmapFactory.decodeFile(path, options);
							//进行质量压缩
							bitmap = ImageUtils.checkAndScaleIfNeeded(bitmap);
							//进行图片旋转
							bitmap = ImageUtils.rotaingImageView(path, bitmap);
							
							// Only the profile avatar is cropped, and the crop comes after
							// rotation so it works on the upright image.
							if("settings".equals(which)){
								bitmap = ImageUtils.imageCrop(bitmap);
							}
							if(bitmap != null){
								// path is reassigned only when a bitmap exists, so the forwarded
								// path is the new PNG; otherwise it stays the original gallery
								// file path.
								path = url + File.separator + imageName;
								System.out.println("W:"+bitmap.getWidth()+" H:"+bitmap.getHeight());
								FileOutputStream out = new FileOutputStream(path);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
							}
							
						}
						Intent intent = new Intent();
						Bundle bd = new Bundle();
						if("0".equals(which)){
							intent.setClass(this, DiaryCreateMainActivity.class);
							
						}else{
							if("settings".equals(which)){
								bd.putString("pic", "pic");
								intent.setClass(this, SettingsActivity.class);
							}else{
								intent.setClass(this, ShowImageActivity.class);
							}
						}
						
						//传递图片路径
						bd.putString("path", path);
						//记录是拍片还是选片
						bd.putInt("which", 0);
						intent.putExtras(bd);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
					// Finishes and returns even when the work above threw, so the gallery branch
					// never reaches the finish at the end of the method.
					this.finish();
					return;
				}else {
					//检测是否SD卡是否可用
					if(requestCode==0){
						// The camera branch requires mounted external storage; without it the
						// activity ends without opening any next screen.
						String state = Environment.getExternalStorageState();
						if(!state.equals(Environment.MEDIA_MOUNTED)){
							Log.i("TestFile",
									"SD card is not avaiable/writeable right now.");
							this.finish();
							return;
						}
						FileOutputStream outputStream = null;
						String filePath = "";
						//相机拍出的照片
						Bitmap bitmap = null;
						String bufFilepath = getFilesDir().getAbsolutePath();
						String sdFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						String imageName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
						Bundle extras = data.getExtras();
				         if (extras != null) {
				             // The camera app returns only a small thumbnail under "data". Unlike
				             // the gallery branch, it is scaled and cropped here but never
				             // rotated.
				             bitmap = (Bitmap) extras.get("data");
				             
				             //进行质量压缩
									bitmap = ImageUtils.checkAndScaleIfNeeded(bitmap);
                                if("settings".equals(which)){
										bitmap = ImageUtils.imageCrop(bitmap);
									}
				         }
								File sdDir = null;
								
				         // Prefers the external root and falls back to the private files
				         // directory; if neither exists, it creates the external root and writes
				         // there.
				         if(checkDirectory(bufFilepath)||checkDirectory(sdFilePath)){
				        	 if(checkDirectory(sdFilePath)){
				        		 filePath = sdFilePath + File.separator + imageName;
				        	 }else if(checkDirectory(bufFilepath)){
				        		 filePath = bufFilepath + File.separator + imageName;
				        	 }
				         }else{
				        	 Log.v("checkResult", "check");
				        	 sdDir = new File(sdFilePath);
				             sdDir.mkdirs();
				        	 filePath = sdFilePath + "/" + imageName;
				        	 
				         } 
				         try {
					    	 Log.v("path1235", filePath);
				        	 outputStream = new FileOutputStream(filePath);
							   
							 // When extras were absent, bitmap is still null. The resulting
							 // exception is caught here, the stream is still closed in finally,
							 // and filePath is forwarded anyway.
							 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				         
						} catch (Exception e) {
				        	 e.printStackTrace();
						}finally{
						if(outputStream!=null){
							try {
								outputStream.flush();
								outputStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				       
						}
						
						Intent intent = new Intent();
						Bundle bd = new Bundle();
						if("0".equals(which)){
							intent.setClass(this, DiaryCreateMainActivity.class);
							
						}else{
							if("settings".equals(which)){
								bd.putString("pic", "pic");
								intent.setClass(this, SettingsActivity.class);
							}else{
								intent.setClass(this, ShowImageActivity.class);
							}
						}
						bd.putString("path", filePath);
						bd.putInt("which", 0);
						intent.putExtras(bd);
						startActivity(intent);
					}
				}
			}else{
				// Only the settings flow is reopened on cancel, because SettingsActivity finished
				// itself before starting this one. Its empty bundle carries no "pic", so no avatar
				// update runs.
				if(resultCode==RESULT_CANCELED){
					if("settings".equals(which)){
						Intent intent = new Intent(this,SettingsActivity.class);
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}
			}
			// Reached by the camera branch and by non-OK results; the gallery branch has already
			// finished and returned.
			this.finish();
		} catch (Throwable th) {
			throw th;
		}
	}
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	//判断SD卡文件夹是否存在
	private boolean checkDirectory(String sdFilePath){
		
		// Only existence is tested, not writability or whether the path is a directory.
		File file = new File(sdFilePath);
		
		return file.exists();
	}
}

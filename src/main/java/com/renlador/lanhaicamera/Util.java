/*
 * Static helpers for the camera app: fitting an image size into a view, decoding bitmaps and a few
 * window, intent and layout shortcuts. A bitmap is named by a string key of one of three kinds: a
 * numeric resource id, an asset name behind the "localFile:" prefix, or otherwise a file system
 * path. getBitmap dispatches on that key for all decoding. getOptimalBitmap first calls
 * getBitmapSize to read only the image bounds, derives a sample size from them, then decodes again
 * and can stretch the result to an exact size.
 */
package com.renlador.lanhaicamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Util {  
     /**
      * When isFill is false and the original is strictly smaller than the view on both sides, the
      * original size is kept; otherwise the aspect ratio is kept and the image is scaled until one
      * side meets the view. Example: 400x300 into 200x200 gives orgScale 1.33 and viewScale 1.0,
      * so width 200 and height (int)(200/1.33) = 150; 100x50 with isFill true gives 200x100.
      */
     public static Size zoomInViewSize(int orgWidth,int orgHeight,int viewWidth,int viewHeight,boolean isFill){
    	 Size size=new Size();
    	 if(!isFill&&(orgWidth<viewWidth&&orgHeight<viewHeight)){
    		 size.width=orgWidth;
    		 size.height=orgHeight;
    	 }else{
        	 float orgScale=(float)orgWidth/orgHeight;
    		 float viewScale=(float)viewWidth/viewHeight;
    		 // A view relatively wider than the image means height is the binding side, so height
    		 // is filled and width follows the ratio.
    		 if(viewScale>orgScale){
    			 size.height=viewHeight;
    			 size.width=(int)(viewHeight*orgScale);
    		 }else{
    			 size.width=viewWidth;
    			 size.height=(int)(size.width/orgScale);
    		 }
    	 }
		 
    	 return size;
     }
    
	 /**
	  * Decodes with downsampling when both target sides are positive; isExtrude then forces the
	  * result to exactly width x height, ignoring aspect ratio.
	  */
	 public static Bitmap getOptimalBitmap(String bitmapKey,int width,int height,Context context,Options opts,boolean isExtrude){	
			if(opts==null){
				opts=new Options();  
			}
			// Non-positive sizes, such as the -1 passed by the two-argument overload, skip
			// sampling so the image decodes at its stored resolution.
			if(width>0&&height>0){
				Size size=Util.getBitmapSize(bitmapKey,context);		
				int maxBitmapSide=Math.max(size.height,size.width);
				int maxTargetSide=Math.max(width,height);
				// The sample size is the ratio of the longest sides, rounded. Example: 4000x3000
				// to 1000x800 gives 4000/1000 = 4; 2500 to 1000 gives 2.5, rounded to 3.
				int sampleSize=Math.round((float)maxBitmapSide/maxTargetSide);  
				opts.inSampleSize = sampleSize;  		
			}		
			// Cleared because a caller's opts may still ask for bounds only, which would decode no
			// pixels.
			opts.inJustDecodeBounds = false;   
			Bitmap icon = getBitmap(bitmapKey,opts,context);
			if(isExtrude&&icon!=null){
				Bitmap tIcon=null;
				try {
					tIcon = Bitmap.createScaledBitmap(icon, width, height, true);
					// createScaledBitmap can hand back the same object when no scaling is needed,
					// so the source is recycled only when a new bitmap was made.
					if(icon!=tIcon){
						icon.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If scaling threw, tIcon is still null and null is returned.
				icon=tIcon;
			}  
			
			return icon;
		}

		public static Bitmap getOptimalBitmap(String iconKey,int width,int height,Context context,boolean ismodel) {
			return getOptimalBitmap(iconKey,width, height, context,null,ismodel);
		}

		public static Bitmap getOptimalBitmap(String iconKey,Context context){
			return getOptimalBitmap(iconKey,-1, -1, context,false);
		}

		/**
		 * With inJustDecodeBounds set, the decode fills outWidth and outHeight without allocating
		 * pixels; the returned bitmap is ignored.
		 */
		public static Size getBitmapSize(String iconKey,Context context){
			Size size=new Size();
			Options options=new Options();   
			options.inJustDecodeBounds = true;   
			getBitmap(iconKey,options,context);
			size.width=options.outWidth;
			size.height=options.outHeight;
			return size;
		}
		private static Bitmap getBitmap(String bitmapKey,Options opts,Context context){	
			Bitmap bitmap=null;
			// Digit-only keys are checked first, so a key made only of digits is always read as a
			// resource id, never as a file path.
			boolean isIDKey=isCanParseInt(bitmapKey);
			if(isIDKey){
				int iconID=Integer.parseInt(bitmapKey);
				bitmap= BitmapFactory.decodeResource(context.getResources(),iconID,opts);
			}else if(bitmapKey.startsWith("localFile:")){
				String fileName=getLocalFileName(bitmapKey);
				// An empty name after the prefix yields null without touching the assets.
				if(fileName==null||fileName.length()<=0){
					return bitmap;
				}
				InputStream is=null;
				try {
					is = context.getAssets().open(fileName);
					bitmap = BitmapFactory.decodeStream(is,null,opts);
					is.close();
				} catch (IOException e) {
				}finally{
					if(is!=null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				
				// Every key that is neither digits nor prefixed is passed to the decoder as a file
				// path.
				bitmap = BitmapFactory.decodeFile(bitmapKey,opts);
			}
			return bitmap;
		}
		/**
		 * Mutable width/height pair; toString prints it as "w x h".
		 */
		public static class Size {
			public int width;
			public int height;
			public Size(int width, int height) {
				super();
				this.width = width;
				this.height = height;
			}
			public Size(){}
			
			@Override
			public String toString(){
				return width+" x "+height;
			}
		}
		public static Size getScreenSize(Context context){
			DisplayMetrics dm= context.getResources().getDisplayMetrics();
			return new Size(dm.widthPixels,dm.heightPixels);
		}
		
		public static void  startActivity(Activity activity,Class<?> clas){
			Intent i=new Intent();
			i.setClass(activity,clas);
			activity.startActivity(i);
		}
		public static void ShowToast(Context context,String m,int time){
			Toast.makeText(context,m,time).show();
		}
		public static boolean isCanParseInt(String str){
			if(str==null){
				return false;
			}
			// Only non-empty runs of ASCII-range digits match, so "", "-5" and "1.0" return false.
			return str.matches("\\d+");
		}
		public static void openWebTo(Context context,Uri uri){
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setData(uri);  
			context.startActivity(intent);  
		} 
		/**
		 * Resolves a content Uri through the MediaStore DATA column; returns null when the query
		 * yields no cursor, no rows or a null path.
		 */
		public static File convertUriToFile(Activity activity, Uri uri) {  
			File file = null;   
			String[] proj = {MediaStore.Images.Media.DATA};     
			Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);   
			if (cursor != null) {    
				/* 获得图片路径所在列的索引值*/  
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
				/* 将光标移至开头 ，这个很重要，不小心很容易引起越界*/  
				String path = null;
				if (cursor.moveToFirst())    
					/* 最后根据索引值获取图片路径*/  
					path = cursor.getString(column_index);  
				cursor.close(); 
				if (path != null)
					file =new File(path);
			}   
			return file;  
		} 
		public static void  toScreenBright(Activity activity, boolean toBright){
			WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
			if(toBright){
				// 0.8 fixes the window brightness; BRIGHTNESS_OVERRIDE_NONE hands it back to the system setting.
				lp.screenBrightness=0.8f;
			}else{
				lp.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			}
			// The changed attributes only take effect once written back to the window.
			activity.getWindow().setAttributes(lp);
		}
		/**
		 * Replaces any existing layout params, so earlier RelativeLayout rules on the view are
		 * dropped; left and top become margins from the parent's edge.
		 */
		public static void setRelativeLayout(View view,int width,int height,int left,int top){
			ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(width,height);   
			margin.setMargins(left, top, 0, 0);   
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(margin);    
			view.setLayoutParams(layoutParam);     
		}
		public static int getCurrentapiVersion(){
			return Build.VERSION.SDK_INT;
		}
		public static Bitmap rotateBitmap(Bitmap icon,int degree){
			// Any multiple of 360, including 0 and negatives, returns the same bitmap; otherwise a
			// new rotated bitmap is returned and the input is left for the caller to release.
			if(degree%360!=0){
				int w=icon.getWidth();
				int h=icon.getHeight();
				Matrix mtx = new Matrix(); 
				mtx.postRotate(degree);
				icon = Bitmap.createBitmap(icon, 0, 0, w, h, mtx, true);
			}

			return icon;
		}
		
		public static int getMaxMemory(){
			return (int)Runtime.getRuntime().maxMemory();
		}
		/**
		 * Strips the "localFile:" prefix, e.g. "localFile:a.png" gives "a.png"; a key without the
		 * prefix gives null.
		 */
		public static String getLocalFileName(String assetsFileAgreement){
			String fileName=null;
			if(assetsFileAgreement.startsWith("localFile:")){
				fileName=assetsFileAgreement.substring("localFile:".length(),assetsFileAgreement.length());
			}
			return fileName;
		}
	}

/*
 * Settings screen that shows and edits the Config another component has put into ShareData under
 * "config". Each setting row is a clickable layout: toggle rows flip their checkbox and write the
 * new state, and list rows open a radio dialog from DialogModule whose choice updates both the
 * label and the Config. Reset clears the stored values and reloads the screen. Without a shared
 * Config the activity finishes at once. Two helpers count or delete original pictures that have no
 * file of the same name among the complete pictures, and mHandler dismisses a Dialog sent to it.
 */
package com.renlador.lanhaicamera.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.ShareData;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.ui.DialogModule;

import file.FileOperat;

import java.io.File;
import java.util.List;

public class ConfigActivtiy extends Activity implements View.OnClickListener {

	/**
	 * Message code read by mHandler; the message's obj must be a Dialog.
	 */
	private static final int HANDLER_CLEAR_GRALLY=1;
	 
	private LinearLayout mSoundLayout;
	private CheckBox mSoundCheck;
	
	private LinearLayout mISOLayout;
	private TextView mISOText;
	
	private LinearLayout mWhiteBalanceLayout;
	private TextView mWhiteBalanceText;
	
	private LinearLayout mQualityLayout;
	private TextView mQualityText;
	
	private LinearLayout mScreenBrightLayout;
	private CheckBox mScreenBrightCheck;
	
	private LinearLayout mResetLayout;
	private LinearLayout mAboutLayout;
	private Button mBackButton;
	private Config mConfig;
	
	private LinearLayout mFrontMirrorLayout;
	private CheckBox mFrontMirrorCheck;
	
    /**
     * The row layouts must be found before their child views, and loadConfig runs last because it
     * writes to those child views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        mBackButton=(Button) findViewById(R.id.config_BackButton);
        mBackButton.setOnClickListener(this);
        mSoundLayout=(LinearLayout) findViewById(R.id.config_SoundLayout);
        mSoundLayout.setOnClickListener(this);
        mISOLayout=(LinearLayout) findViewById(R.id.config_ISOLayout);
        mISOLayout.setOnClickListener(this);
        mWhiteBalanceLayout=(LinearLayout) findViewById(R.id.config_WhiteBalanceLayout);
        mWhiteBalanceLayout.setOnClickListener(this);
        mQualityLayout=(LinearLayout) findViewById(R.id.config_QualityLayout);
        mQualityLayout.setOnClickListener(this);
        mAboutLayout=(LinearLayout) findViewById(R.id.config_AboutLayout);
        mAboutLayout.setOnClickListener(this);
        mResetLayout=(LinearLayout) findViewById(R.id.config_ResetLayout);
        mResetLayout.setOnClickListener(this);
        mScreenBrightLayout=(LinearLayout) findViewById(R.id.config_ScreenHeightLayout);
        mScreenBrightLayout.setOnClickListener(this);
        mFrontMirrorLayout=(LinearLayout) findViewById(R.id.config_FrontMirrorLayout);
        mFrontMirrorLayout.setOnClickListener(this);
        
        mSoundCheck=(CheckBox) mSoundLayout.findViewById(R.id.config_SoundCheck);
        mISOText=(TextView) mISOLayout.findViewById(R.id.config_ISOText);
        mWhiteBalanceText=(TextView) mWhiteBalanceLayout.findViewById(R.id.config_WhiteBalanceText);
        mQualityText=(TextView) mQualityLayout.findViewById(R.id.config_QualityText);
        mScreenBrightCheck=(CheckBox) mScreenBrightLayout.findViewById(R.id.config_ScreenHeightCheck);
        mFrontMirrorCheck=(CheckBox) mFrontMirrorLayout.findViewById(R.id.config_FrontMirrorCheck);
        
        // Returns whatever was shared under "config"; loadConfig ends the activity when it is
        // null.
        mConfig=(Config)ShareData.getShareData().getData("config");
        loadConfig();
    }
    /**
     * Fills every row from the Config; it runs again after a reset to refresh the screen.
     */
    private void loadConfig(){
    	if(mConfig!=null){
	        Log.v(MainActivity.TAG, "isBack:"+mConfig.isBackCamera());
	        int[] values=mConfig.getQualitys();
	        // The ints are boxed into an Object array because getSelectorItem compares Object
	        // arrays.
	        Object[] qualitys=new Object[values.length];
	        for(int i=0;i<values.length;i++){
	        	qualitys[i]=values[i];
	        }
	        int currentQualitysValues=mConfig.getQuality();
	        // The keys and values arrays are parallel by index. Example: if the current quality
	        // equals values[1], the label shown is config_QualityKeys[1]; a value not found falls
	        // back to index 0.
	        int select=getSelectorItem(qualitys, new Integer(currentQualitysValues));
	     	mQualityText.setText(getResources().getStringArray(R.array.config_QualityKeys)[select]);
	     	mSoundCheck.setChecked(mConfig.getSound());
	     	String iso=mConfig.getISO();
	     	if(iso!=null){
	       	    mISOText.setText(iso);
	     	}else{
	     		// A disabled row receives no clicks, so the ISO dialog is never opened when the
	     		// camera lists no ISO values.
	     		mISOLayout.setEnabled(false);
	     	}
	     	String whiteBalance=mConfig.getWhiteBalance();
	     	if(whiteBalance!=null){
	        	mWhiteBalanceText.setText(whiteBalance);
	     	}else{
	     		mWhiteBalanceLayout.setEnabled(false);
	     	}
	     	// Applies the stored brightness to this screen's window each time the settings load.
	     	if(mConfig.getScreenBright()){
	    		Util.toScreenBright(ConfigActivtiy.this, true);
	    	}else{
	    		Util.toScreenBright(ConfigActivtiy.this, false);
	    	} 
	        mScreenBrightCheck.setChecked(mConfig.getScreenBright());
	     	mFrontMirrorCheck.setChecked(mConfig.getFrontMirror());
    	}else{
    	  finish();
    	}
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.config_BackButton:
		    	exit();
		    	break;
		    case R.id.config_SoundLayout:
		            // The checkbox is flipped first and its new state is then stored, so the view
		            // and the setting stay in step.
		            mSoundCheck.setChecked(mSoundCheck.isChecked()?false:true);
		            mConfig.setSound(mSoundCheck.isChecked());
		    	break;
		    case R.id.config_ISOLayout:
		    	{
		    		// The list is read fresh from the camera on each click.
		    		List<String> temp=mConfig.getISOs();
		    		final String[] isos=new String[temp.size()];
		    		for(int i=0;i<temp.size();i++){
		    			isos[i]=temp.get(i);
		    		}
		         	if(isos!=null){
		        		// Preselects the choice matching the label shown; a label not in the list
		        		// falls back to the first item.
		        		final int select=getSelectorItem(isos, mISOText.getText().toString());
		        		DialogModule.createRadioDialog(this,getString(R.string.config_ISO),isos,select, new android.content.DialogInterface.OnClickListener(){
		    				@Override
		    				public void onClick(DialogInterface dialog,int which) {
		                        mISOText.setText(isos[which]);
		                        // Stored under the ISO key of the camera this Config was built
		                        // for.
		                        mConfig.setISO(isos[which]);
		                        dialog.dismiss();
		    				}
		        		},false).show();;
		        	}
		    	}
		    	break;
		    case R.id.config_WhiteBalanceLayout:
		    	{
		    		List<String> temp=mConfig.getWhiteBalances();
		    		final String[] whiteBalancels=new String[temp.size()];
		    		for(int i=0;i<temp.size();i++){
		    			whiteBalancels[i]=temp.get(i);
		    		}
		        	if(whiteBalancels!=null){
			    		final int select=getSelectorItem(whiteBalancels, mWhiteBalanceText.getText().toString());
			    		DialogModule.createRadioDialog(this,getString(R.string.config_WhiteBalance),whiteBalancels,select, new android.content.DialogInterface.OnClickListener(){
			    				@Override
			    				public void onClick(DialogInterface dialog,int which) {
			                        mWhiteBalanceText.setText(whiteBalancels[which]);
			                        mConfig.setWhiteBalance(whiteBalancels[which]);
			                        dialog.dismiss();
			    				}
			    		},false).show();;
		        	}
		    	}
		    	break;
		    case R.id.config_QualityLayout:
		    	{
		    		String[] temp=getResources().getStringArray(R.array.config_QualityKeys);
		    		final String[] qualitysKey=new String[temp.length];
		    		for(int i=0;i<temp.length;i++){
		    			qualitysKey[i]=temp[i];
		    		}
		    		// Preselects by label text; the chosen index then picks the value from the
		    		// parallel int array.
		    		int select=getSelectorItem(qualitysKey, mQualityText.getText().toString());
		    		final int[]  qualitys=mConfig.getQualitys();
		    		DialogModule.createRadioDialog(this,getString(R.string.config_Quality),qualitysKey,select, new android.content.DialogInterface.OnClickListener(){
		    				@Override
		    				public void onClick(DialogInterface dialog,int which) {
		    								mQualityText.setText(qualitysKey[which]);
		    								mConfig.setQuality(qualitys[which]);
		                        			dialog.dismiss();
		    				}
		    		},false).show();
		    	}
		    	break;
		    case R.id.config_FrontMirrorLayout:
		    	mFrontMirrorCheck.setChecked(mFrontMirrorCheck.isChecked()?false:true);
	            mConfig.setFrontMirror(mFrontMirrorCheck.isChecked());
		    	break;	
		    case R.id.config_ScreenHeightLayout:
		   
			            mScreenBrightCheck.setChecked(mScreenBrightCheck.isChecked()?false:true);
			            // Only the stored setting changes here; the window brightness itself is
			            // set in loadConfig.
			            mConfig.setScreenBright(mScreenBrightCheck.isChecked());
			       
		    	break;
		    case R.id.config_AboutLayout:
		        // Opens the about URL from a string resource with an ACTION_VIEW intent.
		        Util.openWebTo(this,Uri.parse(getString(R.string.config_AboutUrl)));
		    	break;
		   
		    case R.id.config_ResetLayout:
		    		// No listener is given for cancel, so cancelling only closes the dialog.
		    		DialogModule.createConfirmDialog(ConfigActivtiy.this, null, getString(R.string.config_ResetMessage), getString(R.string.ok), new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which) {
							  mConfig.resetConfig();
							  // Reloading after the reset shows the defaults, such as the first
							  // supported ISO and the second quality value.
							  loadConfig();
						}
		    		}, getString(R.string.cancel), null,false).show();
		    		break;
		    	
	     } 
	}
	
	 /**
	  * Counts files in the originals directory whose name has no matching file in the complete
	  * directory, joined by plain string concatenation. A listing that returns null, for a missing
	  * path or one that is not a directory, gives 0.
	  */
	 public int getCanClearGrallyNum(){
		   File[] originals=new File(Path.getOriginalPictureSavePath()).listFiles();
		   int count=0;
		   if(originals!=null){
			   for(int i=0;i<originals.length;i++){
				  File original=originals[i];
				  String name=original.getName();
				  File complete=new File(Path.getCompletePictureSavePath()+name);
				  if(!complete.exists()){
					  count++;
				  }
			   }
		   }else{
			   return count;
		   }
		   return count;
	   }
	   /**
	    * Applies the same name test as getCanClearGrallyNum but deletes each unmatched original
	    * and logs how many were removed.
	    */
	   public void clearGrally(){
		   File[] originals=new File(Path.getOriginalPictureSavePath()).listFiles();
		   int count=0;
		   if(originals!=null){
			   for(int i=0;i<originals.length;i++){
				  File original=originals[i];
				  String name=original.getName();
				  File complete=new File(Path.getCompletePictureSavePath()+name);
				  if(!complete.exists()){
					  Log.v(MainActivity.TAG, "删除："+original.getAbsolutePath());
					  count++;
					  FileOperat.delete(original.getAbsolutePath());
				  }
			   }
		   }
		   Log.v(MainActivity.TAG,"删除个数:"+count);
	  }
	  private void exit(){
		  this.finish();
		  System.gc();
		
	  }
	  
	  /**
	   * description: 在数组中查找与key相同的项的下标，没有则返回0
	   */
	  private int getSelectorItem(Object[] values,Object key){
		  if(values==null&&key==null){
			  return -1;
		  }
		  int m=0;
		  for(int i=0;i<values.length;i++){
			 String val=values[i].toString();
			 if(val.equals(key.toString())){
				m=i;
				break;
			 }
		  }
		  return m;
	}
	  /**
	   * Returning false lets the Handler's own handleMessage run after this callback, as the
	   * Handler.Callback contract defines.
	   */
	  Handler mHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			switch(message.what){
			   case HANDLER_CLEAR_GRALLY:
				    ((Dialog)message.obj).dismiss();
				   break;
			}
			return false;
		}
	}); 
}

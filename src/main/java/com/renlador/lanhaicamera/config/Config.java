/*
 * Persists the camera settings in a SharedEdit store and reads the options the current camera
 * supports from its Camera.Parameters. ISO, white balance and flash mode are stored per camera,
 * with "Back" or "Front" appended to the key; sound, quality, screen brightness and front mirror
 * are shared by both cameras. The per-camera getters check the stored value against the supported
 * list and fall back to the list's first entry. With the Context-only constructor no parameters
 * are held, so those getters return null. Setters other than setFlashMode are package-private.
 */
package com.renlador.lanhaicamera.config;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import com.renlador.lanhaicamera.R;

import file.SharedEdit;
import file.SharedEdit.ValueType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * 声音，闪光灯，感光度ISO，白平衡，质量，屏幕亮度，前置摄像机镜像
 * */
public class Config{
    /**
     * These strings are the stored keys; renaming one leaves any already saved value unread.
     */
    private static final String SOUND="sound";
	private static final String FLASH="flash";
	private static final String ISO="iso";
	private static final String WHITE_BALANCE="whiteBalance";
	private static final String QUALITY="quality";
	private static final String SCREEN_BRIGHT="screenHeight";
	private static final String SAVE_ORIGINAL="saveOriginal";
    private static final String FRONT_MIRROR="frontMirror";
	private Camera.Parameters mCameraParams;
	private boolean mIsBackCamera;
	private Context mContext;
    private SharedEdit mSharedEdit;
    
    public Config(Camera.Parameters cameraParams,Context context,boolean isBackCamer) {
    	mCameraParams=cameraParams;
    	mSharedEdit=new SharedEdit(context);
    	mContext=context;
    	mIsBackCamera=isBackCamer;
	}
    /**
     * mIsBackCamera stays false here, so any per-camera key built by this instance gets the
     * "Front" suffix.
     */
    public Config(Context context) {
    	mSharedEdit=new SharedEdit(context);
    	mContext=context;
	}
    /**
     * ISO and white balance print as null when no camera parameters are held.
     */
    @Override
    public String toString(){
       String string= SOUND+":"+getSound()+",";
       string+=ISO+":"+getISO()+",";
       string+=WHITE_BALANCE+":"+getWhiteBalance()+",";
       string+=QUALITY+":"+getQuality();
	   return string;
    }
    /*——————————————声音———————————————*/
    public boolean getSound(){
    	return (Boolean) mSharedEdit.getValue(SOUND,true,ValueType.BOOL);
    }
    void setSound(boolean b){
    	mSharedEdit.setValue(SOUND,b);
    }
    
    /*——————————————感光度——————————————*/
    public List<String> getISOs(){
    	List<String> list=null;
    	if(mCameraParams!=null){
        	// Reads the raw "iso-values" parameter; a device that does not expose it makes this
        	// return null. Example: "auto,100,200" becomes [auto, 100, 200].
        	String isoStr=mCameraParams.get("iso-values");
        	if(isoStr==null){
        		return null;
        	}
        	list=new ArrayList<String>();
        	String[] isoSpl=isoStr.split(",");
        	for(String iso:isoSpl){
        		list.add(iso);
        	}
    	}
    	
    	return list;
    }
    public String getISO(){
    	List<String> isoList=getISOs();  
    	return getCameraParam(isoList,ISO); 	
    }
    void setISO(String str){
    	  setCameraParam(ISO,str);
    }
    
    /*—————————————白平衡————————————*/
    public List<String> getWhiteBalances(){
    	// A missing or empty list is turned into null, so callers test for only one case.
    	if(mCameraParams==null||mCameraParams.getSupportedWhiteBalance()==null
    			||mCameraParams.getSupportedWhiteBalance().size()<=0){
    		return null;
    	}
    	return mCameraParams.getSupportedWhiteBalance();
    }
    public String getWhiteBalance(){
    	List<String> list=getWhiteBalances();
    	return getCameraParam(list,WHITE_BALANCE);
    }
    void setWhiteBalance(String str){
    	setCameraParam(WHITE_BALANCE,str);
    }
    /*————————————质量——————————————*/
    public int[] getQualitys(){
    	return mContext.getResources().getIntArray(R.array.config_QualityValues);
    }
    public int getQuality(){
       // The default is the second entry of the quality array, so that resource must hold at least
       // two values.
       return (Integer) mSharedEdit.getValue(QUALITY, getQualitys()[1],ValueType.INT);
    }
    void setQuality(int m){
    	mSharedEdit.setValue(QUALITY, m);
    }
    /*——————————屏幕亮度———————————*/
    public boolean getScreenBright(){
    	 return (Boolean) mSharedEdit.getValue(SCREEN_BRIGHT, true, ValueType.BOOL);
    }
    void setScreenBright(boolean b){
        mSharedEdit.setValue(SCREEN_BRIGHT,b);
    }
    /*——————————重置——————————*/
    void resetConfig(){
    	mSharedEdit.remove(ISO+"Back");
    	mSharedEdit.remove(ISO+"Front");
    	mSharedEdit.remove(WHITE_BALANCE+"Back");
    	mSharedEdit.remove(WHITE_BALANCE+"Front");
    	mSharedEdit.remove(QUALITY);
    	mSharedEdit.remove(SAVE_ORIGINAL);
    	mSharedEdit.remove(SOUND);
    	mSharedEdit.remove(SCREEN_BRIGHT);
    	mSharedEdit.remove(FRONT_MIRROR);
    }
    /*——————前置摄像机镜像—————*/
    public boolean getFrontMirror(){
          return (Boolean) mSharedEdit.getValue(FRONT_MIRROR, true, ValueType.BOOL);
    }
    void setFrontMirror(boolean b){
    	 mSharedEdit.setValue(FRONT_MIRROR,b);
    }
    /*——————闪光灯模式——————*/
    public List<String> getFlashModes(){
		List<String> flashs = null;
		if(mCameraParams==null){
			return null;
		}
        // Only on, auto and off are kept, in the order the device lists them; other modes the
        // device reports are left out.
        List<String> flashModes=mCameraParams.getSupportedFlashModes();
        if (flashModes != null) {
            flashs = new ArrayList<String>();
            for (int i = 0; i < flashModes.size(); i++) {
                String mode = flashModes.get(i);
                if (mode.equals(Parameters.FLASH_MODE_ON)) {
                        flashs.add(Parameters.FLASH_MODE_ON);
                } else if (mode.equals(Parameters.FLASH_MODE_AUTO)) {
                    flashs.add(Parameters.FLASH_MODE_AUTO);
                } else if (mode.equals(Parameters.FLASH_MODE_OFF)) {
                    flashs.add(Parameters.FLASH_MODE_OFF);
                }
            }
        }
		return flashs;
    }
    public String getFlashMode(){
		List<String> list=getFlashModes();
		return getCameraParam(list,FLASH);
    }
    public void setFlashMode(String m){
    	setCameraParam(FLASH,m);
    }
/*————————————————————————————————————————————————————*/
    private String getCameraParam(List<String> paramList,String paramKey){
    	if(paramList==null||paramList.size()<=0){
			return null;
    	}
		if(mIsBackCamera){
			paramKey+="Back";
		}else{
			paramKey+="Front"; 
		}
    	String returnParam=(String) mSharedEdit.getValue(paramKey,paramList.get(0),ValueType.STRING);
    	boolean isContain=false;
    	for(String param:paramList){
    		if(returnParam.equals(param)){
    			isContain=true;
    			break;
    		}
    	}
    	// Removing the key makes the next read fall back to the default, and later reads give the
    	// same value.
    	if(!isContain){
        	mSharedEdit.remove(paramKey);
        	returnParam=(String) mSharedEdit.getValue(paramKey,paramList.get(0),ValueType.STRING);
    	}
		return returnParam;
    }
    private void setCameraParam(String paramKey,String paramValue){
    		// A null value is ignored, so a stored choice cannot be cleared through this method.
    		if(paramValue!=null){
    			if(mIsBackCamera){
    				paramKey+="Back";
    			}else{
    				paramKey+="Front"; 
    			}
	    		mSharedEdit.setValue(paramKey, paramValue);
    		}
    }
    public boolean isBackCamera(){
    	return mIsBackCamera;
    }
}

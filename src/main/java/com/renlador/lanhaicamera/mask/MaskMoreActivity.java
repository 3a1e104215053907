/*
 * Shows a mask catalogue page in a MaskWebView and gives that page a JavaScript object it can call
 * to download one mask. A call to downMask switches to the UI thread, shows a loading dialog and
 * starts DownAsyncTask with six strings: mask id, thumbnail, image, title, info and the page
 * address. The task downloads both files, records them in MaskTable, and posts a result text to
 * mHandler, which shows it as a toast. mDownTask and mLoading are shared between the bridge, the
 * task and onDestroy, and only one download runs at a time.
 */
package com.renlador.lanhaicamera.mask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.Toast;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.config.Config;
import com.renlador.lanhaicamera.ui.DialogModule;

import file.FileOperat;

import newwork.HttpDownloader;

@SuppressLint("SetJavaScriptEnabled")
public class MaskMoreActivity extends Activity implements View.OnClickListener {
	
	
	private MaskWebView mWebView;
	
	private Button mRefreshBtn;
	private Button mBackBtn;
	
	
	Dialog mLoading;
	/**
	 * The activity is built on the main thread, so this handler runs there; the background task
	 * sends it messages whose obj is the text to show.
	 */
	private Handler mHandler=new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg) {
			String str=msg.obj.toString();
			Util.ShowToast(getApplicationContext(),str, Toast.LENGTH_SHORT);
			// Returning false lets the Handler's own handleMessage run as well; a plain Handler
			// does nothing there.
			return false;
		}});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.maskmore);
			
		mWebView = (MaskWebView) findViewById(R.id.maskMore_WebView);
		
		// Registers JsMaskObject under the script name "android", so the page can call downMask.
		mWebView.fixWebViewJSInterface(new JsMaskObject(),"android","_solveAddJsInterfaceBug:");
		
		// Loads the page once at start; the refresh button calls the same method again.
		mWebView.refresh();
		
		mRefreshBtn=(Button)findViewById(R.id.maskMore_RefreshButton);
		mRefreshBtn.setOnClickListener(this);
		
		mBackBtn=(Button)findViewById(R.id.maskMore_BackButton);
		mBackBtn.setOnClickListener(this);
		
		// Applies the stored screen-brightness setting to this window.
		Config config = new Config(this.getApplicationContext());
		
		if (config.getScreenBright())
			Util.toScreenBright(this,true);
		else
			Util.toScreenBright(this,false);
	}
	
	void exit()
	{
		this.finish();
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(MainActivity.TAG,"onDestroy");
		
		
		// Dismisses the dialog so it does not outlive the window if a download is still running;
		// onPostExecute checks for null, so it will not dismiss it again.
		if (null != mLoading)
		{
			mLoading.dismiss();
			mLoading=null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.maskMore_BackButton:
			exit();
			break;
		case R.id.maskMore_RefreshButton:
			mWebView.refresh();
			break;
		}
	}
	
	DownAsyncTask mDownTask;
	/**
	 * The params array is indexed as: 0 mask id (decimal text), 1 thumbnail, 2 image, 3 title, 4
	 * info, 5 address of the page that made the call.
	 */
	class DownAsyncTask extends AsyncTask<String, Void, Void> 
	{
		protected Void doInBackground(String... strs)
		{
			Log.v(MainActivity.TAG," ");
			
			int maskResId = Integer.parseInt(strs[0]);
			
			Log.v(MainActivity.TAG,"maskResId:"+maskResId);
			
			// The constructor creates the table if it is missing; the finally block closes it on
			// every path.
			MaskTable maskTable = new MaskTable(Path.getDbPath());
			
			try
			{
				// A mask id that is already stored downloads nothing and only posts the "exist"
				// text.
				if (!maskTable.isExist(maskResId))
				{
					String thumb = strs[1];
					
					String thumbUrl;
					
					// Names that are already http or https addresses are used as they are; any
					// other name is joined to the whole page address with FileOperat.separator
					// between them.
					if(thumb.startsWith("http:") || thumb.startsWith("https:"))
					{
						thumbUrl = thumb;
					}
					else
					{
						thumbUrl = strs[5]+FileOperat.separator+thumb;
					}
					
					// One prefix names both files so they pair up, for example prefix 123 gives
					// "123_thumb.png" and "123.jpg".
					String prefix = System.currentTimeMillis()+"";
					String thumbFileName = prefix+"_thumb."+FileOperat.getExt(thumb);
					Log.v(MainActivity.TAG,"开始下载缩略图:"+thumbUrl);
					HttpDownloader hd = new HttpDownloader();
					// A result of 0 from downFile counts as success; anything else throws, and the
					// catch block posts the download-error text.
					if (0 == hd.downFile(thumbUrl,Path.getMaskSavePath(), thumbFileName))
					{
						Log.i(MainActivity.TAG, "下载成功!");
					}
					else
					{
						Log.e(MainActivity.TAG,"下载失败!");
						throw new Exception();
					}
					
					String image = strs[2];
					String imageUrl;
					if(image.startsWith("http:") || image.startsWith("https:"))
					{
						imageUrl = image;
					}
					else
					{
						imageUrl = strs[5]+FileOperat.separator+image;
					}
					
					String imageFileName = prefix+"."+FileOperat.getExt(image);
					
					Log.v(MainActivity.TAG,"开始下载原图:"+imageUrl);
					if (0 == hd.downFile(imageUrl, Path.getMaskSavePath(), imageFileName))
					{
						Log.i(MainActivity.TAG,"下载成功!");
					}
					else
					{
						Log.e(MainActivity.TAG,"下载失败!");
						throw new Exception();
					}
					
					
					Log.v(MainActivity.TAG,"添加数据库!");
					ContentValues values = new ContentValues();
					// Full paths are stored, save directory plus file name, because queryPage
					// later checks them on disk.
					values.put(MaskTable.IMAGE,Path.getMaskSavePath()+imageFileName);
					values.put(MaskTable.THUMB,Path.getMaskSavePath()+ thumbFileName);
					values.put(MaskTable.MASK_ID,maskResId);
					// Title and info are only put when non-empty, so otherwise those columns stay
					// NULL.
					if (strs[3] != null&&strs[3].length() > 0)
						values.put(MaskTable.TITLE, strs[3]);
					if (strs[4] != null&&strs[4].length() > 0)
						values.put(MaskTable.INFO, strs[4]);
							
					// A result of -1 from insert is treated as failure.
					if (-1 == maskTable.insert(values))
					{
						Log.e(MainActivity.TAG,"添加失败!");
						throw new Exception();
					}
					else
					{
						Log.i(MainActivity.TAG,"添加成功!");
						
						Message msg = new Message();
						msg.obj = getString(R.string.maskMore_DownSuccess);
						// Queued to the main-thread handler, because a toast cannot be shown from
						// this worker thread.
						mHandler.sendMessageDelayed(msg,0);
					}
				}
				else
				{
					Message msg = new Message();
					msg.obj = getString(R.string.maskMore_Exist);
					mHandler.sendMessageDelayed(msg,0);
				}
			}
			catch(Exception e)
			{
				Message msg = new Message();
				msg.obj = getString(R.string.maskMore_DownError);
				mHandler.sendMessageDelayed(msg,0);
			}
			finally
			{
				if (maskTable != null)
					maskTable.close();
			}
			
			return null;
		}
		
	    /**
	     * Runs on the UI thread after every outcome; clearing mDownTask lets the next downMask
	     * call start a task.
	     */
	    protected void onPostExecute(Void result) 
	    {
	    	if (null != mLoading)
			{
				mLoading.dismiss();
				mLoading=null;
			}
	    	
	    	mDownTask=null;
	        super.onPostExecute(result);
	    }
	}
	
	
	public class JsMaskObject 
	{
		
		Context mContext;

		@JavascriptInterface 
		public synchronized void downMask(final String maskResId,final String thumb,final String image,final String title, final String info)
		{
			// Without an id, image, thumbnail or SD card path the call is dropped silently; title
			// and info may be null.
			if (maskResId == null
					|| image == null
					|| thumb == null
					|| Path.getSDCardPath() == null)
				return;
			
			// The page calls in on the web view's own thread; the dialog and the task start on the UI thread,
			// which also reads the page's address that relative file names are joined to.
			runOnUiThread(new Runnable() {
				public void run() {
					// A call made while a download runs is dropped with no message.
					if (mDownTask != null)
						return;
			
					mDownTask = new DownAsyncTask();
			
					mLoading = DialogModule.createLoadingDialog(MaskMoreActivity.this, null, getString(R.string.loading), false);
					mLoading.show();
					// The page address is read here, when the task starts, and serves as the base
					// for relative file names.
					mDownTask.execute(new String[]{maskResId,thumb,image,title, info, mWebView.getUrl()});
				}
			});
		}
	}
	
}

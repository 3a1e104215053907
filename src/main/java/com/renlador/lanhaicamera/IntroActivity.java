package com.renlador.lanhaicamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.renlador.lanhaicamera.mask.MaskData;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends Activity {	
private Timer mTimer=null;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	this.setContentView(R.layout.intro);
}

@Override
public void onWindowFocusChanged(boolean hasFocus) {
	// Runs each time focus is gained. The mask database is imported once, only when external
	// storage exists and the file is absent. A later focus gain replaces the pending launch, so
	// MainActivity starts once, and the timer's thread ends with its task.
	if(hasFocus){
		if(Path.hasSDcard()){
			
			File maskdb=new File(Path.getDbPath());
			if(!maskdb.exists())
				MaskData.importLocalMask(getApplicationContext());
		}
		
		if(mTimer!=null)
			mTimer.cancel();
		mTimer=new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mTimer.cancel();
				Util.startActivity(IntroActivity.this, MainActivity.class);
				IntroActivity.this.finish();
			}
		}, 500);
	
	}
	
	super.onWindowFocusChanged(hasFocus);
}
/**
 * Back is ignored, so the intro cannot be left early.
 */
@Override
public void onBackPressed() {
}

}

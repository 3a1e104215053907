package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * sensor zhe jum somthing for ScreenTurn.
 * all you do just like this pleas then do something in it 
 * private mScreenTurn
 * onCreate(){
 * mScreenTurn(this);
 * mScreenTurn.register(mTurnListener);
 * } 
 * 
 * onDestroy {
 * mScreenTurn.unregister();
 * }
 * */
public class ScreenTurn implements SensorEventListener{
	private SensorRegister mRregister;
	private TurnListener mTurnListener;
	private int mLastDirection = -1;
	public static final int TOP = 0x01;
	public static final int RIGHT=0x02;
	public static final int BOTTOM=0x03;
	public static final int LEFT=0x04;
	public ScreenTurn(Context context){
		this.mRregister = new SensorRegister(context);
	}
	/**
	 * 注冊
	 * @param l - turn event listener
	 */
	public void register(TurnListener l){
		if(mTurnListener != null){
			unregister();
		}
		this.mTurnListener = l;
		if(l == null){
			throw new NullPointerException();
		}
		// Cleared so the first reading after registering is always reported.
		mLastDirection = -1;
		this.mRregister.registerSensor(Sensor.TYPE_ACCELEROMETER, this, SensorManager.SENSOR_DELAY_UI);
	}
	/**
	 * 注销
	 */
	public void unregister(){
		this.mRregister.unregisterSensor();
	}
	
	public interface TurnListener {
		/**
		 * 監聽方向改變
		 * @param direction - its up | right | down | left
		 * @return - if return ture will next turn to this direction.
		 */
		public boolean onTurnListener(int direction);
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		int direction;
		int x,y;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Casting truncates toward zero, so x=4.7, y=-9.8 gives 4 and -9, which reports
			// BOTTOM; equal magnitudes, including both zero, report nothing.
			x = (int)event.values[0];
			y = (int)event.values[1];
			direction=-1;
			if(Math.abs(x)>Math.abs(y) && x>0){
				direction=RIGHT;
			}else if(Math.abs(x)>Math.abs(y) && x<0){
				direction=LEFT;
			}else if(Math.abs(x)<Math.abs(y) && y>0){
				direction=TOP;
			}else if(Math.abs(x)<Math.abs(y) && y<0){
				direction=BOTTOM;
			}
			// Only a change from the stored direction is reported.
			if(direction != -1 && mLastDirection != direction){
				// Returning false stores the direction so repeats are suppressed; returning true
				// clears it, so the next sample reporting it fires again.
				if(!mTurnListener.onTurnListener(direction)){
					mLastDirection = direction;
				}else{
					mLastDirection=-1;
				}
			}
		break;
		}
	}
	
}

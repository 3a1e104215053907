/*
 * Attaches a listener to the device's default sensor of a given type and detaches it later; the
 * latest listener passed in is kept so unregisterSensor can remove it from all its sensors.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 傳感器注冊器
 */
public class SensorRegister{
	private Context mContext;
	private SensorManager mSensorManager;
	private SensorEventListener mSensorEventListener;
	
	public SensorRegister(Context context) {
		this.mContext = context;
		this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * 注冊傳感器
	 * @param sensorEventType 傳感器事件類型
	 * @param sensorEventListener 傳感器事件listener
	 * @param samplingPeriodUs 改變速率
	 * @return 注冊是否成功
	 */
	public boolean registerSensor(int sensorEventType,SensorEventListener sensorEventListener,int samplingPeriodUs){
		// Stored before the lookup, so a later unregisterSensor targets this listener even if
		// registration fails.
		mSensorEventListener = sensorEventListener;
		boolean res = false;
		Sensor sensor = mSensorManager.getDefaultSensor(sensorEventType);
		// A device without this sensor type gets null, and false is returned unregistered.
		if(sensor != null){
			res = mSensorManager.registerListener(mSensorEventListener, sensor, samplingPeriodUs);
		}
		return res;
	}
	
	/**
	 * 注銷當前注冊的傳感器
	 */
	public void unregisterSensor(){
		mSensorManager.unregisterListener(mSensorEventListener);
	}
}

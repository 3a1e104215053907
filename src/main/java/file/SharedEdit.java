/*
 * Reads and writes single typed values in a private preferences file named after the package;
 * every write commits at once, so a read right after it sees the new value.
 */
package file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store over the app's SharedPreferences, so a value written on one screen is read on
 * the others and after a restart.
 */
public class SharedEdit {
	public enum ValueType {
		BOOL, INT, STRING
	}

	private SharedPreferences mShared;

	public SharedEdit(Context context) {
		mShared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * The stored value of the given type, or defaultValue when the key is absent.
	 */
	public Object getValue(String key, Object defaultValue, ValueType type) {
		switch (type) {
		case BOOL:
			// defaultValue must match type: a null or wrongly typed default for BOOL or INT fails
			// on unboxing or cast, while STRING accepts null.
			return mShared.getBoolean(key, (Boolean) defaultValue);
		case INT:
			return mShared.getInt(key, (Integer) defaultValue);
		default:
			return mShared.getString(key, (String) defaultValue);
		}
	}

	public void setValue(String key, boolean value) {
		mShared.edit().putBoolean(key, value).commit();
	}

	public void setValue(String key, int value) {
		mShared.edit().putInt(key, value).commit();
	}

	public void setValue(String key, String value) {
		mShared.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		mShared.edit().remove(key).commit();
	}
}

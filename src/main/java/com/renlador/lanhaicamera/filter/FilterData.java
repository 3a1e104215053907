/*
 * Builds an ordered list of filter entries once per process and hands the same cached list to
 * every caller. Each entry is a map holding a drawable id under ICON, a display title under TITLE
 * and a type string under TYPE. getSonFilter searches that list for the entry with a given type
 * and returns its SON list.
 */
package com.renlador.lanhaicamera.filter;

import android.content.Context;
import android.util.Log;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterData {
	public static final String ICON = "icon";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String SON = "son";
	
	/**
	 * Static cache filled by the first getDataList call; later calls return it whatever Context
	 * they pass, so titles keep the strings resolved on that first call.
	 */
	private static List<Map<String, Object>> mDataList = null;

	public static List<Map<String, Object>> getDataList(Context context) {
		// The context is read only when the list is first built.
		if (mDataList != null)
			return mDataList;

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_none);
		map.put(TITLE, context.getString(R.string.filter_none));
		map.put(TYPE, "none");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_reminiscence);
		map.put(TITLE, context.getString(R.string.filter_reminiscence));
		map.put(TYPE, "reminiscence");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_sunset);
		map.put(TITLE, context.getString(R.string.filter_sunset));
		map.put(TYPE, "sunset");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_night);
		map.put(TITLE, context.getString(R.string.filter_night));
		map.put(TYPE, "night");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_sketch);
		map.put(TITLE, context.getString(R.string.filter_sketch));
		map.put(TYPE, "sketch");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_cartoon_color);
		map.put(TITLE, context.getString(R.string.filter_cartoonColor));
		map.put(TYPE, "cartoon_color");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_cartoon_lowcolor);
		map.put(TITLE, context.getString(R.string.filter_cartoonLowcolor));
		map.put(TYPE, "cartoon_lowcolor");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.filter_japcool);
		// This entry and the next use literal titles, so unlike the entries above they are not
		// looked up through the context's resources.
		map.put(TITLE, "日系清凉");
		map.put(TYPE, "japcool");
		dataList.add(map);
		
		map = new HashMap<String, Object>();
		// Shares its icon with the cartoon_lowcolor entry.
		map.put(ICON, R.drawable.filter_cartoon_lowcolor);
		map.put(TITLE, "一键磨皮");
		map.put(TYPE, "test");
		dataList.add(map);
		
		mDataList = dataList;
		
		return mDataList;
	}
	
	/**
	 * Returns null when no entry has the type, or when the matching entry has no SON key;
	 * getDataList puts SON into no entry, so a list is returned only if some caller added one to a
	 * cached map.
	 */
	public static List<Map<String, Object>> getSonFilter(String filterType, Context context) {
		List<Map<String, Object>> dataList = FilterData.getDataList(context);
		List<Map<String, Object>> son = null;

		Log.v(MainActivity.TAG, "filterType:" + filterType);
		for (Map<String, Object> map : dataList) {
			// equals is called on the stored TYPE, so a null filterType simply matches nothing.
			if ((map.get(FilterData.TYPE).equals(filterType))
					&& map.containsKey(FilterData.SON)) {
				son = (List<Map<String, Object>>) map.get(FilterData.SON);
				// The first matching entry that has children wins.
				break;
			}
		}
		
		return son;
	}
}

/*
 * Supplies the mask catalogue. importLocalMask seeds MaskTable with bundled thumbnail and image
 * pairs. MaskAdapter reads that table into maps with ICON, BITMAP_KEY and ID keys, placed after a
 * fixed leading no-mask entry. It draws thumbnails into the grid, caches decoded bitmaps by
 * position and recycles those scrolled out of view. It tracks one selected position, or a set of
 * them in multiple-select mode.
 */
package com.renlador.lanhaicamera.mask;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaskData {
	/**
	 * With Integer.MAX_VALUE as the page size, page 1 starts at offset 0 and asks for every row.
	 */
	public static final int PAGE_MAX_NUMBER = Integer.MAX_VALUE;
	public static final String ICON = "icon";
	public static final String BITMAP_KEY = "bitmapKey";
	public static final String ID = "id";
	
	/**
	 * Nothing here checks for rows already present, so each call inserts the whole set again. The
	 * exception is swallowed, so rows inserted before a failing insert stay, and the table is
	 * closed in every case.
	 */
	public static void importLocalMask(Context ctx) {
		Log.v(MainActivity.TAG, "导入本地资源进数据库!");
		
		MaskTable table = new MaskTable(Path.getDbPath());
		try {
			ContentValues values = new ContentValues();
			// thumb becomes the grid's ICON and image becomes the BITMAP_KEY handed back to
			// callers.
			values.put("thumb", "localFile:" + "mask/mask1_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask1.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask3_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask3.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask5_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask5.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask6_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask6.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask7_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask7.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask8_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask8.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask9_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask9.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask10_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask10.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask11_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask11.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask12_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask12.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask13_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask13.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask14_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask14.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask15_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask15.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask16_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask16.png");
			table.insert(values);
			
			values = new ContentValues();
			values.put("thumb", "localFile:" + "mask/mask17_thumb.jpg");
			values.put("image", "localFile:" + "mask/mask17.png");
			table.insert(values);
		} catch (Exception e) {
			
		} finally {
			table.close();
		}
	}

	/**
	 * Grid adapter for masks. mBitmapCache is indexed by position, and a null slot marks a bitmap
	 * not loaded yet or freed by scrolling.
	 */
	static class MaskAdapter extends BaseAdapter implements OnScrollListener {
		private Context mContext;
		private List<Map<String, Object>> mDataList;
		/**
		 * Selected positions; in multiple-select mode setSelectItem toggles them, so a position
		 * appears at most once.
		 */
		private List<Integer> mSelectIndexList;
		private boolean mIsMultipleSelect = false;
		private List<Bitmap> mBitmapCache;

		public MaskAdapter(Context context) {
			mContext = context;
			mBitmapCache = new ArrayList<Bitmap>();
			// Queries the database, so this constructor should not run on the UI thread.
			mDataList = loadDataList(context, 1);
			mSelectIndexList = new ArrayList<Integer>();
			// Position 0, the no-mask entry, starts as the selection.
			mSelectIndexList.add(0);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers read entries through getDataList, so getItem and getItemId return
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.mask_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.mask_Icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageBitmap(null);
			
			Bitmap bmp = null;
			// ICON is a drawable id for the no-mask entry and a localFile-prefixed path for
			// database rows; both reach Util.getOptimalBitmap as a string.
			String bitmapKey = mDataList.get(position).get(ICON).toString();
			if (mBitmapCache.size() > position) {
				
				// A slot is decoded again when onScroll freed it (null) or its bitmap was recycled
				// elsewhere.
				if (mBitmapCache.get(position) == null || mBitmapCache.get(position).isRecycled()) {
					bmp = Util.getOptimalBitmap(bitmapKey, mContext);
					mBitmapCache.set(position, bmp);
				} else {
					bmp = mBitmapCache.get(position);
				}
				
			} else {
				// Example: with the cache holding 2 slots and position 5 drawn first, slots 2, 3
				// and 4 get null and the bitmap lands in slot 5.
				bmp = Util.getOptimalBitmap(bitmapKey, mContext);
				// Empty slots keep the cache indexed by position when a later row is drawn first.
				while (mBitmapCache.size() < position)
					mBitmapCache.add(null);
				mBitmapCache.add(bmp);
			}
			holder.icon.setImageBitmap(bmp);

			boolean isSelect = false;
			// A linear scan; the selection list is short.
			for (Integer i : mSelectIndexList) {
				if (position == i) {
					isSelect = true;
					break;
				}
			}
			
			if (isSelect == true) {
				convertView.setBackgroundResource(R.drawable.mask_icon_select_bk);
			} else {
				convertView.setBackgroundResource(R.drawable.mask_icon_bk);
			}
			
			return convertView;
		}

		/**
		 * Example in multiple-select mode: selection [2, 5] with index 5 becomes [2]; index 3 then
		 * gives [2, 3]. In single mode the index replaces the whole selection.
		 */
		public void setSelectItem(int index) {
			if (mIsMultipleSelect == true) {
				int snum = -1;
				for (int i = 0; i < mSelectIndexList.size(); i ++) {
					// Unboxes the Integer, so the positions are compared by value.
					if (mSelectIndexList.get(i) == index) {
						snum = i;
					}
				}
				
				if (snum < 0) {
					mSelectIndexList.add(index);
				} else {
					mSelectIndexList.remove(snum);
				}
			} else {
				mSelectIndexList.clear();
				mSelectIndexList.add(index);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Maps a key to its position, falling back to 0, the no-mask entry, for a null key or a
		 * key that no entry has.
		 */
		public void setSelectItem(Object bitmapKey) {
			int index = 0;
			if (bitmapKey != null) {
				for (int i = 0; i < mDataList.size(); i ++) {
					Map<String, Object> map = mDataList.get(i);
					Object key = map.get(MaskData.BITMAP_KEY);
					if (key != null) {
						if (key.toString().equals(bitmapKey.toString()) == true) {
							index = i;
							break;
						}
					}
				}
			}
			
			setSelectItem(index);
		}

		/**
		 * The selection is cleared on entering and on leaving the mode; callers set a new
		 * selection afterwards.
		 */
		public void setIsMultipleSelect(boolean isMultipleSelect) {
			mIsMultipleSelect = isMultipleSelect;
			mSelectIndexList.clear();
		}

		public boolean getIsMultipleSelect() {
			return mIsMultipleSelect;
		}

		/**
		 * Returns entries in the order they were selected, or null rather than an empty list when
		 * nothing is selected.
		 */
		public List<Map<String, Object>> getSelectList() {
			if (mSelectIndexList.size() > 0) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Integer i : mSelectIndexList) {
					list.add(mDataList.get(i));
				}
				return list;
			} else {
				return null;
			}
		}

		/**
		 * Emptying the list after recycling makes any later getView decode afresh instead of
		 * drawing a recycled bitmap.
		 */
		public void clearBitmapCache() {
			for (Bitmap bmp : mBitmapCache) {
				if (bmp != null) {
					bmp.recycle();
				}
			}
			mBitmapCache.clear();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		// Free the bitmaps of items scrolled out of view
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Example: first 4, visible 6, total 20 with 12 cached slots frees slots 0 to 3; the
			// range 10 to 20 exceeds the cache, so the second call frees nothing.
			recycleBitmapRange(0, firstVisibleItem);
			recycleBitmapRange(firstVisibleItem + visibleItemCount, totalItemCount);
		}

		private void recycleBitmapRange(int from, int to) {
			// The whole range must lie within the cache, or the call does nothing at all.
			if (mBitmapCache != null 
					&& from >= 0 && to >= 0
					&& from < mBitmapCache.size() && to <= mBitmapCache.size()) {
				
				for (int i = from; i < to; i ++) {
					Bitmap bmp = mBitmapCache.get(i);
					if (bmp != null) {
						bmp.recycle();
						mBitmapCache.set(i, null);
					}
				}
			}
		}

		public List<Map<String, Object>> getDataList() {
			return mDataList;
		}
		
		/**
		 * Returns null for page 0 or below. Only page 1 adds the no-mask entry, which is why the
		 * query size below subtracts the entries already in the list.
		 */
		private List<Map<String, Object>> loadDataList(Context ctx, int page) {
			if (page <= 0) {
				return null;
			}
			
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			if (page == 1) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(MaskData.ICON, R.drawable.mask_none);
				map.put(MaskData.BITMAP_KEY, null);
				dataList.add(map);
			}
			
			MaskTable table = new MaskTable(Path.getDbPath());
			try {
				// Page 1 gives offset 0.
				int from = (page - 1) * PAGE_MAX_NUMBER;
				int number = PAGE_MAX_NUMBER - dataList.size();
				List<ContentValues> valuesList = table.queryPage(from, number);
				for (ContentValues values : valuesList) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(MaskData.ICON, values.getAsString("thumb"));
					map.put(MaskData.BITMAP_KEY, values.getAsString("image"));
					map.put(MaskData.ID, values.getAsInteger("id"));
					
					dataList.add(map);
				}
			} catch (Exception e) {
				
			} finally {
				table.close();
			}
			
			return dataList;
		}
	}

	/**
	 * Keeps the row's ImageView in the view tag so a reused row skips findViewById.
	 */
	static class ViewHolder {
		public ImageView icon;
	}
}

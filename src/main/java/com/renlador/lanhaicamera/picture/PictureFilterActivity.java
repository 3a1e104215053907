/*
 * Shows a grid of named filters and previews the selected one on the inherited picture, returning
 * the chosen filter type when the check button is pressed. Tapping a grid item records its type
 * and starts a worker thread. That thread copies mOrgPicture, applies the filter and then the
 * inherited mask key through PictureEffect, and hands the result to the inherited setPicture.
 * Because each preview starts from the original, switching filters never stacks effects.
 */
package com.renlador.lanhaicamera.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.renlador.lanhaicamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureFilterActivity extends PictureBaseActivity implements View.OnClickListener {
	private Button mBackBtn, mCheckBtn;
	/**
	 * Null until an item is tapped, so confirming without a choice returns a null FILTER extra.
	 */
	private String mFilter;
	private Grid mGrid;

	public static final String FILTER = "filter";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBackBtn = (Button) findViewById(R.id.picture_BackButton);
		mBackBtn.setOnClickListener(this);
		mCheckBtn = (Button) findViewById(R.id.picture_CheckButton);
		mCheckBtn.setOnClickListener(this);

		mGrid = new Grid();
	}

	/**
	 * 设置图片
	 * 
	 * @param filter
	 *            滤镜类型
	 * @param maskKey
	 *            蒙版key值
	 */
	private void setPicture(final String filter, final String maskKey) {
		mLoading.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The copy keeps mOrgPicture intact, because PictureEffect recycles the bitmap it
				// is given once an effect runs.
				Bitmap picture = mOrgPicture.copy(mOrgPicture.getConfig(), true);
				picture = addEffect(picture, maskKey, filter);
				// With a Bitmap argument this resolves to the inherited setPicture, not this
				// two-string overload.
				setPicture(picture);
			}
		}).start();

	}

	/**
	 * 添加特效
	 * 
	 * @param orgBitmap
	 *            原始位图
	 * @param maskKey
	 *            蒙版key值
	 * @param filter
	 *            滤镜类型
	 * @return 添加特效过的位图
	 */
	private Bitmap addEffect(Bitmap orgBitmap, String maskKey, String filter) {
		PictureEffect pictureEffect = new PictureEffect(orgBitmap);
		// The filter runs before the mask, so the mask overlay itself is drawn unfiltered; a null
		// mask key leaves the picture uncropped.
		pictureEffect.addFilter(filter);
		pictureEffect.addMask(maskKey, getApplicationContext());
		return pictureEffect.getBitmap();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.picture_BackButton:
			exit();
			break;
		case R.id.picture_CheckButton:
			Intent i = new Intent();
			i.putExtra(FILTER, mFilter);
			setResult(RESULT_OK, i);
			exit();
			break;
		}
	}

	Bitmap getPicture() {
		return mPicture;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.picture_filter;
	}

	private class Grid {
		GridView grid;
		/**
		 * ICON and TITLE feed the item views; TYPE is the string handed to the native filter and
		 * returned through mFilter.
		 */
		public static final String ICON = "icon", TITLE = "title", TYPE = "type";
		List<Map<String, Object>> dataList;

		public Grid() {
			grid = (GridView) findViewById(R.id.picture_Grid);
			loadData();
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes dataList directly, since the adapter is built on that
					// same list in the same order.
					mFilter = dataList.get(position).get(TYPE).toString();
					setPicture(mFilter, mMaskKey);
				}
			});
		}

		/**
		 * Builds eight entries whose order sets their grid positions, then widens the grid to hold
		 * all of them.
		 */
		public void loadData() {
			Context context=PictureFilterActivity.this;
			
			dataList = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;

			map = new HashMap<String, Object>();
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
			map.put(TITLE, context.getString(R.string.filter_japcool));
			map.put(TYPE, "japcool");
			dataList.add(map);

			if (dataList != null) {
				SimpleAdapter adapter = new SimpleAdapter(PictureFilterActivity.this.getApplicationContext(), dataList, R.layout.picture_filter_grid_item, new String[] { ICON, TITLE }, new int[] { R.id.picture_FilterGrallyIcon, R.id.picture_FilterGrallyTitle });
				grid.setAdapter(adapter);

				ViewGroup.LayoutParams params = grid.getLayoutParams();
				// The width is 90dp per item plus 10dp, e.g. 8 items at density 2.0 give 8*180 +
				// 20 = 1460 px.
				params.width = adapter.getCount() * (dip2px(PictureFilterActivity.this.getApplicationContext(), 90)) + dip2px(PictureFilterActivity.this.getApplicationContext(), 10);
				grid.setLayoutParams(params);
			}
		}

		public int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 0.75
			// gives 7.5 + 0.5 = 8.0, so 8 px.
			return (int) (dpValue * scale + 0.5f);
		}

	}

}

/*
 * Edits one photo whose file path arrives in the intent. A grid opens three tool screens for a
 * result, and the current bitmap is first written to a transfer file. Each returned result is
 * stored as a step in a cursor-based history. It is applied on a worker thread to a copy of the
 * current bitmap. Prev replays every applied step from the original preview, while Next applies
 * only the step it reaches. Saving decodes the file again at a bounded size, replays the history
 * (plus the mask, if one was given), replaces the source file and registers the result with the
 * gallery.
 */
package com.renlador.lanhaicamera.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.ui.CameraView;

import file.FileOperat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.MeidaData;

public class PictureActivity extends PictureBaseActivity implements
		View.OnClickListener {

	private Button mDeleteBtn;
	private Button mBackBtn;
	private LinearLayout mSaveLayout;
	private Button mShareBtn;

	private Button mPrevBtn;
	private Button mNextBtn;
	private TextView mHistoryText;

	private History mHistory;
	private Grid mGrid;

	/**
	 * Builds the tool grid with three entries. Each entry's map holds an icon, a title, the
	 * activity class to launch and a request code. That request code is the tool's layout id,
	 * which later serves as the step type in History.
	 */
	private class Grid {
		static final String ICON = "icon";
		static final String TITLE = "title";
		static final String ACTIVITY = "activity";
		static final String RESULT = "resultCode";
		List<Map<String, Object>> dataList;
		GridView grid;

		Grid() {
			grid = (GridView) findViewById(R.id.picture_Grid);
			loadData();

			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 缓存到文件
					File transferFile = new File(
							Path.getPictureActivityTransferPath(PictureActivity.this));
					// The base class's default getOrgPicture decodes this same transfer path, so a
					// tool screen built on it starts from the bitmap currently shown here.
					if (transferFile.exists())
						FileOperat.delete(transferFile.getAbsolutePath());
					FileOperat.saveBitmap(mPicture, transferFile.getParent(),
							transferFile.getName(),
							Bitmap.CompressFormat.JPEG, 100);
					
					Intent i = new Intent();
					// The RESULT value, a layout id, becomes the request code that
					// onActivityResult records as the step type.
					Class<?> c = (Class<?>) dataList.get(position).get(ACTIVITY);
					i.setClass(PictureActivity.this, c);
					PictureActivity.this.startActivityForResult(i,
							(Integer) dataList.get(position).get(RESULT));

					// 切换到下一个activity的动画
					PictureActivity.this.overridePendingTransition(
							R.anim.activity_to_left_show,
							R.anim.activity_to_left_hide);
				}
			});
		}

		void loadData() {
			dataList = new ArrayList<Map<String, Object>>();

			// 为GridView提供数据
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(ICON, R.drawable.picture_filter);
			map.put(TITLE, getString(R.string.picture_Filter));
			map.put(ACTIVITY, PictureFilterActivity.class);
			// RESULT is reused as the step type that historyStepHandler and historyChangeCtrl
			// switch on, so it must stay distinct for each tool.
			map.put(RESULT, R.layout.picture_filter);
			dataList.add(map);

			map = new HashMap<String, Object>();
			map.put(ICON, R.drawable.picture_color);
			map.put(TITLE, getString(R.string.picture_Color));
			map.put(ACTIVITY, PictureColorActivity.class);
			map.put(RESULT, R.layout.picture_color);
			dataList.add(map);

			map = new HashMap<String, Object>();
			map.put(ICON, R.drawable.picture_dermab);
			map.put(TITLE, getString(R.string.picture_Dermab));
			map.put(ACTIVITY, PictureDermabActivity.class);
			map.put(RESULT, R.layout.picture_dermab);
			dataList.add(map);

			SimpleAdapter adapter = new SimpleAdapter(
					PictureActivity.this.getApplicationContext(), dataList,
					R.layout.picture_grid_item, new String[] { ICON, TITLE },
					new int[] { R.id.picture_GridIcon, R.id.picture_GridTitle });

			grid.setAdapter(adapter);
			// The grid gets 60 dp per item plus 10 dp. At density 2.0, three items give 3*120 + 20
			// = 380 px.
			ViewGroup.LayoutParams params = grid.getLayoutParams();
			params.width = adapter.getCount()
					* dip2px(getApplicationContext(), 60)
					+ dip2px(getApplicationContext(), 10);
			grid.setLayoutParams(params);
		}

		int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 60 dp at
			// density 1.5 gives 90.5, which becomes 90.
			return (int) (dpValue * scale + 0.5f);
		}
	}

	/**
	 * Steps at indexes below mCursor are applied to the picture, and steps from mCursor onward are
	 * redo entries. mCursor therefore equals the number of applied steps.
	 */
	private class History {
		static final String TYPE = "type";
		static final String DATA = "data";

		List<Map<String, Object>> mHistory;
		int mCursor = 0;

		History() {
			mHistory = new ArrayList<Map<String, Object>>();
		}

		void add(int type, Object data) {
			// 因为这里采用和链表相同的历史记录方式，所以光标之后的记录都应该被舍弃
			for (int i = mCursor, len = mHistory.size(); i < len; i++)
				mHistory.remove(mCursor);

			Map<String, Object> history = new HashMap<String, Object>();
			history.put(TYPE, type);
			history.put(DATA, data);

			mHistory.add(history);
			++mCursor;
		}

		Map<String, Object> getCurStep() {
			// Returns the last applied step, or null when no step is applied.
			return (mCursor > 0) && (mCursor <= mHistory.size()) ? mHistory
					.get(mCursor - 1) : null;
		}

		void next() {
			if (mHistory.size() > mCursor)
				++mCursor;
		}

		boolean hasNext() {
			return mHistory.size() > mCursor;
		}

		void prev() {
			if (mCursor > 0)
				--mCursor;
		}

		boolean hasPrev() {
			return mCursor > 0;
		}

		List<Map<String, Object>> getCurHistory() {
			// Builds a new list of the applied steps in order, so replaying it does not depend on
			// later changes to mHistory.
			List<Map<String, Object>> curHistory = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < mCursor; i++)
				curHistory.add(mHistory.get(i));
			return curHistory;
		}
	}

	public static final String PICTURE_PATH = "picturePath";

	private String getPicturePath() {
		return getIntent().getStringExtra(PICTURE_PATH);
	}

	private void delete() {
		// Removes the media store row whose _data column equals the path, then deletes the file
		// itself.
		getContentResolver().delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"_data=?", new String[] { String.valueOf(getPicturePath()) });
		FileOperat.delete(getPicturePath());
	}

	@Override
	protected int getLayoutID() {
		return R.layout.picture1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化成员变量
		mBackBtn = (Button) findViewById(R.id.picture_BackButton);
		mBackBtn.setOnClickListener(this);
		mDeleteBtn = (Button) findViewById(R.id.picture_DeleteButton);
		mDeleteBtn.setOnClickListener(this);
		mShareBtn = (Button) findViewById(R.id.picture_ShareBtn);
		mShareBtn.setOnClickListener(this);
		mSaveLayout = (LinearLayout) findViewById(R.id.picture_SaveLayout);
		mSaveLayout.setOnClickListener(this);
		mHistoryText = (TextView) findViewById(R.id.picture_HistoryText);
		mPrevBtn = (Button) findViewById(R.id.picture_PrevBtn);
		mPrevBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.picture_NextBtn);
		mNextBtn.setOnClickListener(this);

		mGrid = new Grid();
		mHistory = new History();

		// 贴纸
		if (mMaskKey != null) {
			findViewById(R.id.picture_GridLayout).setVisibility(View.GONE);
			setPicture(mMaskKey);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// 删除原图文件
		String name = FileOperat.getName(getPicturePath());
		if (FileOperat.isExistsName(Path.getOriginalPictureSavePath(), name))
			FileOperat.delete(Path.getOriginalPictureSavePath() + name);

		exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture_BackButton:
			back();
			break;

		case R.id.picture_DeleteButton:
			// Removes the photo from the media store and disk, then closes the screen without
			// saving.
			delete();
			exit();
			break;

		case R.id.picture_SaveLayout:
			savePicture(getPicturePath());
			break;

		case R.id.picture_PrevBtn:
			if (mHistory.hasPrev()) {
				showLoading();
				mHistory.prev();
				historyChangeCtrl();

				// Steps cannot be undone, so going back replays the remaining steps on a copy of
				// mOrgPicture. The copy keeps the original intact for later replays and for the
				// touch preview.
				new Thread(new Runnable() {
					@Override
					public void run() {
						setPicture(historyPlay(
								mOrgPicture.copy(mOrgPicture.getConfig(), true)));
					}
				}).start();
			}
			break;

		case R.id.picture_NextBtn:
			if (mHistory.hasNext()) {
				showLoading();
				mHistory.next();
				historyChangeCtrl();

				// mPicture already holds every earlier step, so only the newly reached step is
				// applied, to a copy of it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, Object> map = mHistory.getCurStep();
						setPicture(historyStepHandler(
								(Integer) map.get(History.TYPE),
								map.get(History.DATA),
								mPicture.copy(mPicture.getConfig(), true)));
					}
				}).start();
			}
			break;
			
		case R.id.picture_ShareBtn:
		{
			// Overwrites a fixed share file with the current bitmap at full JPEG quality and
			// passes that file's path to share.
			File shareFile = new File(Path.getShareFilePath());
			if (shareFile.exists())
				FileOperat.delete(shareFile.getAbsolutePath());
			FileOperat.saveBitmap(
					mPicture, 
					shareFile.getParent(), 
					shareFile.getName(),
					Bitmap.CompressFormat.JPEG, 
					100);
			share(getString(R.string.picture_ShareTitle), 
					getString(R.string.picture_ShareMessage), 
					shareFile.getAbsolutePath());
		}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends the JPEG as an ACTION_SEND stream with subject and text, through a chooser titled with
	 * the activity title.
	 */
	private void share(String title, String message, String photoUri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(photoUri)));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);

		shareIntent.setType("image/jpeg");

		startActivity(Intent.createChooser(shareIntent, getTitle()));
	}

	private void savePicture(final String orgPath) {
		mLoading.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				long staTime = System.currentTimeMillis();
				// Everything from here on runs on a worker thread. It starts from the source
				// file's size rather than from the small preview bitmap.
				Util.Size orgViewSize = Util.getBitmapSize(orgPath, getApplicationContext());
				
				if(mMaskKey != null){
					Util.Size maskSize = Util.getBitmapSize(mMaskKey, getApplicationContext());
					// If the mask has fewer pixels than the photo, the size is fitted to the mask.
					// A side that is still shorter than the mask's is then raised, keeping the
					// ratio. For example, an 800x400 result against a 1000x700 mask becomes
					// 1000x500.
					if(maskSize.width * maskSize.height < orgViewSize.width * orgViewSize.height){
						orgViewSize = Util.zoomInViewSize(
								orgViewSize.width, 
								orgViewSize.height, 
								maskSize.width, 
								maskSize.height, 
								false);
						
						float ratio = (float)orgViewSize.width / orgViewSize.height;
						if(orgViewSize.width < maskSize.width){
							orgViewSize.width = maskSize.width;
							orgViewSize.height = (int) (orgViewSize.width / ratio);
						}
						else if(orgViewSize.height < maskSize.height){
							orgViewSize.height = maskSize.height;
							orgViewSize.width = (int) (orgViewSize.height * ratio);
						}
					}
				}
				
				// 如果图像大小超过规定值，就缩放到合适的大小
				if (orgViewSize.width * orgViewSize.height > 
					CameraView.getPictureMaxSide() * CameraView.getPictureMaxSide()) {
					orgViewSize = Util.zoomInViewSize(
							orgViewSize.width, 
							orgViewSize.height, 
							CameraView.getPictureMaxSide(), 
							CameraView.getPictureMaxSide(), 
							false);
				}
				
				Bitmap orgPicture = Util.getOptimalBitmap(
						orgPath, 
						orgViewSize.width, 
						orgViewSize.height, 
						getApplicationContext(), 
						false);
				Log.v(MainActivity.TAG, 
						(orgPicture.getWidth() * orgPicture.getHeight()) / 10000.0 + "W");
				
				// The full-size bitmap is rebuilt by replaying the applied steps. The mask is
				// added last, so it lies on top of the effects.
				Bitmap picture = historyPlay(orgPicture);
				if(mMaskKey != null){
					PictureEffect effect = new PictureEffect(picture);
					effect.addMask(mMaskKey, getApplicationContext());
					picture = effect.getBitmap();
				}
				
				// 删除已经选片的图片
				delete();
				
				String name = FileOperat.getName(getPicturePath());
				// The JPEG quality comes from the user's settings here, while the share and
				// transfer files always use 100.
				int quality = mConfig.getQuality();
				FileOperat.saveBitmap(picture, 
						Path.getCompletePictureSavePath(),
						name, 
						Bitmap.CompressFormat.JPEG, 
						quality);
				picture.recycle();
				MeidaData.UpdateSystemGallery(
						getApplicationContext(),
						Path.getCompletePictureSavePath() + name,
						"image/jpeg",
						getString(R.string.picture_desc),
						"");
				long endTime = System.currentTimeMillis();
				Log.v(MainActivity.TAG, "保存时间:" +
						(double)(endTime - staTime) / 1000);
				exit();
			}
		}).start();
	}

	@Override
	protected void onStart() {
		// Refreshes the prev/next buttons and step text whenever the screen becomes visible.
		historyChangeCtrl();
		super.onStart();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// Only RESULT_OK results become steps. Adding one discards any redo entries, and the step
		// is then applied to a copy of the current picture.
		if (resultCode == RESULT_OK) {
			mHistory.add(requestCode, data);
			historyChangeCtrl();
			showLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					setPicture(historyStepHandler(requestCode, data,
							mPicture.copy(mPicture.getConfig(), true)));
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * This overload takes a mask key and draws the mask over a copy of the original, not over the
	 * edited picture.
	 */
	private void setPicture(final String maskKey){
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				PictureEffect effect = new PictureEffect(mOrgPicture.copy(mOrgPicture.getConfig(), true));
				effect.addMask(maskKey, getApplicationContext());
				setPicture(effect.getBitmap());
			}
		}).start();
	}

	private Bitmap historyStepHandler(int type, Object data, Bitmap bitmap) {
		// data is the result Intent of the tool screen. Missing float extras default to 0f. The
		// color step passes only hue to addHSL, and the dermabrasion step reads the same
		// brightness and contrast keys as the color step. An unknown type returns the bitmap
		// without an added effect.
		Intent intentData = (Intent) data;
		PictureEffect effect = new PictureEffect(bitmap);
		switch (type) {
		case R.layout.picture_filter:
			effect.addFilter(intentData
					.getStringExtra("filter"));
			break;

		case R.layout.picture_color:
			effect.addBrightness(intentData.getFloatExtra(
					"brightness", 0f), intentData
					.getFloatExtra("contrast", 0f));
			effect.addHSL(intentData.getFloatExtra("hue",
					0f), 0f, 0f);
			break;

		case R.layout.picture_dermab:
			effect.addDermabrasion(intentData.getFloatExtra(
					"brightness", 0f), intentData
					.getFloatExtra("contrast", 0f));
			break;

		default:
			break;
		}

		return effect.getBitmap();
	}

	/**
	 * 根据历史记录更新前进/后退按钮和当前步骤的文字
	 */
	private void historyChangeCtrl() {
		if (mHistory.hasPrev())
			mPrevBtn.setVisibility(View.VISIBLE);
		else
			mPrevBtn.setVisibility(View.GONE);

		if (mHistory.hasNext())
			mNextBtn.setVisibility(View.VISIBLE);
		else
			mNextBtn.setVisibility(View.GONE);

		Map<String, Object> stepData = mHistory.getCurStep();
		if (stepData != null) {
			// The text is the step number followed by the tool title. For example, with the cursor
			// at 2 on a color step it shows "2." followed by the color title.
			String text = mHistory.mCursor + ".";
			int type = (Integer) stepData.get(History.TYPE);
			switch (type) {
			case R.layout.picture_filter:
				text += getString(R.string.picture_Filter);
				break;

			case R.layout.picture_color:
				text += getString(R.string.picture_Color);
				break;

			case R.layout.picture_dermab:
				text += getString(R.string.picture_Dermab);
				break;

			default:
				break;
			}
			mHistoryText.setText(text);
		} else
			mHistoryText.setText("");
	}

	/**
	 * 该方法不应该被主线程调用，因为它的耗时太多
	 */
	private Bitmap historyPlay(Bitmap bitmap) {
		if (mHistory.mCursor > 0) {
			List<Map<String, Object>> history = mHistory.getCurHistory();
			// Applies each applied step in order, and each step's output becomes the next step's
			// input.
			for (int i = 0; i < history.size(); i++) {
				int type = (Integer) history.get(i).get(History.TYPE);
				Intent data = (Intent) history.get(i).get(History.DATA);
				bitmap = historyStepHandler(type, data, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected Bitmap getOrgPicture() {
		Util.Size screenSize = Util.getScreenSize(this);
		String path = getPicturePath();
		Util.Size orgSize = Util.getBitmapSize(path, this);
		 
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int side;
		// Decodes a preview rather than the full photo. inSampleSize is the photo's average side
		// divided by the screen's average side, capped at 500. For example, a 4000x3000 photo
		// gives 3500 / 500 = 7.
		side = (screenSize.width + screenSize.height) / 2;
		side = side > 500 ? 500 : side;
		opts.inSampleSize = Math.round(
				(float) ((orgSize.width + orgSize.height) / 2) / side);
		
		return BitmapFactory.decodeFile(path, opts);
	}
}

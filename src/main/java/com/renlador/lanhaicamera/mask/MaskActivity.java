/*
 * Shows the stored masks in a grid where a tap picks one and a long press opens a multiple-select
 * mode for deleting. loadAdpter builds the adapter on a worker thread while a loading dialog is
 * shown, and mHandler attaches it to the grid on the UI thread. onStop recycles the adapter's
 * bitmaps and drops it, and onStart builds a fresh one, so the grid reloads each time the screen
 * becomes visible. The current mask travels between screens through ShareData under MASK_KEY: it
 * is read in onCreate to highlight that mask and written when a mask is picked.
 */
package com.renlador.lanhaicamera.mask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.ShareData;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.config.Config;
import com.renlador.lanhaicamera.mask.MaskData.MaskAdapter;
import com.renlador.lanhaicamera.ui.DialogModule;

import java.util.List;
import java.util.Map;

public class MaskActivity extends Activity implements OnItemClickListener, OnClickListener, OnItemLongClickListener {
	/**
	 * ShareData key for the chosen mask's BITMAP_KEY value; it is null when the no-mask entry is
	 * chosen.
	 */
	public static final String MASK_KEY = "maskKey";

	private static final int HANDLER_GRID_LOADING = 1;
	
	private Button mBackBtn = null;
	private Button mMoreBtn = null;
	private ImageButton mDelectBtn = null;
	private LinearLayout mMultipleSelectMenu = null;
	private GridView mGridView;
	private MaskAdapter mAdapter;
	private String mMaskKey;
	
	/**
	 * Created with the activity on the UI thread, so messages sent from the worker thread are
	 * handled on the thread that owns the views.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_GRID_LOADING:
				Dialog loading = (Dialog)msg.obj;
				loading.dismiss();
				// Stopped before the grid loaded: onStop dropped the adapter and onStart loads a new one.
				if (mAdapter == null)
					break;
				
				mGridView.setAdapter(mAdapter);
				mGridView.setOnScrollListener(mAdapter);
				// Highlights the entry whose BITMAP_KEY equals the shared key; with a null key or
				// no match, position 0, the no-mask entry, is highlighted.
				mAdapter.setSelectItem(mMaskKey);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mask);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mBackBtn = (Button) findViewById(R.id.mask_BackButton);
		mBackBtn.setOnClickListener(this);
		mMoreBtn = (Button) findViewById(R.id.mask_MoreButton);
		mMoreBtn.setOnClickListener(this);
		mDelectBtn = (ImageButton) findViewById(R.id.mask_DelectButton);
		mDelectBtn.setOnClickListener(this);
		mMultipleSelectMenu = (LinearLayout) findViewById(R.id.mask_MultipleSelectMenu);
		
		Config config = new Config(MaskActivity.this.getApplicationContext());
		// The branches only pass the stored flag through to Util.toScreenBright.
		if (true == config.getScreenBright()) {
			Util.toScreenBright(this, true);
		} else {
			Util.toScreenBright(this, false);
		}

		// A missing value stays null, which later highlights the no-mask entry.
		mMaskKey = ShareData.getShareData().getData(MASK_KEY) != null ? ShareData.getShareData().getData(MASK_KEY).toString()
				: null;
	}
	
	@Override
	protected void onStart() {
		// The lookup and listener setup happen once, while onStart runs on every return to the
		// screen.
		if (mGridView == null) {
			mGridView = (GridView) this.findViewById(R.id.mask_Grid);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnItemLongClickListener(this);
		}
		
		// Each start needs a new adapter because onStop discarded the previous one.
		loadAdpter();
		
		super.onStart();
	}
	
	private void loadAdpter() {
		final Dialog loading = DialogModule.createLoadingDialog(this, null,
				getString(R.string.loading), true);
		loading.show();

		// Build the adapter off the UI thread, then hand it to the handler
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The constructor queries the database, which is why it runs here and not on the
				// UI thread.
				mAdapter = new MaskAdapter(MaskActivity.this
						.getApplicationContext());

				Message msg = new Message();
				msg.what = HANDLER_GRID_LOADING;
				// The dialog rides in the message so the handler dismisses the one this call
				// showed, even if loadAdpter has been called again since.
				msg.obj = loading;
				mHandler.sendMessage(msg);
			}
		});
		thread.start();
	}

	@Override
	protected void onStop() {
		if (mAdapter != null) {
			mAdapter.clearBitmapCache();
			mAdapter = null;
		}

		// mGridView is always set by then, because onStart assigns it before any onStop.
		mGridView.setAdapter(null);
		
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// While the selection menu is showing, back leaves multiple-select mode instead of closing
		// the screen.
		if (mMultipleSelectMenu.getVisibility() == View.VISIBLE) {
			closeMultipleSelect();
		} else {
			super.onBackPressed();
		}
	}

	private void exit() {
		finish();
		System.gc();
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.mask_BackButton:
			if (mMultipleSelectMenu.getVisibility() == View.VISIBLE) {
				closeMultipleSelect();
			} else {
				exit();
			}
			break;
		case R.id.mask_MoreButton:
			Intent i = new Intent();
			i.setClass(this.getApplicationContext(), MaskMoreActivity.class);
			startActivity(i);
			break;
		case R.id.mask_DelectButton:
			delect();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-select mode this toggles the tapped position. Otherwise it makes the
		// position the only selection, stores its key and closes the screen.
		mAdapter.setSelectItem(position);
		if (mAdapter.getIsMultipleSelect() == false) {
			Object bitmapKey = mAdapter.getDataList().get(position).get(MaskData.BITMAP_KEY);
			// The no-mask entry stores null because its BITMAP_KEY is null.
			ShareData.getShareData().setData(MASK_KEY, bitmapKey != null ? bitmapKey.toString() : null);
			exit();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press so it does not also produce an item click.
		openMultipleSelect(position);
		return true;
	}
	
	private void openMultipleSelect(int position) {
		// setIsMultipleSelect clears the selection, so the long-pressed item starts out as the
		// only selected one.
		mAdapter.setIsMultipleSelect(true);
		mAdapter.setSelectItem(position);
		
		Animation an = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.bottom_page_show);
		an.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mMultipleSelectMenu.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationStart(Animation animation) { }
			
		});
		mMultipleSelectMenu.startAnimation(an);
	}
	
	private void closeMultipleSelect() {
		mAdapter.setIsMultipleSelect(false);
		// Leaving multiple-select mode puts the highlight back on the mask currently in use.
		mAdapter.setSelectItem(mMaskKey);
		
		Animation an = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.bottom_page_hide);
		an.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mMultipleSelectMenu.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationStart(Animation animation) { }
		});
		
		mMultipleSelectMenu.startAnimation(an);
	}
	
	private void delect() {
		// Null when nothing is selected; then nothing is deleted and the menu stays open.
		List<Map<String, Object>> list = mAdapter.getSelectList();
		
		if (list != null) {
			MaskTable table = new MaskTable(Path.getDbPath());
			
			try {
				// The mask currently in use is never deleted
				for (Map<String, Object> map : list) {
					// The ID check runs first, so the no-mask entry, which has no ID and a null
					// BITMAP_KEY, is skipped before toString is called on that null.
					if (map.containsKey(MaskData.ID) == true && (map.get(MaskData.BITMAP_KEY).toString().equals(mMaskKey) == false)) {
						boolean ok = table.delete(Integer.parseInt(map.get(MaskData.ID).toString()));
						Log.v(MainActivity.TAG, "删除:" + map.get(MaskData.ID) + "->" + ok);
					}
				}
			} catch (Exception e) {
				
			} finally {
				// Runs even when a delete fails; the exception is swallowed, so rows deleted
				// before a failure stay deleted.
				table.close();
			}
			
			// Rebuilds the grid from the database so deleted masks disappear. closeMultipleSelect
			// acts on the old adapter until the handler swaps in the new one.
			loadAdpter();
			
			closeMultipleSelect();
		}
	}
	
}

package com.renlador.lanhaicamera.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Modulize the dialog
 * 
 *
 */
public class DialogModule {
	public static final String DIALOG = "dialog";
	public static final String WHICH = "which";
   
    /**
     * construct the progress dialog without showing it
     * 
     * @param ctx
     * @param title
     * @param message
     * @param mustDialog
     * @return
     */
	public static ProgressDialog createLoadingDialog(Context ctx, String title, String message, boolean mustDialog) {
		// Touch outside never dismisses. Without mustDialog, the back key still can.
		ProgressDialog ad;
		ad = new ProgressDialog(ctx);

		ad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ad.setIndeterminate(false);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setCanceledOnTouchOutside(false);
		
    	if (mustDialog) {
    		ad.setCancelable(false);  // user cannot press ESC for a must dialog
    	}
    	return ad;
    }
	
	public static Dialog createRadioDialog(Context ctx, String title, String[] items,  int selectedItem, DialogInterface.OnClickListener listener, boolean mustDialog) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		// The listener receives the clicked index. selectedItem -1 leaves nothing checked.
		builder.setSingleChoiceItems(items, selectedItem, listener);
		if (mustDialog) {
    		builder.setCancelable(false);  // user cannot press ESC for a must dialog	
    	}
		
		return builder.create();
	}
	
	/**
	 * 显示一个不得不回答的confirm对话框
	 * 
	 * @param ctx
	 *            上下文
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param ok
	 *            确认提示
	 * @param cancel
	 *            取消提示
	 * @param mustDialog 
	 * */
	public static Dialog createConfirmDialog(Context ctx, String title, String message, String ok, DialogInterface.OnClickListener okListener,
			String cancel, DialogInterface.OnClickListener cancelListener, boolean mustDialog) {
		AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(ctx).setTitle(title)
				.setMessage(message).setPositiveButton(ok, okListener);
		// With a null cancel text there is only the positive button, and cancelListener is not
		// used.
		if (cancel != null) {
			ad.setNegativeButton(cancel, cancelListener);
		}
		
		Dialog dialog = ad.create();
		
    	// Set on the built dialog here. With mustDialog and no cancel text, the positive button is
    	// the only way out for the user.
    	if (mustDialog) {
    		dialog.setCancelable(false);  // user cannot press ESC for a must dialog
    	}
    	
		return dialog;
	}
	
}

/*
 * Answers showDialog requests for the dialogs that every screen shares, building each one from
 * string resources with a single button. The button has no listener, so it only closes the dialog.
 * Ids this class does not know go on to Activity. BaseWizard checks its own id first and then
 * falls back here, so every wizard can show these dialogs too.
 */
package com.netcompss.ffwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Superclass of the main screen and the wizards: the About dialog (id 0) and the wizards' help
 * dialogs (odd ids 11 to 25).
 */
public class Base extends Activity {

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.welcome)
					.setPositiveButton(R.string.ui_ok, null).create();
		case 11:
			return helpDialog(R.string.help_crop_dialog_title, R.string.help_crop);
		case 13:
			return helpDialog(R.string.help_seg_dialog_title, R.string.help_segment);
		case 15:
			return helpDialog(R.string.help_res_dialog_title, R.string.help_res);
		case 17:
			return helpDialog(R.string.help_extract_sound_dialog_title, R.string.help_extract_sound);
		case 19:
			return helpDialog(R.string.help_extract_pic_dialog_title, R.string.help_extract_pic);
		case 21:
			return helpDialog(R.string.help_trans_audio_dialog_title, R.string.help_trans_audio);
		case 23:
			return helpDialog(R.string.help_reencode_audio_dialog_title, R.string.help_reencode_audio);
		case 25:
			return helpDialog(R.string.help_compress_dialog_title, R.string.help_compress);
		default:
			// Any other id, including the even ones between 11 and 25, goes to Activity, which
			// returns null for ids it was not given.
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Both arguments are string resource ids, one for the title and one for the text, so every
	 * help dialog is built the same way.
	 */
	private Dialog helpDialog(int title, int text) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(text)
				.setPositiveButton(R.string.help_dialog_dismiss, null).create();
	}
}

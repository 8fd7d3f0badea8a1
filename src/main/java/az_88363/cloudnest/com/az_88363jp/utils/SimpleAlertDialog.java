/*
 * Shows platform alert dialogs. Every overload funnels into showDialog, filling button labels with
 * the system OK/Cancel strings. A null label leaves that button out, and a null listener falls
 * back to one that just dismisses.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class SimpleAlertDialog {

	// アラートダイアログの表示
	public static void showAlert(Context context, String title, String message) {
		// The single OK button goes in the neutral slot and only dismisses the dialog.
		showDialog(context, title, message,
				null, null, context.getString(android.R.string.ok), null, null, null);
	}

	// アラートダイアログの表示
	public static void showAlert(Context context, String title, String message,
								 final OnClickListener btnListener) {
		showDialog(context, title, message,
				null, null, context.getString(android.R.string.ok), btnListener, null, null);
	}

	// 確認ダイアログの表示
	public static void showConfirm(Context context, String title, String message,
								   final OnClickListener btnListener) {
		// OK runs btnListener, while Cancel only dismisses.
		showDialog(context, title, message,
				context.getString(android.R.string.ok), btnListener, null, null,
				context.getString(android.R.string.cancel), null);
	}

	// 確認ダイアログの表示
	public static void showConfirm(Context context, String title, String message,
								   final String positive, final OnClickListener btnListener, final String negative) {
		showDialog(context, title, message,
				positive, btnListener, null, null, negative, null);
	}

	// 確認ダイアログの表示
	public static void showConfirm(Context context, String title, String message,
								   final OnClickListener posListener, final OnClickListener negListener) {
		showDialog(context, title, message,
				context.getString(android.R.string.ok), posListener, null, null,
				context.getString(android.R.string.cancel), negListener);
	}

	// ダイアログの表示
	public static void showDialog(Context context, String title, String message,
								  final String positive, final OnClickListener posListener,
								  final String neutral, final OnClickListener neuListener,
								  final String negative, final OnClickListener negListener) {
		// With no context nothing is shown and the caller gets no signal.
		if (context == null) {
			return;
		}

		Builder alertDlg = new Builder(context);
		alertDlg.setTitle(title);
		alertDlg.setMessage(message);
		// Shared by every button that has a label but no listener of its own.
		final OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// A listener passed with a null label is dropped along with its button.
		if (positive != null) {
			alertDlg.setPositiveButton(positive,
					(posListener != null ? posListener : listener));
		}
		if (neutral != null) {
			alertDlg.setNeutralButton(neutral,
					(neuListener != null ? neuListener : listener));
		}
		if (negative != null) {
			alertDlg.setNegativeButton(negative,
					(negListener != null ? negListener : listener));
		}
		// Failures while creating or showing the dialog are printed and swallowed, so callers
		// never see them.
		try {
			alertDlg.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

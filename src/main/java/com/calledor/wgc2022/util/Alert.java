/*
 * Builds and shows Android dialogs (alerts with one to three buttons and single-choice pickers)
 * and short or long toasts. Each dialog method configures an AlertDialog.Builder, shows it at once
 * and returns the builder. Button presses, list picks and cancels all go to the one
 * OnCloseListener held in mListener as an int code. Toasts go through a single static Toast that
 * is reused across calls and instances.
 */
package com.calledor.wgc2022.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.common.Constants;

public class Alert {

	/**
	 * Code passed to the listener when a cancelable dialog is dismissed with back or an outside
	 * touch.
	 */
	public final static int CANCEL = -1;

	/**
	 * Codes for the first, second and third button or list item, in the order each method assigns
	 * them.
	 */
	public final static int BUTTON1 = 1;
	public final static int BUTTON2 = 2;
	public final static int BUTTON3 = 3;

	public final static int BUTTON_SMS = 100;
	public final static int BUTTON_FACEBOOK = 101;
	public final static int BUTTON_TWITTER = 102;
	public final static int BUTTON_KAKAOTALK = 103;
	public final static int BUTTON_KAKAOSTORY = 104;

	/**
	 * Read when the event happens, not when the dialog is built, so a listener set after show()
	 * still receives events; while null, events are dropped.
	 */
	protected OnCloseListener mListener = null;

	protected OnStringListener mStringListener = null;

	public Alert() {
	}

	/**
	 * Cancelable, untitled alert with a single button labelled from the ok_en string resource.
	 */
	public AlertDialog.Builder showAlert(Context context, String msg) {
		return showAlert(context, null, msg, true,
			LangUtil.getStringFromRes(context, R.string.ok_en));
	}

	public AlertDialog.Builder showAlert(Context context, String msg, boolean flag) {
		return showAlert(context, null, msg, flag, LangUtil.getStringFromRes(context, R.string.ok_en));
	}


	/**
	 * When non-null, buttons must hold at least one label, because every path through the full
	 * overload reads buttons[0].
	 */
	public AlertDialog.Builder showAlert(Context context, String msg, boolean flag,
	                                     String... buttons) {
		return showAlert(context, null, msg, flag, buttons);
	}


	/**
	 * Exactly two labels give a positive button (BUTTON1) and a negative button (BUTTON2). Any
	 * other non-zero count shows only buttons[0] as a positive button; for example, three labels
	 * show one button. A null array shows no buttons, so with flag false the dialog cannot be
	 * closed.
	 */
	public AlertDialog.Builder showAlert(Context context, String title, String msg, boolean flag,
	                                     String... buttons) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(flag);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onClose(dialog, CANCEL);
				}
			}
		});

		if (buttons != null) {
			if (buttons.length == 2) {
				alertDialog.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON1);
						}
					}
				});
				alertDialog.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON2);
						}
					}
				});
			} else {
				alertDialog.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON1);
						}
					}
				});
			}
		}

		// show() on the builder creates and displays a new dialog; calling show() again on the
		// returned builder opens a second one.
		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Three labels map to positive (BUTTON1), neutral (BUTTON2) and negative (BUTTON3) buttons.
	 * Any other count, two included, shows only buttons[0] as BUTTON1.
	 */
	public AlertDialog.Builder showAlert3(Context context, String title, String msg, boolean flag,
	                                      String... buttons) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(flag);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onClose(dialog, CANCEL);
				}
			}
		});

		if (buttons != null) {
			if (buttons.length == 3) {
				alertDialog.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON1);
						}
					}
				});
				alertDialog.setNeutralButton(buttons[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON2);
						}
					}
				});
				alertDialog.setNegativeButton(buttons[2], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON3);
						}
					}
				});
			} else {
				alertDialog.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mListener != null) {
							mListener.onClose(dialog, BUTTON1);
						}
					}
				});
			}
		}

		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Picker whose items map by position to BUTTON1 (Camera), BUTTON2 (Album) and, only when
	 * isDelete is true, BUTTON3 (Delete).
	 */
	public AlertDialog.Builder showSeletPhoto(Context context, boolean isDelete) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setCancelable(true);

		String[] str = null;

		if (isDelete) {
			str = new String[] {"Camera", "Album", "Delete"};
		} else {
			str = new String[] {"Camera", "Album"};
		}
		// The dialog returned here is discarded; the one the user sees comes from show() below,
		// after items and listeners are set.
		alertDialog.create();
		// A checked index of -1 preselects nothing.
		alertDialog.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				// Picking a single-choice item does not close the dialog by itself, so it is
				// dismissed before the listener is told.
				dialogInterface.dismiss();

				switch (i) {
					case 0:

						if (mListener != null) {
							mListener.onClose(dialogInterface, BUTTON1);
						}

						break;
					case 1:

						if (mListener != null) {
							mListener.onClose(dialogInterface, BUTTON2);
						}

						break;
					case 2:

						if (mListener != null) {
							mListener.onClose(dialogInterface, BUTTON3);
						}

						break;

				}
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onClose(dialog, CANCEL);
				}
			}
		});

		alertDialog.show();

		return alertDialog;
	}

	public AlertDialog.Builder showSelectVideo(Context context, boolean isDelete) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setCancelable(true);

		String[] str = null;

		// LANG_TYPE 1 selects the Korean labels; any other value selects English. In both cases
		// the item order is the same.
		if (Constants.LANG_TYPE == 1) {
			if (isDelete) {
				str = new String[] {"동영상선택", "삭제"};
			} else {
				str = new String[] {"동영상선택"};
			}
		} else {
			if (isDelete) {
				str = new String[] {"Album", "Delete"};
			} else {
				str = new String[] {"Album"};
			}
		}

		alertDialog.create();
		// Index 0 reports BUTTON1 and index 1 reports BUTTON2; without isDelete only index 0
		// exists.
		alertDialog.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				dialogInterface.dismiss();

				switch (i) {
					case 0:
						if (mListener != null) {
							mListener.onClose(dialogInterface, BUTTON1);
						}
						break;
					case 1:
						if (mListener != null) {
							mListener.onClose(dialogInterface, BUTTON2);
						}
						break;
				}
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onClose(dialog, CANCEL);
				}
			}
		});

		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Generic picker that preselects idx (-1 for none) and reports the raw item index, not a
	 * BUTTON constant. For example, item 1 arrives as 1, the same value as BUTTON1, so the
	 * listener must know which method opened the dialog. The value -1 always means cancel, because
	 * it never collides with an index.
	 */
	public AlertDialog.Builder showSelet(Context context, String title, int idx,
	                                     final String[] str) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setCancelable(true);

		alertDialog.setTitle(title);

		alertDialog.create();
		alertDialog.setSingleChoiceItems(str, idx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				dialogInterface.dismiss();

				if (mListener != null) {
					mListener.onClose(dialogInterface, i);
				}
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onClose(dialog, CANCEL);
				}
			}
		});

		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Set only when the shared Toast is first created. Later calls reuse that Toast, so their
	 * duration is ignored: toastShort followed by toastLong shows the second text for the short
	 * duration.
	 */
	protected static int mToastTime;

	protected static Toast mToast = null;

	public static void toastShort(Context context, String msg) {
		toast(context, msg, 1);
	}

	public static void toastShort(Context context, int resID) {
		toast(context, context.getString(resID), 1);
	}

	public static void toastLong(Context context, String msg) {
		toast(context, msg, 2);
	}

	public static void toastLong(Context context, int resID) {
		toast(context, context.getString(resID), 2);
	}

	/**
	 * type 1 means short and 2 means long. Any other type leaves mToastTime unchanged, which
	 * starts at 0, the value of Toast.LENGTH_SHORT.
	 */
	private static void toast(Context context, String msg, int type) {

		if (mToast == null) {
			switch (type) {
				case 1: // Toast.LENGTH_SHORT
					mToastTime = Toast.LENGTH_SHORT;
					break;
				case 2: // Toast.LENGTH_LONG
					mToastTime = Toast.LENGTH_LONG;
					break;
			}

			LogUtil.d("mToastTime : " + mToastTime);

			// The static Toast outlives any activity, so it is built on the application context
			// rather than the caller's context.
			mToast = Toast.makeText(context.getApplicationContext(), msg, mToastTime);
			mToast.show();
		} else {
			// Reusing one Toast swaps the text of any toast on screen instead of queueing another
			// one behind it.
			mToast.setText(msg);
			mToast.show();
		}
	}

	/**
	 * which is CANCEL, a BUTTON constant, or the raw item index for showSelet.
	 */
	public interface OnCloseListener {

		void onClose(DialogInterface dialog, int which);

	}

	/**
	 * Replaces any earlier listener, including for dialogs already on screen, since their handlers
	 * read the field at click time.
	 */
	public void setOnCloseListener(OnCloseListener listener) {
		this.mListener = listener;
	}

	public OnCloseListener getOnCloseListener() {
		return this.mListener;
	}

	/**
	 * Variant callback that also carries a string; it is stored and returned through the setter
	 * and getter below.
	 */
	public interface OnStringListener {

		void onClose(DialogInterface dialog, int which, String strMessage);

	}

	public void setOnStringListener(OnStringListener listener) {
		this.mStringListener = listener;
	}

	public OnStringListener getOnStringListener() {
		return this.mStringListener;
	}
}

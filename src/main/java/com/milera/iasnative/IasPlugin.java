/*
 * Cordova plugin that connects JavaScript to native answer-card recognition, scanning and dialogs.
 * execute dispatches by action name. recognize runs on Cordova's thread pool and replies once.
 * startScan saves its callback and launches ScanActivity. sendEvent posts a ScanEvent on EventBus.
 * The confirm and progress dialogs are built on the UI thread with the context field. The plugin
 * subscribes to EventBus from initialize until onDestroy. Result and ClickEvent posts are streamed
 * back through the saved scan callback with the callback kept open, and a posted Context sets the
 * context the dialogs use, so it must arrive before any dialog is shown.
 */
package com.milera.iasnative;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.hw.hanvonpentech.ActivityHolder;
import com.hw.hanvonpentech.AnswerCardRecognizer;
import com.hw.hanvonpentech.BarcodeDecoder;
import com.milera.iasnative.entity.ClickEvent;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.ScanEvent;
import com.milera.iasnative.scan.ScanActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

public class IasPlugin extends CordovaPlugin {
	public CallbackContext scanCallback;

	private Context context;

	private ProgressDialog progressDialog;

	static {
		// Runs once when the class loads. If initDebug fails, the failure is only printed and the
		// opencv_java4 library is not loaded.
		if (!OpenCVLoader.initDebug()) {
			System.out.println("OpenCVLoader.initDebug() 失败");
		}
		else {
			System.loadLibrary("opencv_java4");
		}
	}

	/**
	 * The null check lets hide arrive before any show. Only the dialog currently held in
	 * progressDialog is closed.
	 */
	private void dismissProgressDialog() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * This both creates and shows the dialog from the builder. On API 17 and above it also lays
	 * the message text out in the locale's direction, and the lint suppression relies on that
	 * version check.
	 */
	@SuppressLint("NewApi")
	private void changeTextDirection(AlertDialog.Builder builder) {
		int currentapiVersion = Build.VERSION.SDK_INT;
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// 4.2或更高版本才支持
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			TextView textView = alertDialog
					.findViewById(android.R.id.message);
			textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		}
	}

	/**
	 * keep=true leaves the JavaScript callback open so one startScan call can receive many
	 * results. This method needs scanCallback to have been stored by a startScan action first.
	 */
	private void sendResult(JSONObject json, boolean keep) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		result.setKeepCallback(keep);
		scanCallback.sendPluginResult(result);
	}

	/**
	 * The dialog is indeterminate and cannot be cancelled by the user, so it stays until
	 * hideProgressDialog runs. It uses the context delivered by onEvent(Context).
	 */
	private void showProgressDialog(final String message) {
		// Run in UI thread
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(context, "", message, true, false);
			}
		});
	}

	/**
	 * Each answer reports the button's position plus one, and cancel reports 0. For example,
	 * buttons ["No","Yes"] give a negative "No" that sends 1 and a neutral "Yes" that sends 2.
	 * Entries past the third are ignored, and a button whose label cannot be read is skipped.
	 */
	public synchronized void confirm(final String message, final String title, final JSONArray buttons,
	                                 final boolean cancelable, final CallbackContext callback) {
		// Run in UI thread
		Runnable dlg = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(context,
						AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				dlg.setMessage(message);
				dlg.setTitle(title);
				dlg.setCancelable(cancelable);
				// First button
				if (buttons.length() > 0) {
					try {
						dlg.setNegativeButton(buttons.getString(0), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
							}
						});
					} catch (JSONException e) {
					}
				}
				// Second button
				if (buttons.length() > 1) {
					try {
						dlg.setNeutralButton(buttons.getString(1), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2));
							}
						});
					} catch (JSONException e) {
					}
				}
				// Third button
				if (buttons.length() > 2) {
					try {
						dlg.setPositiveButton(buttons.getString(2), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, 3));
							}
						});
					} catch (JSONException e) {
					}
				}

				// Handle Cancel
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
					}
				});
				changeTextDirection(dlg);
			}
		};
		this.cordova.getActivity().runOnUiThread(dlg);
	}

	/**
	 * Arguments are [imgPath, ssk, host, from], read in the order 0, 1, 3, 2. A missing index
	 * therefore stops the reads after it, and the host falls back to the fixed default. The result
	 * is delivered once: success for status 0, error otherwise.
	 */
	protected void recognize(JSONArray data, CallbackContext callback) {
		String imgPath = "";
		String ssk = "";
		String host = "";
		int from = AnswerCardRecognizer.BELONG_CLASSROOM;
		try {
			imgPath = data.getString(0);
			ssk = data.getString(1);
			from = data.getInt(3);
			host = data.getString(2);
		} catch (JSONException e) {
			host = "http://course.example";
			e.printStackTrace();
		}
		BarcodeDecoder cardHelper = new BarcodeDecoder();
		AnswerCardRecognizer recognizer = new AnswerCardRecognizer(cardHelper, null, ssk, host, from, new ActivityHolder(cordova.getActivity()));
		Result result = recognizer.recognizeFromPath(imgPath);

		if (result.status == 0) {
			callback.success(result.resultJson);
		} else {
			callback.error(result.resultJson);
		}
	}

	/**
	 * Returns true for every handled action, even when its arguments fail to parse, and false for
	 * unknown names. Recognition goes to the thread pool so the calling thread is not blocked. A
	 * sendEvent with unreadable arguments is dropped without a reply.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		if (action.equals("recognize")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					recognize(args, callbackContext);
				}
			});
			return true;
		}
		if (action.equals("startScan")) {
			this.scanCallback = callbackContext;
			startScanActivity(args);
			return true;
		}
		if (action.equals("sendEvent")) {
			try {
				int type = args.getInt(0);
				int oIndex = args.getInt(1);
				String sIndex = args.getString(2);
				long qIndex = args.getLong(3);
				EventBus.getDefault().post(new ScanEvent(type, oIndex, sIndex, qIndex));
			} catch (JSONException e) {
			}
			return true;
		}

		if (action.equals("confirm")) {
			try {
				final String message = args.getString(0);
				final String title = args.getString(1);
				final JSONArray buttons = args.getJSONArray(2);
				final boolean cancelable = args.getBoolean(3);
				confirm(message, title, buttons, cancelable, callbackContext);
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
			return true;
		}

		if (action.equals("showProgressDialog")) {
			String text = null;
			try {
				text = args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// showProgressDialog builds the dialog on the UI thread, like confirm.
			showProgressDialog(text);
			return true;
		}

		if (action.equals("hideProgressDialog")) {
			dismissProgressDialog();
			return true;
		}
		return false;
	}

	/**
	 * Arguments are [ssk, host, from], and from is read before host, so a missing from also leaves
	 * the default host. The request code is 109, and this plugin receives the activity result.
	 */
	protected void startScanActivity(JSONArray data) {
		String ssk = "";
		String host = "";
		int from = AnswerCardRecognizer.BELONG_CLASSROOM;
		try {
			ssk = data.getString(0);
			from = data.getInt(2);
			host = data.getString(1);
		} catch (JSONException e) {
			e.printStackTrace();
			host = "http://course.example";
		}
		Intent intent = new Intent(cordova.getActivity(), ScanActivity.class);
		intent.putExtra("ssk", ssk);
		intent.putExtra("host", host);
		intent.putExtra("from", from);
		cordova.startActivityForResult(this, intent, 109);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only results with status 0 reach JavaScript, as {type:1, card}, and other statuses are
	 * dropped.
	 */
	@Subscribe
	public void onEvent(Result data) {
		if (data.status == 0) {
			JSONObject json = new JSONObject();
			try {
				json.put("type", 1);
				json.put("card", data.resultJson);
			} catch (JSONException e) {
			}
			sendResult(json, true);
		}
	}

	/**
	 * Supplies the context that confirm and showProgressDialog build their dialogs with.
	 */
	@Subscribe
	public void onEvent(Context context) {
		this.context = context;
		System.out.println("onEvent context");
	}

	/**
	 * Every click is forwarded as {type:2, action} on the same open scan callback.
	 */
	@Subscribe
	public void onEvent(ClickEvent data) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", 2);
			json.put("action", data.action);
		} catch (JSONException e) {
		}
		sendResult(json, true);
	}

}

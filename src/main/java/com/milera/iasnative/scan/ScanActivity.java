/*
 * Runs a full-screen camera preview that scans answer cards, shows the outcome of each recognition
 * and restarts the preview for the next card. Starting the camera depends on two things: onResume
 * creates a new CameraManager, and startCamera runs from onResume or from surfaceCreated,
 * depending on whether the surface already exists. Recognition callbacks and ScanEvent messages
 * update the hint texts and schedule RESTART_PREVIEW messages on the CaptureHandler. Back presses,
 * button taps and a ringing phone are reported as ClickEvent posts on the default EventBus.
 * Results can also be kept in a nested JSON cache keyed by user, exam and card.
 */
package com.milera.iasnative.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.hw.hanvonpentech.CameraManager;
import com.hw.hanvonpentech.CaptureHandler;
import com.milera.iasnative.entity.ClickEvent;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.ScanEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描界面
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, MediaPlayer.OnErrorListener {

	private static final String TAG = ScanActivity.class.getSimpleName();
	
	/**
	 * Applied to both the left and right channels of the beep player.
	 */
	private static final float VOLUME = 0.1f;	// 提示音音量

	private CameraManager cameraManager;
	private CaptureHandler captureHandler;
	private SurfaceView previewView = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
	 * starting the camera at once and waiting for the surface callback.
	 */
	private boolean surfaceReady = false;// 扫描界面surface是否ready
	private MediaPlayer beepPlayer;

	private TextView hintText;					// 识别结果提示
	private TextView hintSubText;				// 识别结果副提示
	private TextView timeText;					// 统计信息
	private TextView headText;					// 顶部信息
	private TextView retryText;					// 重试提示
	private View scanLine;						// 扫描线
	private TranslateAnimation scanAnimation;	// 扫描线动画

	private int failCount = 0;									// 识别失败累计次数
	private int successCount = 0;								// 识别成功累计次数
	private int blurrySum = 0;									// 识别模糊度累计和
	/**
	 * Reset three seconds after onCreate; the debug success statistics divide the time elapsed
	 * since then.
	 */
	private long startTime = System.currentTimeMillis();		// 开始计时时间，用于测试
	/**
	 * Layout: uid key -> {user, exams: {"eid"+eid -> {correction, date, cards: {"num"+cardnum ->
	 * result JSON}}}}.
	 */
	private JSONObject resultCache = new JSONObject();			// 结果缓存
	private TelephonyManager telManager;
	private CallStateListener callListener;
	
	/**
	 * Only compared with 1 in saveResult, where it enables the dialog for a second exam key.
	 */
	private int mode = 1;										// 扫描模式
	/**
	 * Set in onCreate from the package name; it changes back handling, success feedback and how
	 * failure text is shown.
	 */
	private boolean isDebug = false;							// debug模式

	/**
	 * Set in onDestroy; both recognition callbacks return early once it is true.
	 */
	private boolean finished = false;	// 页面结束

	/**
	 * Starts at construction time, so taps within 500 ms of creation are ignored too.
	 */
	private long lastClickTime = System.currentTimeMillis();	// 用于规避用户的误操作

	/**
	 * 创建提示音播放器，使用资源文件raw中的beep。
	 * @param context
	 * @return 播放器，加载失败时返回null
	 */
	private MediaPlayer createBeepPlayer(Context context) {
		// Steps run in order: set the data source, set the volume, then prepare synchronously. An
		// IOException releases the player and yields null, which playBeep tolerates.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The activity's onError replaces a failed player with a new one.
		mediaPlayer.setOnErrorListener(this);
		try {
			AssetFileDescriptor file = context.getResources().openRawResourceFd(getResourceId("raw", "beep"));
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			// 音量
			mediaPlayer.setVolume(VOLUME, VOLUME);
			mediaPlayer.prepare();
		} catch (IOException ioe) {
			mediaPlayer.release();
			return null;
		}
		return mediaPlayer;
	}

	/**
	 * The button and cancelling the dialog both end the activity with RESULT_CANCELED, so the
	 * caller gets the same result either way.
	 */
	private void showCameraError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("相机打开出错，请稍后重试");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		builder.show();
	}

	/**
	 * 启动相机
	 * @param holder
	 */
	private void startCamera(SurfaceHolder holder) {
		if (holder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// Does nothing if this manager's driver is already open, so a second call for the same
		// manager does not reopen it.
		if (cameraManager.isOpen()) {
			return;
		}
		// 加载相机预览以及启动扫描线程
		try {
			cameraManager.openDriver(holder);
			// onPause nulls the handler, so each resume that opens the camera builds a new one
			// here.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, cameraManager);
			}
		} catch (IOException ioe) {
			// Checked and runtime failures both lead to the same dialog, which finishes the
			// activity.
			showCameraError();
		} catch (RuntimeException e) {
			showCameraError();
		}
	}
	
	/**
	 * 提示试卷版本不同
	 * @param exams
	 */
	private void showResubmitDialog(JSONObject exams) {
		// Not cancelable, so one of the two buttons must be chosen; both dismiss the dialog and
		// restart the preview after 500 ms.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage("所拍是不同的试卷，提交试卷A，保存试卷A的数据记录。是否提交？");
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				captureHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 扫描下一张
						captureHandler.sendEmptyMessage(CaptureHandler.RESTART_PREVIEW);
					}
				}, 500L);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				captureHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 扫描下一张
						captureHandler.sendEmptyMessage(CaptureHandler.RESTART_PREVIEW);
					}
				}, 500L);
			}
		});
		builder.create();
		builder.show();
	}

	private void showRetryHint() {
		// Clears the main hint so that only the retry text shows.
		hintText.setText("");
		retryText.setVisibility(View.VISIBLE);
	}

	private void hideRetryHint() {
		retryText.setVisibility(View.INVISIBLE);
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	/**
	 * Looks up resources by name at runtime in this package instead of using compile-time R
	 * fields; Android returns 0 when the name is not found.
	 */
	public int getResourceId(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * 识别失败
	 * @param res
	 */
	public void onRecognitionFailed(final Result res) {
		if (finished) return;
		// The count is only shown in debug text and the log.
		failCount++;
		System.out.println(res.msg + ",失败数:" + failCount);
		// 提示信息
		switch (res.status) {
		case 8:
			hintText.setText("识别失败，应用版本过低");
			break;
		case 6:
			hintText.setText("连接网络失败,请检查网络");
			break;
		case 4:
			hintText.setText("二维码无法识别清楚");
			break;
		case 3:
			hintText.setText("请检查答题卡黑边框是否完整\n并将答题卡黑边框置于绿框内");
			break;
		case 12:
			hintText.setText("无法识别非课堂答题卡");
			break;
		default:
			if (isDebug) {
				hintText.setText(res.msg + ",失败数:" + failCount);
			} else {
				if (res.status == 7 && res.msg.contains("清晰度")) {
					hintText.setText("扫描不清晰，正在重新扫描...");
				} else {
					hintText.setText("答题卡无法识别");
				}
			}
		}
	}

	/**
	 * 识别成功
	 * @param res
	 */
	public void onRecognitionSuccess(final Result res) {
		if (finished) return;
		successCount++;
		// Debug statistics use integer division. Example: 60 s since startTime with successCount 4
		// gives secAvg 15, and blurrySum 200 shows an average of 50. A missing "blurry" key adds
		// 0.
		if (isDebug) {
			playBeep();
			int blurry = 0;
			try {
				blurry = res.resultJson.getInt("blurry");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			blurrySum += blurry;
			hintSubText.setText("识别成功" + successCount +"次,模糊度:"+ blurry);
			long sec = (System.currentTimeMillis() - startTime) / 1000;
			long secAvg = sec / successCount;
			timeText.setText("平均每"+ secAvg +"秒成功1次,平均模糊度:"+ blurrySum / successCount);
			// Only in debug mode does this method restart the preview itself, after 2.5 s. The
			// null check covers a handler cleared by onPause before the delay runs.
			captureHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (captureHandler != null) {
						captureHandler.sendEmptyMessage(CaptureHandler.RESTART_PREVIEW);
						showRetryHint();
					}
				}
			}, 2500);
		}
		// Posted in both modes, so subscribers receive every successful Result.
		EventBus.getDefault().post(res);
		hideRetryHint();
	}

	/**
	 * 缓存识别结果
	 * @param res
	 */
	public void saveResult(Result res) {
		// 缓存结果
		JSONObject resultJson = res.resultJson;
		// Example: the first result for cardnum 3 of eid 7 creates the uid entry with exams {eid7:
		// {cards: {num3: ...}}}. A later result for eid 7 adds to the same cards, and the same
		// card number overwrites the earlier entry.
		JSONObject user = new JSONObject();
		try {
			JSONObject cardInfo = resultJson.getJSONObject("cardInfo");

			// The key is the same on every call, so all results share one user entry.
			String uidKey = "uid" + "92080";
			String examKey = "eid" + cardInfo.getString("eid");
			// get accepts any value type, so the key uses the value's string form.
			String numKey = "num" + cardInfo.get("cardnum");
			user.put("name", "张三");
			
			JSONObject exam = null;
			JSONObject exams = null;
			if (resultCache.has(uidKey)) {
				exam = resultCache.getJSONObject(uidKey);
			}
			if (exam == null) {
				JSONObject examObj = new JSONObject();
				JSONObject cards = new JSONObject();
				exams = new JSONObject();
				exam = new JSONObject();
				exam.put("user", user);
				exam.put("exams", exams);
				
				examObj.put("correction", false);
				examObj.put("date", System.currentTimeMillis());
				examObj.put("cards", cards);
				
				exams.put(examKey, examObj);
				cards.put(numKey, resultJson);
				resultCache.put(uidKey, exam);
			} else {
				exams = exam.getJSONObject("exams");
				JSONObject examObj = null;
				JSONObject cards = null;
				if (exams.has(examKey)) {
					examObj = exams.getJSONObject(examKey);
					cards = examObj.getJSONObject("cards");
				} else {
					examObj = new JSONObject();
					cards = new JSONObject();
					examObj.put("cards", cards);
					exams.put(examKey, examObj);
				}
				cards.put(numKey, resultJson);
				
				// Each save resets correction to false and refreshes the date on the exam; the
				// user object is not touched on this path.
				examObj.put("correction", false);
				examObj.put("date", System.currentTimeMillis());
				
			}
			
			// 试卷版本不同时提示
			if (mode == 1 && exams.length() > 1) {
				showResubmitDialog(exams);
			} else {
				// 开始继续扫描
				captureHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 扫描下一张
						captureHandler.sendEmptyMessage(CaptureHandler.RESTART_PREVIEW);
					}
				}, 3000L);
			}
			
			System.out.println(resultCache);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放提示音
	 */
	public synchronized void playBeep() {
		// Rewinding first makes each call replay the sound from the start; a null player, left by
		// a failed load, stays silent.
		if (beepPlayer != null) {
			beepPlayer.seekTo(0);
			beepPlayer.start();
		}
	}

	@Override
	public void onBackPressed() {
		// 退出
		if (isDebug) {
			finish();
		} else {
			EventBus.getDefault().post(new ClickEvent(1));
		}
	}

	@Override
	public void onClick(View v) {
		// 避免超过最小间隔时间的连续点击
		long currentTime = System.currentTimeMillis();
		// Example: taps at 1000 ms and 1400 ms accept only the first; a tap at 1600 ms is
		// accepted, because only accepted taps update lastClickTime.
		if ((currentTime - lastClickTime) < 500L) {
			return;
		}
		lastClickTime = currentTime;

		int id = v.getId();
		if (id == getResourceId("id", "scan_back")) {
			// 退出
			EventBus.getDefault().post(new ClickEvent(1));
		} else if (id == getResourceId("id", "scan_submit")) {
			// 提交
			EventBus.getDefault().post(new ClickEvent(2));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(getResourceId("layout", "act_scan"));
		// 初始化控件
		previewView = findViewById(getResourceId("id", "capture_preview"));
		hintText = findViewById(getResourceId("id", "hint_tv"));
		hintSubText = findViewById(getResourceId("id", "hint_s_tv"));
		timeText = findViewById(getResourceId("id", "time_tv"));
		headText = findViewById(getResourceId("id", "head_tv"));
		scanLine = findViewById(getResourceId("id", "scan_line"));
		retryText = findViewById(getResourceId("id", "re_tv"));
		findViewById(getResourceId("id", "scan_back")).setOnClickListener(this);
		findViewById(getResourceId("id", "scan_submit")).setOnClickListener(this);

		// Runs on the main looper; the statistics clock starts only once the retry text appears.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				startTime = System.currentTimeMillis();
				retryText.setVisibility(View.VISIBLE);
			}
		}, 3000);
		EventBus.getDefault().register(this);
		// Registered first, then the activity itself is posted so that subscribers of ScanActivity
		// receive this instance.
		EventBus.getDefault().post(this);
		if (getPackageName().equals("com.milera.iasnative")) {
			isDebug = true;
		}
		beepPlayer = createBeepPlayer(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 扫描线动画
		scanAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.95f);
		scanAnimation.setDuration(4000);// animation执行的时间
		scanAnimation.setRepeatCount(Animation.INFINITE);	// 无数次重复
		scanAnimation.setRepeatMode(Animation.RESTART);	// 重新开始
		scanLine.startAnimation(scanAnimation);
		// 监听来电
		this.callListener = new CallStateListener();
		this.telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Removed in onDestroy with LISTEN_NONE.
		this.telManager.listen(this.callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Only the ringing state acts: it posts ClickEvent(3) and finishes the activity; idle and
	 * off-hook states are only logged.
	 */
	private final class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 空闲状态
				System.out.println("CALL_STATE_IDLE");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机状态，通话时或拨打电话时
				System.out.println("CALL_STATE_OFFHOOK");
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃状态
				System.out.println("CALL_STATE_RINGING");
				EventBus.getDefault().post(new ClickEvent(3));
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the activity finished so that late recognition callbacks are ignored.
		finished = true;

		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
		EventBus.getDefault().unregister(this);

		this.telManager.listen(callListener, PhoneStateListener.LISTEN_NONE);// 清除来电监听
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// 播放失败直接重新实例一个
		mp.release();
		beepPlayer = createBeepPlayer(this);
		return true;
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ScanEvent event) {
		// Delivered on the main thread. Type 1 beeps on status 0, shows the message and restarts
		// after event.delayed; type 2 finishes with RESULT_OK; type 3 sets the header; other types
		// are ignored.
		switch (event.type) {
		case 1:
			// 识别结果通知
			if (event.status == 0) {
				playBeep();
			}
			hintText.setText(event.msg);
			// The delay comes from the event. The null checks cover a handler cleared by onPause
			// before the event or before the delay runs; the next resume starts a new capture.
			if (captureHandler != null) {
				captureHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (captureHandler != null) {
							captureHandler.sendEmptyMessage(CaptureHandler.RESTART_PREVIEW);
							showRetryHint();
						}
					}
				}, event.delayed);
			}
			break;
		case 2:
			// 退出页面通知
			setResult(RESULT_OK);
			finish();
			break;
		case 3:
			// 更新顶部信息
			headText.setText(event.msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 释放资源
		if (captureHandler != null) {
			// The capture handler is stopped and dropped before the camera driver closes.
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		cameraManager.closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 初始化相机
		cameraManager = new CameraManager(getApplication());
		//===获取SurfaceView并做设置===========================================================
		if (surfaceReady) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			startCamera(previewView.getHolder());
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			previewView.getHolder().addCallback(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second start while the surface is already flagged as ready.
		if (!surfaceReady) {
			surfaceReady = true;
			startCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated instead of starting the
		// camera on a dead surface.
		surfaceReady = false;
	}
}

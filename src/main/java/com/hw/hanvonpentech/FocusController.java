/*
 * Drives camera autofocus and picture capture, but only when the focus mode at construction is
 * auto or macro. requestAutoFocus() either takes the picture at once, when a capture is pending,
 * focus ended under two seconds ago and the state provider is ready, or starts autoFocus with this
 * object as callback. onAutoFocus() records the end time and, if a capture is pending, takes the
 * picture 250 ms later on a new thread. If autoFocus throws, a FocusRetryTask sleeps two seconds
 * and retries; stopAutoFocus() blocks further starts.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;

/**
 拍照时自动对焦
 */
final class FocusController implements Camera.AutoFocusCallback {

  private static final String TAG = FocusController.class.getSimpleName();

  private static final long FOCUS_TIMEOUT_MS = 2000L;

  // Modes that require camera autofocus:
  private static final Collection<String> FOCUS_MODES = new ArrayList<String>(2);
  static {
    FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_AUTO);
    FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_MACRO);
  }

  private final Camera camera;
  private CameraStateProvider stateProvider;
  private AsyncTask<?,?,?> focusTask ;
  public boolean pendingCapture = false ;
  private final boolean useAutoFocus;
  private boolean stopped;
  private boolean focusing;
  private Handler handler;
  private long focusStartTime;
  private long lastFocusEndTime;

  private CapturePictureCallback pictureCallback;

  FocusController(Context context, CameraStateProvider stateProvider, Camera camera) {
    this.stateProvider = stateProvider;
    this.camera = camera;
    handler = new Handler();
    String currentFocusMode = camera.getParameters().getFocusMode();
    // Fixed for the life of the object, so later focus mode changes are not seen.
    useAutoFocus = FOCUS_MODES.contains(currentFocusMode);
    requestAutoFocus();
  }

  private synchronized void startFocusTask() {
    // At most one retry task is held at a time, and none starts once stopAutoFocus() has set
    // stopped.
    if (!stopped && focusTask == null) {
      AsyncTask<?,?,?> newTask = new FocusRetryTask();
      try {
        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        focusTask = newTask;
      } catch (RejectedExecutionException ree) {
      }
    }
  }

  private synchronized void cancelFocusTask() {
    if (focusTask != null) {
      if (focusTask.getStatus() != AsyncTask.Status.FINISHED) {
        focusTask.cancel(true);
      }
      focusTask = null;
    }
  }

  public void setFocusing(boolean focusing) {
    this.focusing = focusing;
  }

  public void setPictureCallback(CapturePictureCallback pictureCallback) {
    this.pictureCallback = pictureCallback;
  }

  /**
  上次对焦在两秒内结束且有待拍照请求时直接拍照，否则重新开始自动对焦
   */
  synchronized void requestAutoFocus() {

    long now = System.currentTimeMillis();

    if (useAutoFocus) {  ///getFocusMode==Camera.Parameters.FOCUS_MODE_AUTO(auto或macro)
      // Clearing the reference first lets a retry task that calls back here schedule another retry
      // if autoFocus throws again.
      focusTask = null;
      if (!stopped && !focusing) {


        System.out.println("start " + (now-lastFocusEndTime)  );


        // Example: focus ended 1200 ms ago, a capture is pending and the provider is ready, so the
        // picture is taken without refocusing; at 2500 ms a fresh autoFocus runs instead.
        if ((now-lastFocusEndTime<FOCUS_TIMEOUT_MS)
                && pendingCapture
                && stateProvider.isReady() ) {

          pendingCapture = false;
          camera.takePicture(null, null, pictureCallback) ;

          System.out.println("start onAutoFocus takePicture " + (now-lastFocusEndTime)  );

        } else {

          try {
            camera.autoFocus(this);
            // Set only after autoFocus returns without throwing; it blocks a second focus start
            // until onAutoFocus() clears it.
            focusing = true;
            focusStartTime = System.currentTimeMillis();

              System.out.println("start autoFocus");

          } catch (RuntimeException re) {
            // Then try again later
            startFocusTask();
          }
        }
      }
    }
  }

  synchronized void stopAutoFocus() {
    stopped = true;
    if (useAutoFocus) {
      cancelFocusTask();
      // Doesn't hurt to call this even if not focusing
      try {
        camera.cancelAutoFocus();
      } catch (RuntimeException re) {
        // Continue
      }
    }
  }

  @Override
  public synchronized void onAutoFocus(boolean success, Camera camera) {
    focusing = false;
    lastFocusEndTime = System.currentTimeMillis();
    System.out.println("onAutoFocus耗时" +(lastFocusEndTime-focusStartTime));
    // Cleared before the delayed post, so each pending request yields at most one picture from
    // this callback; readiness is checked only when the new thread runs.
    if (pendingCapture) {
      pendingCapture = false;

      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          new Thread(new Runnable() {
            @Override
            public void run() {    if (stateProvider.isReady()) {
              FocusController.this.camera.takePicture(null, null, pictureCallback);
              System.out.println("onAutoFocus takePicture" );
            }}
          }).start();
        }
      },250);

    }


  }

  private final class FocusRetryTask extends AsyncTask<Object, Object, Object> {
    @Override
    protected Object doInBackground(Object... voids) {
      try {
        // An interrupt from cancelFocusTask() cuts the sleep short, but the retry still calls
        // requestAutoFocus(), which does nothing once stopped is set.
        Thread.sleep(FOCUS_TIMEOUT_MS);
      } catch (InterruptedException ie) {
      }
      requestAutoFocus();
      return null;
    }
  }
}

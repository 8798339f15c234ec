/*
 * Shows a full-screen drawing board that a Bluetooth pen writes onto. onCreate builds the views
 * and a screen-sized bitmap and reads the target BleDevice from the Intent. If PenStreamManager
 * already reports that device as connected, it binds penListener at once; otherwise PollHandler
 * keeps installing scanListener until a scan result with the same MAC is connected. Each
 * coordinate in onPenData goes to StrokeRenderer under lock, and drawCurrentPath then paints the
 * renderer's path onto canvasBitmap. The enter button writes the processed bitmap as a PNG in the
 * cache directory and returns its path with RESULT_CODE_SAVED.
 */
package com.minobex.mydigitalpen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hw.hanvonpentech.PenDataListener;
import com.hw.hanvonpentech.PenStreamManager;
import com.hw.hanvonpentech.BitmapUtils;
import com.hw.hanvonpentech.StatusBarUtils;
import com.hw.hanvonpentech.BleException;
import com.hw.hanvonpentech.BleGattCallback;
import com.hw.hanvonpentech.PenCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.PenCoordinate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pen callbacks and UI click handlers share canvasBitmap and strokeRenderer: lock guards the
 * renderer, and the drawing and clearing methods are also synchronized on the activity.
 */
public class DrawActivity extends Activity {

    //静态变量
    private static final String TAG = "DrawActivity_tag";//日志TAG
    //联机到设备之后，有两种模式，一种标准模式，一种悬浮模式，悬浮模式下获取悬浮坐标，显示一个坐标图标
    private final int initialMode = 1;
    /**
     * A caller can pass this to startActivityForResult; the enter button answers with
     * RESULT_CODE_SAVED and puts the image path under "imgaddress".
     */
    public static final int REQUEST_CODE_DRAW = 10011;
    public static final int RESULT_CODE_SAVED = 20011;//画板点击应用按钮的回传
    public static final int RESULT_CODE_CLOSED = 20012;
    /**
     * This extra must hold a parcelable BleDevice, because readIntentData calls getName and getMac
     * on it straight away.
     */
    public static final String EXTRA_DEVICE_DATA = "DEVICE_DATA";
    public static final String EXTRA_DEVICE_MODE = "DEVICE_MODE";
    /**
     * Minimum output size in pixels for the saved image, passed to BitmapUtils.padToSize; both
     * default to 100 when the extra is absent.
     */
    public static final String EXTRA_MIN_WIDTH = "MIN_WIDTH";
    public static final String EXTRA_MIN_HEIGHT = "MIN_HEIGHT";
    private Context appContext;
    /**
     * 成员变量
     */
    private TouchImageView canvasView;//画板View
    private ImageView hoverIcon;//图标View用于获取悬浮坐标
    private LinearLayout backgroundLayout;//画板的背景
    private Bitmap canvasBitmap;//画板位图
    private RelativeLayout closeView, clearView, enterView;//工具栏内的关闭，清空，应用按钮

    private Handler handler;//轮询处理

    private MyProgress progressBar;
    private TextView progressText, batteryText, memoryText, connectStatusText;

    private String cachePath;//手机应用的缓存路径

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);


    private LinearLayout modeLayout;//悬浮模式与标准模式切换按钮的根布局
    private Button hoverModeButton;//切换标准悬浮模式的按钮


    private PenCallback penListener;
    private PenDataListener scanListener;
    private boolean standardMode = true;//为 true 时处于标准模式，点击按钮切换到悬浮模式


    /**
     * *******************************************************************
     * 硬件操作
     * *******************************************************************
     */

    private BleGattCallback connectListener;
    private BleDevice device;
    private ProgressDialog progressDialog;
    /**
     * Holds "down", "move" or " up ", set by onPenData from the coordinate state and shown in
     * writeStatusText.
     */
    private String writeStatus;//笔状态
    private TextView writeStatusText, paperAddressText, forceText, coordinateText, errorCountText;
    private String deviceName, deviceAddress;

    /**
     * Called from onScanning once a scanned MAC equals deviceAddress; progress comes back through
     * connectListener, whose onConnectSuccess calls startStreaming.
     */
    private void connectDevice(BleDevice device) {

        PenStreamManager.getInstance().connectDevice(device, connectListener);
    }


    /**
     * Adds 0.5 before truncating so the result rounds to nearest, e.g. 3 dp at density 1.5 is 4.5,
     * plus 0.5 gives 5.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 画出某一段轨迹
     */
    private synchronized void drawCurrentPath() {
        // Reattaching canvasBitmap on each call keeps the view showing the current bitmap even
        // after clearCanvas has replaced it.
        if (canvasBitmap != null) {
            canvasView.setImageBitmap(canvasBitmap);
        }

        // Holding lock stops onPenData's penDown, penUp and addPoint from changing the renderer's
        // path while it is drawn and measured.
        synchronized (lock) {
            //将路径画到画布上
            Path path = strokeRenderer.getPath();
            Paint paint = strokeRenderer.getPaint();
            if (canvasBitmap != null) {
                Canvas canvas = new Canvas(canvasBitmap);
                PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(pfd); // 抗锯齿
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));

                canvas.drawPath(path, paint);
                RectF rectBuffer = new RectF();
                // computeBounds with exact=true measures the real extent of the path; the float
                // bounds are truncated to int to form the dirty rectangle passed to invalidate.
                path.computeBounds(rectBuffer, true);

                Rect dirty = new Rect((int) rectBuffer.left, (int) rectBuffer.top, (int) rectBuffer.right, (int) rectBuffer.bottom);

                // 部分更新
                canvasView.invalidate(dirty);
            }
        }

    }

    /**
     * Draws a given path with the renderer's paint onto canvasBitmap, then invalidates the whole
     * view rather than just the path bounds.
     */
    private synchronized void drawPath(Path path) {

        if (canvasBitmap != null) {
            canvasView.setImageBitmap(canvasBitmap);
        }
        synchronized (lock) {
            Paint paint = strokeRenderer.getPaint();
            if (canvasBitmap != null) {
                Canvas canvas = new Canvas(canvasBitmap);
                PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(pfd); // 抗锯齿

                canvas.drawPath(path, paint);
                RectF rectBuffer = new RectF();
                path.computeBounds(rectBuffer, true);

                Rect dirty = new Rect((int) rectBuffer.left, (int) rectBuffer.top, (int) rectBuffer.right, (int) rectBuffer.bottom);

                canvasView.invalidate();
            }
        }

    }

    /**
     * 清空画板
     */
    private synchronized void clearCanvas() {

        // clearCanvas and drawCurrentPath are both synchronized on the activity, so a clear cannot
        // swap the bitmap while a stroke is being drawn onto it. The old bitmap is recycled before
        // a blank one of screenWidth × screenHeight is allocated; strokeRenderer's state is not
        // touched here.
        if (canvasBitmap != null) {
            canvasBitmap.recycle();
            canvasBitmap = null;
        }
        System.gc();// 手动清理  防止out of memory
        canvasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        synchronized (TouchImageView.class) {
            canvasView.setImageBitmap(canvasBitmap);

            canvasView.invalidate();
        }

    }


    /**
     * Every exit, including close and enter, plays the bottom slide-out animation;
     * overridePendingTransition has to follow super.finish to apply to this transition.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        StatusBarUtils.setColor(this, Color.parseColor("#7BAA1E"), 0);
        setContentView(R.layout.activity_draw);

        // Clears the pen's offline memory as soon as the screen opens.
        PenStreamManager.getInstance().sendDeleteMemory();
        appContext = this;
        handler = new PollHandler();


        cachePath = appContext.getCacheDir().getPath();


        // initViews must run first: it sets screenWidth and screenHeight and creates
        // strokeRenderer, which the pen callbacks and clearCanvas use.
        initViews();
        //初始化必要参数
        readIntentData();

        // The callbacks must exist before startStreaming hands penListener to bindPen, and before
        // the poll installs scanListener.
        createCallbacks();
        // If the manager already reports the device connected, this binds the pen and sets
        // streaming, so no scan poll is started.
        startStreaming();
        // Not connected yet: the poll scans for the pen, and onScanning connects it.
        if (!streaming) {
            handler.sendEmptyMessage(1);
        }
        // Replaces the bitmap made in initViews with a fresh blank one of the same size.
        clearCanvas();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending poll message so the handler stops rescheduling itself once the screen
        // is gone.
        handler.removeMessages(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and dropped here and recreated in onResume; callbacks show it
        // only when progressDialog is non-null.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(appContext);

        }
        resumed = true;
    }


    private void readIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // deviceAddress taken here is the MAC that onScanning compares scan results against.
            device = intent.getParcelableExtra(EXTRA_DEVICE_DATA);
            deviceName = device.getName();
            deviceAddress = device.getMac();
            minHeight = intent.getIntExtra(EXTRA_MIN_HEIGHT, 100);
            minWidth = intent.getIntExtra(EXTRA_MIN_WIDTH, 100);
        }

    }


    private void createCallbacks() {
        // Receives pen data only after startStreaming calls bindPen with it.
        penListener = new PenCallback() {

            @Override
            public void onMemoryInfo(final int power, final int memory, int usageTime) {
                // Posted to the UI thread because views may only be changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        batteryText.setText(power + "%");
                        memoryText.setText(memory + "%，已使用字节数：" + usageTime);
                    }
                });
            }

            @Override
            public void onPenData(PenCoordinate coord) {
                // State -26 starts a stroke, -114 adds a point and -25 ends it; any other state
                // only shows " up " and leaves the renderer unchanged.
                switch (coord.state) {

                    case -26:
                        writeStatus = "down";
                        synchronized (lock) {
                            strokeRenderer.penDown();
                        }
                        break;
                    default:
                        writeStatus = " up ";
                        break;
                    case -25:
                        writeStatus = " up ";

                        synchronized (lock) {
                            strokeRenderer.penUp();
                        }
                        break;

                    case -114:
                        writeStatus = "move";
                        synchronized (lock) {
                            // Points with an empty page address are not added to the stroke;
                            // lastPageAddress keeps the most recent non-empty address.
                            if (!TextUtils.isEmpty(coord.pageAddress)) {
                                strokeRenderer.addPoint(coord.x, coord.y, coord.force, coord.pageAddress);
                                lastPageAddress = coord.pageAddress;
                            } else {
                                String message = "onCoordDraw: pageAddress:" + coord.pageAddress;
                            }
                        }
                        break;
                }

                // While drawingPaused is false, every coordinate redraws the current path,
                // whatever its state, including pen-up.
                if (!drawingPaused) {
                    //画出笔迹
                    drawCurrentPath();// onCoordDraw
                }

                // These views are updated directly in the callback, unlike onMemoryInfo, so this
                // code relies on onPenData being called on the main thread.
                writeStatusText.setText(writeStatus);
                coordinateText.setText(coord.x + "/" + coord.y);
                forceText.setText("" + coord.force);
                paperAddressText.setText(coord.pageAddress);

                // Centres the icon horizontally on the pen point, with its bottom edge at the
                // point, after scaling pen units with StrokeRenderer's static factors; e.g. x=100,
                // scaleX=2 and an icon 40 wide give translationX 200−20=180.
                hoverIcon.setTranslationX(coord.x * StrokeRenderer.scaleX - hoverIcon.getWidth() / 2);
                hoverIcon.setTranslationY(coord.y * StrokeRenderer.scaleY - hoverIcon.getHeight());
                if (coord.isUploading) {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                    }
                    // The check avoids dividing by zero; progress is a percentage, e.g. 30 of 120
                    // uploaded gives 3000/120 = 25.
                    if (coord.totalCount != 0) {
                        progressBar.setProgress(coord.uploadedCount * 100 / coord.totalCount);
                        progressText.setText(" 上传进度：" + coord.uploadedCount + "/" + coord.totalCount);
                    }
                    // When the upload is complete only the bar is hidden, and progressText stays
                    // visible with the final count.
                    if (coord.uploadedCount == coord.totalCount) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onPenTime(long date) {
                // The pen time is in epoch milliseconds, as new Date(long) expects.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA).format(new Date(date));
                Toast.makeText(appContext, timeStamp, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeviceInfo(String hard, String soft, String serial) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextUtils.isEmpty(soft);
                    }
                });
            }

            @Override
            public void onConnectResult(boolean success, String message) {
                if (success) {

                    // After a successful open, real-time reporting is switched off, which matches
                    // standardMode starting out as true.
                    PenStreamManager.getInstance().sendRealtimeOff();
                } else {
                    String failure = "onOpenPenStreamFailure: " + message;
                }
            }

            @Override
            public void onPenStatus(final int status) {
                // Statuses 5 and 8 produce no toast; for any other status, 0 reports success and
                // every other value reports failure.
                if (status == 5 || status == 8) {
                    return;
                }

                // handler was created on the main thread in onCreate, so the toast runs there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, status == 0 ? "设置SPP成功" : "设置SPP失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // PollHandler installs this listener; onScanning is the only step from a scan result to a
        // connection.
        scanListener = new PenDataListener() {


            @Override
            public void onScanning(BleDevice device) {
                // String.equals is case-sensitive, so the MAC in the intent extra must be written
                // the same way the scanner reports it.
                if (device != null && device.getMac() != null && device.getMac().equals(deviceAddress)) {
                    connectDevice(device);
                }

            }

            @Override
            public void onScanStarted(boolean isActive) {
                // Shows the dialog only if onResume has created one and it is not already visible.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                connectStatusText.setText(getString(R.string.start_scan));
            }

            @Override
            public void onLeScan(BleDevice device) {
                super.onLeScan(device);
            }

            @Override
            public void onScanFinished(List<BleDevice> allBleDevices) {

                // Scanning is retried only by the next poll message, and only while streaming is
                // false.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        connectListener = new BleGattCallback() {
            @Override
            public void onStartConnect() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                connectStatusText.setText(getString(R.string.connect));
            }


            @Override
            public void onDisConnected(boolean connectError, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String str = connectError ? getString(R.string.active_disconnected) : "连接断开";
                Toast.makeText(appContext, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                String message = "mBleGattCallback onDisConnected: " + str;

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connectStatusText.setText(getString(R.string.connected));
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Puts the mode button and hover icon back to standard mode for the new
                // connection.
                standardMode = true;
                hoverModeButton.setText("获取悬浮坐标");
                hoverIcon.setVisibility(View.GONE);
                // The connected flag is set, but startStreaming checks the manager's own
                // isConnected rather than this flag.
                connected = true;
                startStreaming();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                connectStatusText.setText(getString(R.string.connect_fail));
                Toast.makeText(appContext, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
            }
        };

    }

    private boolean connected;

    private ProgressDialog loadingDialog;

    /**
     * Message 1 sets the scan listener again and resends itself every 15 s until streaming is
     * true or the screen is destroyed.
     */
    class PollHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // startStreaming removes any pending message 1, so the poll stops as soon as the pen
            // is bound, even before this check runs.
            if (msg.what == 1) {
                // Setting the listener again on each cycle lets scan callbacks reach scanListener;
                // the 15000 ms delay spaces out the retries.
                PenStreamManager.getInstance().setDataListener(scanListener);
                if (!streaming) {
                    handler.sendEmptyMessageDelayed(1, 15000);
                }
            }
        }
    }


    /**
     * 初始化ui逻辑,控件绑定,按钮事件绑定
     */
    private void initViews() {

        progressBar = findViewById(R.id.pgsBar);
        progressText = findViewById(R.id.txt_progress);

        batteryText = findViewById(R.id.txt_battery);
        memoryText = findViewById(R.id.txt_memory);
        canvasView = findViewById(R.id.touch_image_view);


        hoverIcon = findViewById(R.id.img_hold);

        backgroundLayout = findViewById(R.id.ll_bg);
        writeStatusText = findViewById(R.id.txt_write);
        paperAddressText = findViewById(R.id.txt_paper_addres);
        forceText = findViewById(R.id.txt_force);
        errorCountText = findViewById(R.id.txt_errorCount);
        coordinateText = findViewById(R.id.txt_coordinate);
        connectStatusText = findViewById(R.id.txt_connect_status);

        clearView = findViewById(R.id.iv_clear);

        closeView = findViewById(R.id.iv_close);
        enterView = findViewById(R.id.iv_enter);

        // Semi-transparent white background (alpha 0x88) behind the board.
        backgroundLayout.setBackgroundColor(Color.parseColor("#88ffffff"));

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawActivity.this.finish();
            }
        });

        // Both this button and the toolbar clear icon call clearCanvas.
        findViewById(R.id.btn_clear_canvas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCanvas();
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCanvas();
            }
        });

        enterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path means the save failed, so the screen finishes with no result set;
                // otherwise the PNG path is returned under "imgaddress".
                String fileAddress = saveCanvas();
                if (TextUtils.isEmpty(fileAddress)) {
                    DrawActivity.this.finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("imgaddress", fileAddress);
                    DrawActivity.this.setResult(RESULT_CODE_SAVED, intent);
                    DrawActivity.this.finish();
                }
            }

            private String saveCanvas() {
                // 保存手写效果
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // The file name comes from the current time to the second, so two saves within the
                // same second use the same file.
                String dirTime = sdf.format(new Date(System.currentTimeMillis()));

                String imgAddress = cachePath + "/TD_602/backgrounds" + "/page" + dirTime + ".png";

                File file = null;
                try {
                    file = new File(imgAddress);
                    // deleteOnExit only marks the file for removal when the VM exits, so an
                    // existing file is opened and overwritten below.
                    if (file.exists()) {
                        file.deleteOnExit();
                    }

                    if (!file.exists()) {
                        File pfile = file.getParentFile();
                        // mkdirs creates the TD_602/backgrounds folders under the cache directory
                        // on the first save.
                        pfile.mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    FileOutputStream out = new FileOutputStream(file);
                    // The canvas goes through BitmapUtils.trimBlankMargins and then padToSize with
                    // minWidth and minHeight before it is encoded.
                    Bitmap outputBitmap = BitmapUtils.padToSize(BitmapUtils.trimBlankMargins(canvasBitmap), minWidth, minHeight);

                    try {
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
                return imgAddress;
            }
        });

        findViewById(R.id.btn_delete_memory_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the pen to delete its stored offline memory, as onCreate also does when the
                // screen opens.
                PenStreamManager.getInstance().sendDeleteMemory();
            }
        });

        modeLayout = findViewById(R.id.layout_mode);
        //用于标准模式与悬浮模式的切换
        //模式切换使用同一个按钮，哪个模式，显示哪个内容
        hoverModeButton = findViewById(R.id.btn_standard_hover_mode);
        hoverModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From standard mode the click switches to hover mode and
                // shows the icon, and a second click switches back.
                if (standardMode) {
                    PenStreamManager.getInstance().sendRealtimeOn();
                    standardMode = false;
                    hoverModeButton.setText("应用坐标");
                    hoverIcon.setVisibility(View.VISIBLE);
                } else {
                    PenStreamManager.getInstance().sendRealtimeOff();
                    standardMode = true;
                    hoverModeButton.setText("悬浮坐标");
                    hoverIcon.setVisibility(View.GONE);
                }

            }
        });


        // Uses the default display size minus 44 dp of height, e.g. 1080×2340 at density 3 gives a
        // 1080×2208 board; without a WindowManager the 1920×1080 field defaults stay.
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            screenHeight -= dpToPx(this, 44);
        }
        //画板长宽取自屏幕宽高

        canvasView.getDrawingCache(true);//获取当前视图的绘制缓存
        canvasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);//创建指定属性Bitmap
        canvasView.setImageBitmap(canvasBitmap);//设置绘画的Bitmap

        // The renderer is created here with the board size, before startStreaming can bind the pen
        // in onCreate.
        strokeRenderer = new StrokeRenderer(screenWidth, screenHeight);


    }

    /**
     * These defaults are used only if the WindowManager lookup returns null.
     */
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private StrokeRenderer strokeRenderer;

    /**
     * Writes a bitmap as page<time>.png in the same cache folder that saveCanvas uses; errors are
     * only printed, and no path is returned.
     */
    private void saveBitmap(String time, Bitmap bitmap) {
        String imgAddress = cachePath + "/TD_602/backgrounds" + "/page" + time + ".png";

        File file = null;
        try {
            file = new File(imgAddress);
            if (file.exists()) {
                file.deleteOnExit();
            }

            if (!file.exists()) {
                File pfile = file.getParentFile();
                pfile.mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean resumed;

    /**
     * Called from onCreate and onConnectSuccess; it does anything only when the manager reports
     * the device connected, and then it binds penListener, sets streaming and cancels the poll.
     */
    private void startStreaming() {
        if (PenStreamManager.getInstance().isConnected(device)) {

            streaming = true;
            PenStreamManager.getInstance().bindPen(device, penListener);
            handler.removeMessages(1);
        }

    }

    /**
     * PollHandler stops rescheduling once this is true, and nothing in this class sets it back to
     * false.
     */
    private boolean streaming;
    private String lastPageAddress = "0.0.0.0";
    private float scaleX;
    private float scaleY;
    private String penInfo;

    /**
     * Guards strokeRenderer between the pen callback and the drawing methods.
     */
    private Object lock = new Object();

    private ConcurrentLinkedQueue<Path> pendingPaths = new ConcurrentLinkedQueue<>();


    /**
     * Defaults used when the intent lacks the size extras.
     */
    private int minHeight = 100;
    private int minWidth = 100;
    private String penState;
    private boolean drawingPaused;


}

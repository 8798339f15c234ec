/*
 * Decodes barcodes from camera frames on a looper thread and reports each outcome to the capture
 * activity's handler. A DECODE message carries an NV21 frame. decodeFrame rotates its luminance
 * plane a quarter turn, crops it to the activity's rectangle through buildLuminanceSource, and
 * runs the shared MultiFormatReader. A hit goes back as DECODE_SUCCEEDED with the Result and a
 * JPEG thumbnail; anything else goes back as DECODE_FAILED. QUIT stops the looper.
 */
package com.hw.hanvonpentech;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.milera.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DecodeHandler extends Handler {

    // 消息类型
    private static final int DECODE = 101;
    private static final int DECODE_FAILED = 102;
    private static final int DECODE_SUCCEEDED = 103;
    private static final int QUIT = 104;

    private final CaptureActivity activity; // 拍照界面
    private final MultiFormatReader reader; // 复用的解码器实例
    /**
     * Starts true. Once QUIT sets it false, handleMessage ignores every later message, including
     * queued DECODE frames.
     */
    private boolean running = true; // 标记解码线程是否运行

    public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints); // 设置解码类型
        this.activity = activity; // 保存拍照附着的Activity
    }

    // 生成缩略图并存入 bundle
    private static void attachThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        // The thumbnail is rendered from the cropped source, so it shows only the scan rectangle,
        // as grey ARGB pixels.
        int[] pixels = source.renderThumbnail(); // 获得灰度化"缩略图"像素
        int width = source.getThumbnailWidth(); // 缩略图宽度
        int height = source.getThumbnailHeight(); // 缩略图高度
        // 将 int[] 像素转换为 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        // 将 Bitmap 转为 JPEG 压缩的字节数组
        ByteArrayOutputStream bitmapByteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bitmapByteStream);
        bundle.putByteArray(DecodeThread.BARCODE_BITMAP, bitmapByteStream.toByteArray());
    }

    // 解码帧数据
    private void decodeFrame(byte[] data, int width, int height) {
        // 将帧数据旋转90度以适配竖屏
        Camera.Size size = this.activity.c().c();

        // data NV21格式的字节数组
        byte[] rotatedData = new byte[data.length];
        // The width and height arguments are unused; dimensions come from the size the activity
        // returns. A pixel at row m, column n goes to row n, column height-1-m of an image that is
        // height bytes wide. For a 4x2 frame, (m=1,n=0) lands at index 0 and (m=0,n=0) at index 1.
        // Only the first width*height bytes are written, and the chroma part stays zero.
        for (int m = 0; m < size.height; m++) {
            for (int n = 0; n < size.width; n++) {
                rotatedData[n * size.height + size.height - m - 1] = data[n + m * size.width];
            }
        }
        // Swaps the fields on the size object itself, so the crop below sees the rotated width and
        // height.
        int tmp = size.width; // x and y must change after rotate
        size.width = size.height;
        size.height = tmp;
        // 按旋转后的宽高裁剪扫码区域
        PlanarYUVLuminanceSource source = buildLuminanceSource(rotatedData, size.width, size.height);
        Result result = null;
        // A null source means the activity gave no rectangle, so the frame is reported as failed
        // without decoding.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                result = this.reader.decodeWithState(bitmap); // 解码
            } catch (ReaderException e) {
                // 忽略解码失败
            } finally {
                // Runs whether decoding succeeded or threw, so no reader state carries into the
                // next frame.
                this.reader.reset(); // 重置解码器状态
            }
        }

        // If the activity returns no handler, the outcome is dropped and no thumbnail is built.
        Handler handler = this.activity.e();
        if (result != null) {
            // 解码成功
            if (handler != null) {
                Message message = Message.obtain(handler, DECODE_SUCCEEDED, result);
                Bundle bundle = new Bundle();
                attachThumbnail(source, bundle); // 添加缩略图
                message.setData(bundle);
                message.sendToTarget();
            }
        } else if (handler != null) {
            // 解码失败
            Message message = Message.obtain(handler, DECODE_FAILED);
            message.sendToTarget();
        }
    }

    // 构造PlanarYUVLuminanceSource，裁剪扫码区域
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The rectangle must lie inside the rotated frame, or the PlanarYUVLuminanceSource
        // constructor throws.
        Rect rect = this.activity.d();
        if (rect == null)
            return null;
        return new PlanarYUVLuminanceSource(data, width,
                height, rect.left, rect.top, rect.width(),
                rect.height(), false);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running)
            return;
        switch (message.what) {
            case DECODE: // 解码请求
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case QUIT:
                running = false; // 标记解码线程可以退出
                // handleMessage runs on this handler's looper thread, so this ends that thread's
                // loop; messages still queued are discarded.
                Looper.myLooper().quit(); // 退出当前线程的 Looper
                break;
        }
    }
}

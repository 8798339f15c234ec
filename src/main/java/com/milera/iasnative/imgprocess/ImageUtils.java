/*
 * Static helpers that decode an image file into a bitmap bounded by a target size, and that locate
 * and decode the card's QR code. getScaledBitmap uses calculateSampleSize for a coarse decode and
 * calculateAspectRatio for the final resize. scanQRCode uses isA3 to choose which top region to
 * try first, then passes each crop to scanningImage, which runs ZXing's QR reader over the pixels.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

import org.opencv.core.Rect;

public class ImageUtils {

    /*
* 得到原始比例的bitmap
*/
    public static Bitmap getScaledBitmap(String filename, int width, int height) {
        // Returns null if the file has no readable bounds, its pixels fail to decode or decoding
        // runs out of memory.
        Bitmap unscaledBitmap = null;
        // The first pass uses inJustDecodeBounds, so only outWidth and outHeight are read and no
        // pixels are allocated.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, o);

        if (o.outWidth != 0 && o.outHeight != 0) {
            // For a landscape file the bounds are swapped with XOR, so 1500x2000 becomes
            // 2000x1500.
            if (o.outWidth > o.outHeight) {
                width ^= height;
                height ^= width;
                width ^= height;
            }
            // Computed from the full original size and used only if the sampled decode still
            // exceeds the bounds.
            int[] dimensions = calculateAspectRatio(o.outWidth, o.outHeight, width, height);

            o.inJustDecodeBounds = false;
            // For a 2400x3000 file with 1500x2000 bounds, 0.8 > 0.75, so the sample size is
            // 2400/1500 = 1, and the next check raises it to 2 because the width exceeds 1990.
            o.inSampleSize = calculateSampleSize(o.outWidth, o.outHeight, width, height);

            if (o.inSampleSize < 2 && o.outWidth > 1990) {
                o.inSampleSize = 2;
            }
            System.out.println("decodeFile " + o.outWidth + "," + o.outHeight);

            try {
                unscaledBitmap = BitmapFactory.decodeFile(filename, o);
            } catch (OutOfMemoryError ex) {
                System.out.println("内存爆了");
                return unscaledBitmap;
            }
            System.out.println("getScaledBitmap " + dimensions[0] + "," + dimensions[1]);

            // Resizing happens only when the decoded bitmap is larger than the bounds in either
            // dimension; a bound of 0 or less sets no limit. For example, 4000x3000 with sample
            // size 2 decodes to 2000x1500, which is not larger than 2000x1500, so no resize
            // happens.
            if (unscaledBitmap != null && (width > 0 && unscaledBitmap.getWidth() > width || height > 0 && unscaledBitmap.getHeight() > height)) {
                unscaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, dimensions[0], dimensions[1], true);
            } else {
                System.out.println("un scale");
            }
        }
        return unscaledBitmap;
    }

    /*
    * 按给定比例进行伸缩
    */
    public static int[] calculateAspectRatio(int origWidth, int origHeight, int maxWidth, int maxHeight) {
        // Divisions are integer and truncate; for example, 2400x3000 fitted into 1500x2000 has
        // origRatio 0.8 > 0.75 and becomes 1500x1875.
        int newWidth = origWidth;
        int newHeight = origHeight;

        // If no new width or height were specified keep the original size
        if (maxWidth <= 0 && maxHeight <= 0) {
            newWidth = origWidth;
            newHeight = origHeight;
        }
        // Only the width was specified
        else if (maxWidth > 0 && maxHeight <= 0) {
            newWidth = maxWidth;
            newHeight = (newWidth * origHeight) / origWidth;
        }
        // only the height was specified
        else if (maxWidth <= 0 && maxHeight > 0) {
            newHeight = maxHeight;
            newWidth = (newHeight * origWidth) / origHeight;
        }
        // If both a positive width and height were specified
        // (potentially different aspect ratio) then the width or height is
        // scaled so that the image fits while maintaining aspect ratio.
        else {
            double newRatio = (double) maxWidth / maxHeight;
            double origRatio = (double) origWidth / origHeight;

            if (origRatio > newRatio) {
                newWidth = maxWidth;
                newHeight = (newWidth * origHeight) / origWidth;
            } else if (origRatio < newRatio) {
                newHeight = maxHeight;
                newWidth = (newHeight * origWidth) / origHeight;
            } else {
                newWidth = maxWidth;
                newHeight = maxHeight;
            }
        }

        return new int[]{newWidth, newHeight};
    }

    public static int calculateSampleSize(int bmpWidth, int bmpHeight, int reqWidth, int reqHeight) {
        // Divides along the dimension that constrains more, truncating; for example, 3000x4000
        // against 1500x2000 has equal ratios and gives 4000/2000 = 2, and a result below 1 is
        // treated as 1 by BitmapFactory.
        float srcWH = (float) bmpWidth / bmpHeight;
        float dstWH = (float) reqWidth / reqHeight;
        return srcWH > dstWH ? bmpWidth / reqWidth : bmpHeight / reqHeight;
    }

    public static Result scanQRCode(Bitmap backupBmp) {
        Result result = null;
        Rect qcRect;
        Bitmap sbitmap = null;
        // Cards flagged by isA3 try the top-right region first and the top-left region as a
        // fallback; other cards try the same two regions in reverse order.
        if (isA3(backupBmp)) {
            // Rect takes x, y, width and height, so a 1200x1800 image gives x = 900, width 300 and
            // height 450 here.
            qcRect = new Rect((int) (backupBmp.getWidth() * 0.75), 0,
                    (int) (backupBmp.getWidth() * 0.25),
                    (int) (backupBmp.getHeight() * 0.25));
            sbitmap = ImgProcess.scaleBitmap(backupBmp, qcRect, 2);
            result = scanningImage(sbitmap);
            if (result == null) {
                // The top-left region covers 60% of the width and 20% of the height, and is
                // cropped without scaling.
                qcRect = new Rect(0, 0, (int) (backupBmp.getWidth() * 0.6),
                        (int) (backupBmp.getHeight() * 0.2));
                sbitmap = ImgProcess.cropBitmap(backupBmp, qcRect);
                result = scanningImage(sbitmap);
            }
        } else {
            qcRect = new Rect(0, 0, (int) (backupBmp.getWidth() * 0.6),
                    (int) (backupBmp.getHeight() * 0.2));
            sbitmap = ImgProcess.cropBitmap(backupBmp, qcRect);
            result = scanningImage(sbitmap);
            if (result == null) {
                qcRect = new Rect((int) (backupBmp.getWidth() * 0.75), 0,
                        (int) (backupBmp.getWidth() * 0.25),
                        (int) (backupBmp.getHeight() * 0.25));
                sbitmap = ImgProcess.scaleBitmap(backupBmp, qcRect, 2);
                result = scanningImage(sbitmap);
            }
        }
        sbitmap.recycle();
        return result;
    }

    public static Result scanningImage(Bitmap scanBitmap) {
        if (scanBitmap == null) {
            return null;
        }

        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies the ARGB pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return scanningImage(width, height, pixels);
    }

    public static Result scanningImage(int width, int height, int[] pixels) {
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();

        try {
            return reader.decode(b, hints);

        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        }
        // Reached when no QR code is found or its format or checksum fails to decode, so callers
        // see null.
        return null;
    }

    /**
     * Counts black pixels in the 30x30 bottom-left square, 900 pixels in all, and reports true
     * above 315, which is 35%; a null bitmap gives false.
     */
    public static boolean isA3(Bitmap bitmap) {
        boolean is_a3 = false;
        final int d = 30;
        if (bitmap != null) {
            Bitmap bl = ImgProcess.cropBitmap(bitmap, 0, bitmap.getHeight() - d, d, d);
            // 左下角黑块检测阈值
            double filter = (d * d) * 0.35;
            if (ImgProcess.blackCount(bl) > filter) {
                is_a3 = true;
            }
        }
        return is_a3;
    }


}

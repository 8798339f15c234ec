/*
 * Loads card images from a file path or from encoded bytes into OpenCV Mats or Android Bitmaps,
 * shrinks them to requested bounds, converts between Mat, Bitmap, packed pixels and gray values,
 * and reads QR or Code 128 symbols with ZXing. Every decode path turns a Mat into an ARGB_8888
 * Bitmap, copies its pixels into an int array and calls decodeBarcode with one allowed format.
 * decodeInOrder tries the top and bottom regions in the order the caller picks. decodeTopRegion
 * uses isRotated, which binarizes the two bottom 30x30 corner blocks and compares counts from
 * them, to choose which of two top crops to try first. The class has no fields, so calls share no
 * state apart from the Mats passed in.
 */
package com.hw.hanvonpentech;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The GridConverter methods delegate to the static helpers. The region methods (decodeInOrder,
 * decodeTopRegion, decodeBottomRegion, isRotated) are extra instance methods used alongside them.
 */
public class BarcodeDecoder implements GridConverter {





        /**
         * 解码条形码及二维码
         */
        public static Result decodeBarcode(int w,int h,int[] pixels,Vector<BarcodeFormat> possibleFormats) {
            // pixels must hold w*h packed ARGB ints in row order, which is how RGBLuminanceSource
            // reads them. The hints limit ZXing to the formats passed in and read the payload as
            // UTF-8.
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
            RGBLuminanceSource source = new RGBLuminanceSource(w, h,pixels);
            // HybridBinarizer picks a threshold for each local block instead of one global cut,
            // which copes better with uneven lighting on photographed cards.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = null;
            // Any exception is printed and swallowed, including ZXing's NotFoundException when no
            // symbol is present. Callers therefore see null for both "nothing found" and "decode
            // failed".
            try {
                MultiFormatReader reader = new MultiFormatReader();
                result = reader.decode(binaryBitmap, hints);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns null for a null Mat. Otherwise it converts the Mat, which must be a type
         * Utils.matToBitmap accepts, and looks only for QR codes.
         */
        public static Result decodeQrMat(Mat m){

            if(m==null)return null;
            // The Bitmap is created with the Mat's own width and height because Utils.matToBitmap
            // requires matching dimensions.
            Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(m,bitmap);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w*h];
            bitmap.getPixels(pixels,0,w,0,0,w,h);

            // A one-element format list keeps MultiFormatReader from trying other symbologies on
            // the same crop.
            Vector<BarcodeFormat> possibleFormats = new Vector<BarcodeFormat>();
            possibleFormats.add(BarcodeFormat.QR_CODE);
            Result result = decodeBarcode(w,h,pixels,possibleFormats);
            return result;

        }



    /**
     * Fits the source inside the requested box while keeping its aspect ratio, using integer
     * division that truncates. A source smaller than the box is enlarged: 500x500 into 1000x800
     * gives 800x800. The source sides must be non-zero because they are used as divisors.
     */
    public static int[] calculateScaledSize(int srcWidth,int srcHeight,int requireWidth,int requireHeight)
    {
        int scaledWidth = srcWidth;
        int scaledHeight = srcHeight;

        // With no positive bound the source size is returned unchanged. With only one positive
        // bound, that side is matched and the other follows the ratio, e.g. 4000x3000 with width
        // 1000 gives 1000x750.
        if (requireWidth <= 0 && requireHeight <=0) {
            return new int[]{scaledWidth,scaledHeight};
        }

        if(requireWidth>0&&requireHeight<=0){

            scaledWidth = requireWidth;
            scaledHeight = srcHeight*requireWidth/srcWidth;

        }
        else if(requireWidth<=0&&requireHeight>0){
            scaledHeight = requireHeight;
            scaledWidth = srcWidth*requireHeight/srcHeight;

        }
        else {
            // Both bounds are positive, so the aspect ratios decide which side touches the box.
            // 4000x3000 into 1000x1000 has a source ratio of 1.33 above 1.0, so the width becomes
            // 1000 and the height 3000*1000/4000 = 750.
            double reqRatio = (double)requireWidth/requireHeight;
            double srcRatio = (double)srcWidth/srcHeight;
            if(srcRatio>reqRatio){
                scaledHeight = srcHeight*requireWidth/srcWidth;
                scaledWidth = requireWidth;
            }
            else if(srcRatio<reqRatio)
            {
                scaledHeight = requireHeight;
                scaledWidth = srcWidth*requireHeight/srcHeight;
            }
            else
            {
                scaledWidth =requireWidth;
                scaledHeight =requireHeight;
            }

        }

        return new int[]{scaledWidth,scaledHeight};
    }


    /**
     * Like calculateScaledSize, but when both bounds are given it only shrinks and never enlarges.
     * It also orients the box to match the source first.
     */
    public static int[] calculateAspectRatio(int srcWidth,int srcHeight,int maxWidth,int maxHeight)
    {

        int w = srcWidth;
        int h = srcHeight;

        if (maxWidth <= 0 && maxHeight <=0)
        {
            return new int[]{w,h};
        }

        // With a single bound the result is set to that bound even if this enlarges the image.
        // Only the two-bound branch below limits the result to shrinking.
        if( maxWidth > 0 && maxHeight <= 0)
        {
            h = srcHeight*maxWidth/srcWidth;
            w = maxWidth;
        }
        else if(maxWidth <= 0 && maxHeight > 0)
        {
            w = srcWidth*maxHeight/srcHeight;
            h = maxHeight;
        }
        else
        {
            // 源图与目标方向不一致时交换目标宽高
            if(w>h&&maxWidth<maxHeight||w<h&&maxWidth>maxHeight){
                int temp = maxWidth;
                maxWidth = maxHeight;
                maxHeight = temp;
            }

            // Dividing by the larger of the two ratios makes both sides fit. Example: 3000x4000
            // with a 1280x960 box is swapped to 960x1280, both ratios are 3.125, and the result is
            // 960x1280. A source already inside the box keeps its size. A square source never
            // triggers the swap.
            if(w>maxWidth||h>maxHeight){

                double scale = Math.max((double)w/maxWidth,(double)h/maxHeight);
                h = (int)(h/scale);
                w = (int)(w/scale);
            }


        }

        return new int[]{w,h};

    }


    /**
     * Returns the largest exponent e with bas^e <= count, found by trying powers from 0 up to 99.
     * With bas 2: count 6 tries 1, 2, 4, 8 and returns 2, count 8 returns 3, count 1 returns 0,
     * and count 0 returns -1 because 2^0 already exceeds it.
     */
    public static int computeSampleExponent(int bas,int count)
    {
        for (int index = 0; index < 100; index++) {
            double f = Math.pow(bas, index);
            if (f == count) {
                return index;
            }

            if (f > count) {
                return index - 1;
            }
        }

        return 0;
    }


    /**
     * Uses the side that limits the fit and divides with truncation. 4000x3000 towards 1000x1000
     * has 1.33 > 1.0, so it returns 4000/1000 = 4. A target larger than the source yields 0.
     */
    public static int computeSampleSize(int outWidth,int outHeight,int width, int height)
    {
        double w = (float)outWidth/outHeight;
        double h = (float)width/height;
        return w>h ? outWidth/width:outHeight/height ;
    }

    /**
     * The 0.3/0.59/0.11 weights sum to 1, so v stays within 0..255 and is written into all three
     * channels with full alpha. Example: 0xFF8040C0 gives 0.3*128 + 0.59*64 + 0.11*192 = 97.28,
     * stored as 97.
     */
    public static Bitmap  toGrayscaleBitmap(Bitmap bitmap)
    {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        for (int h =0;h<height;h++)
        {
            for(int w=0;w<width;w++)
            {
                int pos = h*width+w;
                int pixel = pixels[pos];
                int r =(pixel &0xff0000)>>16;
                int g =(pixel &0xff00)>>8;
                int b =(pixel &0xff);
                int v = (int)(0.3*r+0.59*g+0.11*b);
                pixel = ( v<<16)|( v<<8)|( v)|0xff000000;
                pixels[pos] = pixel;
            }
        }

        // RGB_565 keeps only 5 or 6 bits per channel, so the stored gray levels are coarser than
        // the computed v.
        Bitmap bm  = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
        bm.setPixels(pixels,0,width,0,0,width,height);
        return bm;
    }

    /**
     * A request for the whole bitmap returns the same object, not a copy, so recycling the result
     * also recycles the source. Only the right and bottom edges are checked, and that check runs
     * before negative x or y are raised to 0 while w and h are kept.
     */
    public static Bitmap cropBitmapByCoords(Bitmap source,int x,int y,int w,int h)
    {
        if(x == 0&&y == 0&&w== source.getWidth()&&h == source.getHeight())
            return source;

        if (x + w > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }

        if (y + h > source.getHeight()) {
            throw new IllegalArgumentException("y + height must be <= bitmap.height()");
        }

        if(x<0)x=0;
        if(y<0)y=0;
        return Bitmap.createBitmap(source,x,y,w,h);
    }

    /**
     * Same rules as cropBitmapByCoords, taking an OpenCV Rect. A null rect or a null source
     * returns source unchanged.
     */
    public static Bitmap cropBitmapByRect(Bitmap source,org.opencv.core.Rect rect)
    {
        if(rect==null||source==null)return source;

        if(rect.x == 0&&rect.y == 0&&rect.width== source.getWidth()&&rect.height== source.getHeight())
            return source;

        if (rect.x + rect.width > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }

        if (rect.y + rect.height > source.getHeight()) {
            throw new IllegalArgumentException("y + height must be <= bitmap.height()");
        }

        int x = rect.x,y = rect.y;
        if(x<0)x=0;
        if(y<0)y=0;
        return Bitmap.createBitmap(source,x,y,rect.width,rect.height);
    }
    /**
     * Same luminance weights as toGrayscaleBitmap, but each entry is the bare 0..255 intensity,
     * not a packed colour. The array is row-major with width entries per row.
     */
    public static int[] toGrayPixels(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        for (int h =0;h<height;h++)
        {
            for(int w=0;w<width;w++)
            {
                int pos = h*width+w;
                int pixel = pixels[pos];
                int r =(pixel &0xff0000)>>16;
                int g =(pixel &0xff00)>>8;
                int b =(pixel &0xff);
                int v = (int)(0.3*r+0.59*g+0.11*b);
                pixels[pos] = v;
            }
        }
        return pixels;
    }


    /**
     * Two-pass decode. The first pass reads only the header to get the size. The sample size and
     * target box are derived from that size, and the second pass decodes the pixels.
     */
    public static Bitmap decodeScaledBitmapFile(String filePath,int width,int height)
    {
        final BitmapFactory.Options res_opt = new BitmapFactory.Options();
        res_opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,res_opt);
        int resWidth = res_opt.outWidth;
        int resHeight = res_opt.outHeight;

        // A zero width or height returns null here, before calculateScaledSize and
        // computeSampleSize divide by them.
        if(resWidth==0||resHeight==0)return null;

        // For a landscape source the requested sides are exchanged, so a request given as
        // 1080x1920 is applied as 1920x1080.
        if(resWidth>resHeight){
            int temp = width;
            width = height;
            height = temp;
        }

        // The target box is computed from the full source size, so a later createScaledBitmap
        // keeps the source aspect ratio no matter how much subsampling shrank the decode.
        int[] bounds = calculateScaledSize(res_opt.outWidth, res_opt.outHeight,
                width, height);

        res_opt.inJustDecodeBounds = false;
        res_opt.inSampleSize = computeSampleSize(res_opt.outWidth,res_opt.outHeight,width,height);

        // The raw sample size is reduced to a power of two only to estimate the decoded pixel
        // count. If the estimate exceeds 4194304 (2048*2048) pixels, inSampleSize becomes twice
        // that power. Example: 6000x4000 to 1920x1080 gives raw 3 and power 2, the estimate
        // 3000*2000 exceeds the limit, so inSampleSize is 4. A raw 0 gives power 0.5, so the
        // estimate is four times the source size.
        double sampleSize = computeSampleExponent(2,res_opt.inSampleSize);

        sampleSize = Math.pow(2.0,sampleSize);
        System.out.println("pre sampleSize="+sampleSize);

        if((res_opt.outWidth/sampleSize)*(res_opt.outHeight/sampleSize)>4194304)
        {
            res_opt.inSampleSize = (int)(sampleSize*2);
        }

        System.out.println("decodeFile "+res_opt.outWidth+","+res_opt.outHeight);
        Bitmap bitmap = null;
        // An OutOfMemoryError during the full decode is caught and reported as a null result
        // instead of propagating.
        try {
            bitmap = BitmapFactory.decodeFile(filePath, res_opt);
        }
        catch (OutOfMemoryError e)
        {
            System.out.println("内存爆了");
            return null;
        }
        if(bitmap==null)return null;

        System.out.println("getScaledBitmap "+bounds[0]+","+bounds[1]);
        // The result is resized to the precomputed bounds only when both decoded sides exceed the
        // request. In the 6000x4000 example the decode is 1500x1000, which is not wider than 1920,
        // so it is returned unscaled.
        if (bitmap.getWidth() > width &&bitmap.getHeight() >height ) {

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    bounds[0], bounds[1], true);
            bitmap = scaledBitmap;
        }else{
            System.out.println("un scale");
        }

        return bitmap;
    }

    /**
     * Same steps as decodeScaledBitmapFile, reading the header and pixels from an in-memory
     * encoded image instead of a path.
     */
    public static Bitmap decodeScaledBitmapBytes(byte[] bytes,int width,int height)
    {
        final BitmapFactory.Options res_opt = new BitmapFactory.Options();
        res_opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length,res_opt);
        int resWidth = res_opt.outWidth;
        int resHeight = res_opt.outHeight;

        if(resWidth==0||resHeight==0)return null;

        if(resWidth>resHeight){
            int temp = width;
            width = height;
            height = temp;
        }

        int[] bounds = calculateScaledSize(res_opt.outWidth, res_opt.outHeight,
                width, height);

        res_opt.inJustDecodeBounds = false;
        res_opt.inSampleSize = computeSampleSize(res_opt.outWidth,res_opt.outHeight,width,height);

        double sampleSize = computeSampleExponent(2,res_opt.inSampleSize);

        sampleSize = Math.pow(2.0,sampleSize);
        System.out.println("pre sampleSize="+sampleSize);

        if((res_opt.outWidth/sampleSize)*(res_opt.outHeight/sampleSize)>4194304)
        {
            res_opt.inSampleSize = (int)(sampleSize*2);
        }

        System.out.println("decodeByteArray "+res_opt.outWidth+","+res_opt.outHeight);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length,res_opt);
        }
        catch (OutOfMemoryError e)
        {
            System.out.println("内存爆了");
            return null;
        }
        if(bitmap==null)return null;

        System.out.println("getScaledBitmap "+bounds[0]+","+bounds[1]);
        if (bitmap.getWidth() > width &&bitmap.getHeight() >height) {

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    bounds[0], bounds[1], true);
            bitmap = scaledBitmap;
        }else{
            System.out.println("un scale");
        }

        return bitmap;
    }


    /**
     * Returns a BGR Mat. Images under 5,000,000 pixels go straight through OpenCV and
     * calculateAspectRatio. Larger ones are subsampled through BitmapFactory as in
     * decodeScaledBitmapFile and then converted to a Mat.
     */
    public static Mat decodeScaledMatFile(String filePath,int width,int height)
    {
        // This empty Mat is reused only by the large-image path as the destination of
        // Utils.bitmapToMat.
        Mat m = new Mat();
        final BitmapFactory.Options res_opt = new BitmapFactory.Options();
        res_opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,res_opt);
        int resWidth = res_opt.outWidth;
        int resHeight = res_opt.outHeight;

        if(resWidth==0||resHeight==0)return null;

        // 较小的图片直接用OpenCV读取并缩放
        if(resWidth*resHeight< 5000000)
        {
            // imread returns a BGR image. Example: 2000x1500 with a 1280x720 box gives a scale of
            // max(1.5625, 2.083) = 2.083, so the Mat is resized in place to 960x720 with cubic
            // interpolation.
            m = Imgcodecs.imread(filePath);
            if(m!=null) {
                System.out.println("图片原始宽高:" + m.width() + "," + m.height());
                int[] bounds = calculateAspectRatio(m.width(), m.height(),
                        width, height);

                System.out.println("calculateAspectRatio "+bounds[0]+","+bounds[1]);
                if (m.width() != bounds[0] ||m.height() != bounds[1]) {

                    Imgproc.resize(m, m, new Size(bounds[0],bounds[1]), 0, 0, Imgproc.INTER_CUBIC);

                }

            }
            return m;
        }

        // From here on the steps match decodeScaledBitmapFile, including the landscape swap, the
        // power-of-two estimate and the OutOfMemoryError handling.
        if(resWidth>resHeight){
            int temp = width;
            width = height;
            height = temp;
        }

        int[] bounds = calculateScaledSize(res_opt.outWidth, res_opt.outHeight,
                width, height);

        res_opt.inJustDecodeBounds = false;
        res_opt.inSampleSize = computeSampleSize(res_opt.outWidth,res_opt.outHeight,width,height);

        double sampleSize = computeSampleExponent(2,res_opt.inSampleSize);

        sampleSize = Math.pow(2.0,sampleSize);
        System.out.println("pre sampleSize="+sampleSize);

        if((res_opt.outWidth/sampleSize)*(res_opt.outHeight/sampleSize)>4194304)
        {
            res_opt.inSampleSize = (int)(sampleSize*2);
        }

        System.out.println("decodeFile "+res_opt.outWidth+","+res_opt.outHeight);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, res_opt);
        }
        catch (OutOfMemoryError e)
        {
            System.out.println("内存爆了");
            return null;
        }
        if(bitmap==null)return null;

        System.out.println("getScaledBitmap "+bounds[0]+","+bounds[1]);
        if (bitmap.getWidth() > width &&bitmap.getHeight() >height ) {

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    bounds[0], bounds[1], true);
            Utils.bitmapToMat(scaledBitmap,m);
        }else{
            System.out.println("un scale");
            Utils.bitmapToMat(bitmap,m);
        }
        // bitmapToMat gives RGBA; the OpenCV branch above gives BGR, as callers expect.
        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2BGR);

        return m;
    }

    /**
     * Byte-array counterpart of decodeScaledMatFile with the same size cut-off and the same two
     * paths.
     */
    public static Mat decodeScaledMatBytes(byte[] bytes,int width,int height)
    {
        Mat m = new Mat();
        final BitmapFactory.Options res_opt = new BitmapFactory.Options();
        res_opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length,res_opt);
        int resWidth = res_opt.outWidth;
        int resHeight = res_opt.outHeight;

        if(resWidth==0||resHeight==0)return null;

        // 较小的图片直接用OpenCV解码并缩放
        if(resWidth*resHeight< 5000000)
        {
            // IMREAD_UNCHANGED keeps the encoded channel count, so an image with alpha comes back
            // with four channels here, unlike the three-channel BGR from imread in the file
            // variant.
            m = Imgcodecs.imdecode(new MatOfByte(bytes),Imgcodecs.IMREAD_UNCHANGED);
            if(m!=null) {
                System.out.println("图片原始宽高:" + m.width() + "," + m.height());
                int[] bounds = calculateAspectRatio(m.width(), m.height(),
                        width, height);

                System.out.println("calculateAspectRatio "+bounds[0]+","+bounds[1]);
                if (m.width() != bounds[0] ||m.height() != bounds[1]) {

                    Imgproc.resize(m, m, new Size(bounds[0],bounds[1]), 0, 0, Imgproc.INTER_CUBIC);

                }

            }
            return m;
        }

        if(resWidth>resHeight){
            int temp = width;
            width = height;
            height = temp;
        }

        int[] bounds = calculateScaledSize(res_opt.outWidth, res_opt.outHeight,
                width, height);

        res_opt.inJustDecodeBounds = false;
        res_opt.inSampleSize = computeSampleSize(res_opt.outWidth,res_opt.outHeight,width,height);

        double sampleSize = computeSampleExponent(2,res_opt.inSampleSize);

        sampleSize = Math.pow(2.0,sampleSize);
        System.out.println("pre sampleSize="+sampleSize);

        if((res_opt.outWidth/sampleSize)*(res_opt.outHeight/sampleSize)>4194304)
        {
            res_opt.inSampleSize = (int)(sampleSize*2);
        }

        System.out.println("decodeFile "+res_opt.outWidth+","+res_opt.outHeight);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length,res_opt);
        }
        catch (OutOfMemoryError e)
        {
            System.out.println("内存爆了");
            return null;
        }
        if(bitmap==null)return null;

        System.out.println("getScaledBitmap "+bounds[0]+","+bounds[1]);
        if (bitmap.getWidth() > width &&bitmap.getHeight() >height) {

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    bounds[0], bounds[1], true);
            Utils.bitmapToMat(scaledBitmap,m);
        }else{
            System.out.println("un scale");
            Utils.bitmapToMat(bitmap,m);
        }
        // bitmapToMat gives RGBA; the OpenCV branch above gives BGR, as callers expect.
        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2BGR);

        return m;
    }

    /**
     *
     * 根据输入角度旋转图片
     *
     * @param degrees 旋转角度
     * @param recycle 为true时回收原图
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap,int degrees,boolean recycle){
        // Any multiple of 360, including negatives such as -360, returns the input object itself.
        // Other angles produce a new bitmap sized to the rotated bounds, with filtering on.
        if(degrees%360==0)return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0,0,width,height,matrix,true);
        // The source is recycled only when createBitmap produced a different object, so the
        // returned bitmap is never the recycled one.
        if(recycle&&newBitmap!=bitmap)bitmap.recycle();
        return newBitmap;
    }

    /**
     * The format follows the file name. A name ending in ".png" (case-sensitive) is written as PNG
     * with quality 100, and any other name as JPEG with the given 0..100 quality. It returns false
     * on null arguments or an I/O exception.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file, int quality)
    {
        if(bitmap==null||file==null)return false;
        try{

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                if(file.getName().endsWith(".png"))
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG,100,fileOutputStream);
                }else{
                    bitmap.compress(Bitmap.CompressFormat.JPEG,quality,fileOutputStream);
                }
                fileOutputStream.flush();
            } finally {
                // Closing in finally releases the stream even if compress or flush throws. The
                // exception still reaches the outer handlers, which return false.
                fileOutputStream.close();
            }

        }catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes any existing file first, then saves at quality 100, which applies only to the JPEG
     * case.
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String smallPath)
    {
       if(bitmap==null)return false;
        File file = new File(smallPath);
        if(file.exists())file.delete();
        return saveBitmapToFile(bitmap,file,100);
    }

    /**
     * Crops rect and scales it by the same factor on both axes in one call. A 100x50 rect with
     * scale 2 gives 200x100. The rect must lie inside the bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, org.opencv.core.Rect rect, float scale)
    {
        Matrix matrix = new Matrix();
        matrix.postScale(scale,scale);
        return Bitmap.createBitmap(bitmap,rect.x,rect.y,rect.width,rect.height, matrix,true);
    }

    /**
     *
     * order为1时先识别上部区域，否则先识别下部区域
     *
     */
    public Result decodeInOrder(Mat m,int order)
    {

        // Each region method returns null when nothing decodes, so the second region is tried only
        // after the first fails, and the first non-null Result wins.
        Result rs = null;

        if(order == 1)
        {
            rs = decodeTopRegion(m);
            if(rs == null) rs = decodeBottomRegion(m);
        }
        else{
            rs = decodeBottomRegion(m);
            if(rs == null) rs = decodeTopRegion(m);
        }

        return rs;
    }

    public Result decodeBottomRegion(Mat m)
    {

        // The crop is the left 60% of the width and the bottom 20% of the height. A 1000x1500 card
        // gives Rect(0, 1200, 600, 300).
        Mat mat = CardImageProcessor.cropToRect(m,
                new org.opencv.core.Rect(0,(int)(m.height()*0.8),(int)(m.width()*0.6),(int)(m.height()*0.2)));

        Result rs = decodeQrMat(mat);
        return rs;
    }

    @Override
    public Mat loadMatFromFile(String imagePath, int maxWidth, int maxHeight) {
        return BarcodeDecoder.decodeScaledMatFile(imagePath,maxWidth,maxHeight);
    }

    /**
     * Same conversion and QR-only decode as decodeQrMat, exposed through the interface. A null Mat
     * gives null.
     */
    @Override
    public Result decodeQrCode(Mat m) {

        if(m==null)return null;
        Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m,bitmap);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w*h];
        bitmap.getPixels(pixels,0,w,0,0,w,h);

        Vector<BarcodeFormat> possibleFormats = new Vector<BarcodeFormat>();
        possibleFormats.add(BarcodeFormat.QR_CODE);
        Result result = BarcodeDecoder.decodeBarcode(w,h,pixels,possibleFormats);
        return result;
    }

    /**
     * Returns the Mat as packed ARGB ints in row order, in the layout decodeBarcode expects. A
     * null Mat gives null.
     */
    @Override
    public int[] toPixelArray(Mat m) {
        if(m==null)return null;
        Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m,bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w*h];
        bitmap.getPixels(pixels,0,w,0,0,w,h);
        return pixels;
    }

    @Override
    public Mat loadMatFromBytes(byte[] bytes, int maxWidth, int maxHeight) {
        return BarcodeDecoder.decodeScaledMatBytes(bytes,maxWidth,maxHeight);
    }

    /**
     * Same Mat-to-pixels path as decodeQrCode but restricted to CODE_128. Callers can tell which
     * symbology matched by which method they called.
     */
    @Override
    public Result decodeCode128(Mat m) {

        if(m==null)return null;
        Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m,bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w*h];
        bitmap.getPixels(pixels,0,w,0,0,w,h);

        Vector<BarcodeFormat> possibleFormats = new Vector<BarcodeFormat>();
        possibleFormats.add(BarcodeFormat.CODE_128);
        Result result = BarcodeDecoder.decodeBarcode(w,h,pixels,possibleFormats);

        return result;

    }

    /**
     * The Mat must be non-null and of a type Utils.matToBitmap accepts. The file name's extension
     * then picks PNG or JPEG inside saveBitmapToFile.
     */
    @Override
    public boolean saveMatToFile(Mat m, File file,int quality) {

        Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, bitmap);
        return BarcodeDecoder.saveBitmapToFile(bitmap, file, quality);
    }

    @Override
    public int[][] toGrayMatrix(Mat m) {

        Bitmap bitmap = Bitmap.createBitmap(m.width(),m.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int []pixels = new int[w*h];
        // The result is indexed [row][column], h rows of w columns, and holds 0..255 intensities
        // computed with the same weights as toGrayPixels.
        int [][]imageMatrix = new int[h][w];
        bitmap.getPixels(pixels,0,w,0,0,w,h);

        for(int r = 0;r<h;r++)
        {
            for(int c= 0;c<w;c++) {
                int pixel = pixels[r*w+c];
                int rr =(pixel &0xff0000)>>16;
                int g =(pixel &0xff00)>>8;
                int b =(pixel &0xff);
                int gray = (int)(0.3*rr+0.59*g+0.11*b);
                imageMatrix[r][c] = gray;
            }
        }

        return imageMatrix;
    }

    /**
     * Modifies the Mat passed in. It is turned to gray in place when it has more than one channel,
     * then binarized in place. The input must therefore be either single-channel or three-channel
     * BGR for COLOR_BGR2GRAY.
     */
    public int countDarkPixels(Mat angleMat){

        org.opencv.core.Rect fullRect = new org.opencv.core.Rect(0,0,angleMat.width(),angleMat.height());
        if(angleMat.channels()!=1)
        {
            Imgproc.cvtColor(angleMat,angleMat,Imgproc.COLOR_BGR2GRAY,1);
        }

        CardImageProcessor.adaptiveBinarize(angleMat,angleMat,55,4.0);
        // The count is the size of the collection CardImageProcessor.growRegionColsExactStep
        // returns for the binarized block's gray matrix, scanned over the block's full rectangle.
        return CardImageProcessor.growRegionColsExactStep(toGrayMatrix(angleMat),0,fullRect,
                angleMat.width(),angleMat.height(),0).size();
    }

    /**
     * Compares the number of dark pixels in the 30x30 blocks at the bottom-left and bottom-right
     * corners. The card counts as rotated when the left block has more, and it must be at least 30
     * pixels on each side.
     */
    public boolean isRotated(Mat card)
    {
        if(card==null)return false;
        // This rect serves only to supply the 30x30 size. Both blocks sit on the bottom 30 rows,
        // one at the left edge and one at the right.
        org.opencv.core.Rect rect = new org.opencv.core.Rect(0,card.height()-30,30,30);
        Mat bottomLeft = CardImageProcessor.cropRegion(card,0,card.height()-30,rect.width,rect.height);

        org.opencv.core.Rect rect1 = new org.opencv.core.Rect(card.width()-30,card.height()-30,30,30);
        Mat bottomRight = CardImageProcessor.cropRegion(card,rect1.x,rect1.y,rect1.width,rect1.height);

        // 比较左下角与右下角两个角块中的区域数量
        int count1 = countDarkPixels(bottomLeft);
        int count2 = countDarkPixels(bottomRight);
        // Equal counts return false, so a tie is treated as not rotated.
        return count1>count2;
    }


    /**
     * Tries two top crops: the top-right block of 25% width by 25% height, scaled by 2.0, and the
     * top-left block of 60% width by 20% height. isRotated decides which comes first. For
     * 1000x1500 these are Rect(750, 0, 250, 375) and Rect(0, 0, 600, 300).
     */
    public Result decodeTopRegion(Mat m){

        Result rs = null;
        if(isRotated(m))
        {
            System.out.println("A3");
            System.out.println(m.width()+","+m.height());
            org.opencv.core.Rect rect = new org.opencv.core.Rect((int)(m.width()*0.75),0,(int)(m.width()*0.25),(int)(m.height()*0.25));
            System.out.println(rect);
            Mat mat1 = CardImageProcessor.cropToRect(m,rect);
            mat1 = CardImageProcessor.scale(mat1,2.0);

            rs = decodeQrMat(mat1);
            // The second crop is decoded only when the first returns null, so at most two decodes
            // run per call.
            if(rs==null) {
                Mat mat = CardImageProcessor.cropToRect(m,
                        new org.opencv.core.Rect(0,0,(int)(m.width()*0.6),(int)(m.height()*0.2)));

                rs = decodeQrMat(mat);
            }

        }else{

            Mat mat1 = CardImageProcessor.cropToRect(m,
                    new org.opencv.core.Rect(0,0,(int)(m.width()*0.6),(int)(m.height()*0.2)));

            rs = decodeQrMat(mat1);

                // In the unrotated order the top-right block is the fallback, and it is still
                // enlarged by 2.0 before decoding, just as in the rotated branch.
                if(rs == null) {

                    Mat mat = CardImageProcessor.cropToRect(m,
                            new org.opencv.core.Rect((int)(m.width()*0.75),0,(int)(m.width()*0.25),(int)(m.height()*0.25)));

                    mat = CardImageProcessor.scale(mat,2.0);
                    rs = decodeQrMat(mat);
                }
        }
        return rs;
    }

}

package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 依赖opencv的图像处理类
 */
public class ImgProcess {

    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    /**
     * 计算所有像素的灰度值
     * @param img 原图片
     * @return 返回的灰度数组
     */
    public static int[] getGrayPixels(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        int red;
        int green;
        int blue;
        int grey;
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey1 = pixels[width * i + j];
                red = ((grey1 & 0x00FF0000) >> 16);
                green = ((grey1 & 0x0000FF00) >> 8);
                blue = (grey1 & 0x000000FF);
                // Weighted luminance with weights 0.3, 0.59 and 0.11 summing to 1, so the result
                // stays within 0 to 255. Alpha is ignored. Example: pure red (255, 0, 0) gives 76.
                grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                pixels[width * i + j] = grey;
            }
        }
        return pixels;
    }


    /**
     * bitmap 2 gray bitmap
     * @param img the src image
     * @return gray image
     */
    public static Bitmap convertGreyImg(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        int alpha;
        int red;
        int green;
        int blue;
        int grey;
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey1 = pixels[width * i + j];
                alpha = 0xFF << 24;
                red = ((grey1 & 0x00FF0000) >> 16);
                green = ((grey1 & 0x0000FF00) >> 8);
                blue = (grey1 & 0x000000FF);
                grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                // Replicates grey into R, G and B with full alpha. Storing into RGB_565 then drops
                // low bits, so grey levels are quantised.
                grey = alpha | (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }


    /**
     * 获得像素灰度数组
     * @param img 原图片
     * @return 返回的二维灰度数组
     */
    public static int[][] getBmpMat(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        int[][] mat = new int[height][width];
        int red;
        int green;
        int blue;
        int grey;
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey1 = pixels[width * i + j];
                red = ((grey1 & 0x00FF0000) >> 16);
                green = ((grey1 & 0x0000FF00) >> 8);
                blue = (grey1 & 0x000000FF);
                grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                mat[i][j] = grey;
            }
        }
        return mat;
    }


    /**
     * Converts an image to gray (one channel)
     *
     * @param src  input
     * @param dst  output
     * @param dstCn The number of channels of the output image. If 0 the number of channels
     *             stays the same as in input
     */
    public static void gray(Mat src, Mat dst, int dstCn) {
        Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, dstCn);
    }

    /**
     * Applies Otsu's threshold to each array element.
     *
     * @param src    input.
     * @param dst    output.
     * @param thresh unused, the threshold is computed by Otsu's method.
     */
    public static void threshold(Mat src, Mat dst, double thresh) {
        if (src.channels() != 1) {
            gray(src, dst, 1);
            src = dst;
        }
        // The 127 passed here is ignored because THRESH_OTSU computes its own level. When src has
        // several channels, Otsu runs on its grey conversion in dst.
        Imgproc.threshold(src, dst, 127, 255, Imgproc.THRESH_OTSU);
    }


    /**
     * default block window size : {@code 35}
     *
     * @param src The source 8-bit grayscale image
     * @param dst The destination binary image
     */
    public static void adaptiveThreshold(Mat src, Mat dst) {
        adaptiveThreshold(src, dst, 35);
    }

    /**
     * Applies an adaptive threshold to an array.
     *
     * @param src         The source 8-bit grayscale image
     * @param dst         The destination binary image
     * @param blockWindow Size of a pixel neighborhood that is used to calculate a threshold value for the pixel: 3, 5, 7,
     *                    and so on.
     */
    public static void adaptiveThreshold(Mat src, Mat dst, int blockWindow) {
        if (src.channels() != 1) {
            gray(src, dst, 1);
            // A colour source is converted into dst first, then thresholded in place. blockWindow
            // must be odd and greater than 1. The constant 8 is subtracted from the neighbourhood
            // mean.
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockWindow, 8);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockWindow, 8);
        }
    }


    /**
     * 透视变换(任意四点向任意四点变换)
     *
     * @param src     input (multiple-channel, 8-bit or 32-bit floating point).
     * @param corners points (corners) of original plane
     * @param size    size of the output image.
     */
    public static Mat warpPerspective(Mat src, List<Point> corners, Size size) {

        Mat src_mat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst_mat = new Mat(4, 1, CvType.CV_32FC2);
        // The result is pre-sized to the requested size, and warpPerspective writes into it at
        // that size. The zero fill and type are replaced by the source type on output.
        Mat resultMat = Mat.zeros(size, CvType.CV_32FC2);
        double width = size.width;
        double height = size.height;
        src_mat.put(0, 0, corners.get(0).x, corners.get(0).y, corners.get(1).x, corners.get(1).y, corners.get(2).x, corners.get(2).y, corners.get(3).x, corners.get(3).y);
        // The destination corner order depends on orientation. When the top edge is longer than
        // the left edge, corners map rotated a quarter turn (top-left goes to top-right of the
        // output), so a landscape quad fills a portrait-sized output. Corners must be ordered
        // top-left, top-right, bottom-right, bottom-left.
        if (isHorizontal(corners)) {
            dst_mat.put(0, 0, width, 0d, width, height, 0d, height, 0d, 0d);
        } else {
            dst_mat.put(0, 0, 0d, 0d, width, 0d, width, height, 0d, height);
        }
        Mat M = Imgproc.getPerspectiveTransform(src_mat, dst_mat);
        Imgproc.warpPerspective(src, resultMat, M, resultMat.size());

        return resultMat;
    }


    /**
     * 剪切图片
     *
     * @param src    要剪切的图片
     * @param x      剪切起点x坐标
     * @param y      剪切起点y坐标
     * @param width  剪切的图片宽度
     * @param height 剪切的图片高度
     */
    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        if (x != 0 || y != 0 || width != src.getWidth()
                || height != src.getHeight()) {
            // Only the right and bottom overflow is rejected. Negative x or y is clamped to 0
            // afterwards without shrinking width or height. A request that equals the full image
            // returns src itself.
            if (x + width > src.getWidth()) {
                throw new IllegalArgumentException("x + width must be <= bitmap.width()");
            }
            if (y + height > src.getHeight()) {
                throw new IllegalArgumentException("y + height must be <= bitmap.height()");
            }
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            Bitmap result = Bitmap.createBitmap(src, x, y, width, height);
            if (result != src) {
                src = result;
            }
        }
        return src;
    }

    /**
     * 剪切图片
     *
     * @param src  要剪切的图片
     * @param rect 要剪切的区域
     */
    public static Bitmap cropBitmap(Bitmap src, Rect rect) {
        if (rect == null || src == null) {
            return src;
        }
        if (rect.x != 0 || rect.y != 0 || rect.width != src.getWidth()
                || rect.height != src.getHeight()) {
            if (rect.x + rect.width > src.getWidth()) {
                throw new IllegalArgumentException("x + width must be <= bitmap.width()");
            }
            if (rect.y + rect.height > src.getHeight()) {
                throw new IllegalArgumentException("y + height must be <= bitmap.height()");
            }
            int x = rect.x < 0 ? 0 : rect.x;
            int y = rect.y < 0 ? 0 : rect.y;
            Bitmap result = Bitmap.createBitmap(src, x, y, rect.width, rect.height);
            if (result != src) {
                src = result;
            }
        }
        return src;
    }


    /**
     * 剪切图片
     *
     * @param src    要剪切的图片
     * @param x      剪切起点x坐标
     * @param y      剪切起点y坐标
     * @param width  剪切的图片宽度
     * @param height 剪切的图片高度
     */
    public static Mat cropBitmap(Mat src, int x, int y, int width, int height) {
        if (x != 0 || y != 0 || width != src.width()
                || height != src.height()) {
            if (x + width > src.width()) {
                throw new IllegalArgumentException("x + width must be <= src.width()");
            }
            if (y + height > src.height()) {
                throw new IllegalArgumentException("y + height must be <= src.height()");
            }
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            Rect roi = new Rect(x, y, width, height);
            // The result is a view sharing src's pixel data, not a copy, so writes to it reach
            // src.
            Mat result = new Mat(src, roi);
            if (result != src) {
                src = result;
            }
        }
        return src;
    }


    /**
     * 旋转图片
     * @param src 要旋转的图片
     * @param degree 旋转的角度
     * @param isRecycle 是否回收原图片
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree, boolean isRecycle) {
        if (degree % 360 != 0) {
            int w = src.getWidth();
            int h = src.getHeight();

            Bitmap dst;
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            // The original is recycled only when a new bitmap was produced. A multiple of 360
            // returns src unchanged and never recycles it.
            if (isRecycle && dst != src) {
                src.recycle();
            }

            src = dst;
        }
        return src;
    }

    /**
     * 计算四个点的中心点
     * @param points 点列表
     * @return 中心点
     */
    public static Point computePointsCenter(List<Point> points) {
        Point center = new Point(0, 0);
        if (points != null && points.size() > 0) {
            for (Point point : points) {
                center.x += point.x;
                center.y += point.y;
            }
            center.x = center.x / points.size();
            center.y = center.y / points.size();
            // The averages are rounded up to whole pixels, and an empty or null list yields (0,
            // 0).
            center.x = Math.ceil(center.x);
            center.y = Math.ceil(center.y);
        }
        return center;
    }


    /**
     * 图片矫正
     * @param bitmap 需要矫正的图片
     * @param size 矫正后的目标尺寸
     * @return 矫正后的图片
     */
    public static Bitmap correctionByLines(Bitmap bitmap, Size size) {
        Mat mat_src = new Mat();
        Mat mat_des = new Mat();
        List<Line> horizontals = new ArrayList<>();
        List<Line> verticals = new ArrayList<>();
        List<Point> corners = new ArrayList<>();
        Mat lines = new Mat();
        Scalar RED = new Scalar(255, 0, 0);
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(mat_src, mat_src, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 8);
        Imgproc.Canny(mat_src, mat_des, 15, 45, 3, false); // 检测边缘

        // The angular step is one degree in radians. The minimum line length is a fifth of the
        // image width, and segments with gaps up to 15 px are joined.
        Imgproc.HoughLinesP(mat_des, lines, 1, 0.017453292222222222,
                10, mat_src.width() / 5, 15);    //检测直线

        Imgproc.cvtColor(mat_des, mat_des, Imgproc.COLOR_GRAY2BGRA, 4);

        System.out.println("HoughLinesP " + lines.rows() + "," + lines.cols());
        // HoughLinesP output is read as one column with one row per segment, each row holding
        // x1, y1, x2, y2.
        for (int i = 0; i < lines.rows(); i++) {
            double[] vec = lines.get(i, 0);
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];

            double delta_x = x1 - x2;
            double delta_y = y1 - y2;

            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);
            Line line = new Line(start, end);
            // A segment spanning more in x than in y is horizontal, so exact diagonals go to
            // verticals.
            if (Math.abs(delta_x) > Math.abs(delta_y)) {
                horizontals.add(line);
            } else {
                verticals.add(line);
            }
            Imgproc.line(mat_des, start, end, RED, 2);
        }
        sortLines(horizontals, HORIZONTAL);
        sortLines(verticals, VERTICAL);

        // The outermost lines of each group form the document border: the first and last after
        // sorting are the topmost and bottommost horizontals and the leftmost and rightmost
        // verticals. Both lists must be non-empty, or get(0) throws.
        Scalar RED1 = new Scalar(255, 255, 0);
        Imgproc.line(mat_des, horizontals.get(0).start, horizontals.get(0).end, RED1, 2);
        Imgproc.line(mat_des, horizontals.get(horizontals.size() - 1).start,
                horizontals.get(horizontals.size() - 1).end, RED1, 2);
        Imgproc.line(mat_des, verticals.get(0).start, verticals.get(0).end, RED1, 2);
        Imgproc.line(mat_des, verticals.get(verticals.size() - 1).start,
                verticals.get(verticals.size() - 1).end, RED1, 2);


        // Corners are built in the order top-left, top-right, bottom-right, bottom-left, the
        // clockwise order warpPerspective expects. A null intersection from parallel lines passes
        // straight through.
        corners.add(computeIntersect(horizontals.get(0), verticals.get(0)));
        corners.add(computeIntersect(horizontals.get(0), verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(horizontals.get(horizontals.size() - 1), verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(verticals.get(0), horizontals.get(horizontals.size() - 1)));

        for (int i = 0; i < corners.size(); i++) {
            Imgproc.circle(mat_des, corners.get(i), 10, RED1);
        }

        //修正透视
        mat_src = warpPerspective(mat_src, corners, size);
        Bitmap result = Bitmap.createBitmap(mat_src.width(), mat_src.height(), bitmap.getConfig());
        Utils.matToBitmap(mat_src, result);
        return result;
    }

    /**
     * 根据类型将线排序
     *
     * @param lines 线段列表
     * @param type  线段类型：HORIZONTAL->水平线, VERTICAL->竖直线
     */
    public static void sortLines(List<Line> lines, final int type) {
        // Horizontals are ordered by midpoint y (top first) and verticals by midpoint x (left
        // first). Any other type leaves the order unchanged.
        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line line1, Line line2) {
                int i = 0;
                double delta1;
                double delta2;
                if (type == HORIZONTAL) {
                    delta1 = line1.center.y;
                    delta2 = line2.center.y;
                } else if (type == VERTICAL) {
                    delta1 = line1.center.x;
                    delta2 = line2.center.x;
                } else {
                    return i;
                }
                if (delta1 > delta2) {
                    i = 1;
                } else if (delta1 < delta2) {
                    i = -1;
                }
                return i;
            }
        });
    }

    /**
     * 线段类Line,记录起点、终点和中点
     */
    public static class Line {
        Point start;
        Point end;
        Point center;

        public Line(Point start, Point end) {
            this.start = start;
            this.end = end;
            // The midpoint is fixed at construction. Changing start or end later does not update
            // it.
            this.center = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        }
    }


    /**
     * 滤出指定面积范围内的轮廓(转换为MatOfPoint2f)
     *
     * @param contours 轮廓列表
     * @param minArea  小轮廓最小值
     * @param maxArea  小轮廓最大值
     * @return 返回过滤后的轮廓列表
     */
    public static List<MatOfPoint2f> wipeSmallContours(List<MatOfPoint> contours, int minArea, int maxArea) {
        List<MatOfPoint2f> matOfPoint2fs = new ArrayList<>();

        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint matOfPoint = contours.get(i);
            // The absolute area is taken so both contour orientations pass. filterlContours keeps
            // the signed value, so it also filters by orientation.
            double area = Math.abs(Imgproc.contourArea(matOfPoint));
            if (area <= maxArea && area >= minArea) {
                MatOfPoint2f matOfPoint2f = pointtopoint2f(matOfPoint);
                matOfPoint2fs.add(matOfPoint2f);
            }
        }
        return matOfPoint2fs;
    }


    /**
     * 滤出较小轮廓
     *
     * @param contours 轮廓列表
     * @param minArea  小轮廓最小值
     * @param maxArea  小轮廓最大值
     * @return 返回过滤后的轮廓列表
     */
    public static List<MatOfPoint> filterlContours(List<MatOfPoint> contours, int minArea, int maxArea) {
        List<MatOfPoint> matOfPoints = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint matOfPoint = contours.get(i);
            double area = (Imgproc.contourArea(matOfPoint)); //不取绝对值
            if (area <= maxArea && area >= minArea) {
                matOfPoints.add(matOfPoint);
            }
        }
        return matOfPoints;
    }


    /**
     * 通过某一个坐标点 遍历所有轮廓，找到最小的轮廓范围
     *
     * @param p        指定的坐标点
     * @param contours 轮廓列表
     * @return 返回包含此坐标点的轮廓
     */
    public static List<MatOfPoint> findAllInsideContour(Point p, List<MatOfPoint2f> contours) {

        List<MatOfPoint2f> templist = new ArrayList<>();
        List<MatOfPoint> returnlist = new ArrayList<>();
        Log.i("test_tag", "x=" + p.x);
        Log.i("test_tag", "y=" + p.y);
        for (MatOfPoint2f matOfPoint2f : contours) {
            double d = Imgproc.pointPolygonTest(matOfPoint2f, p, true);
            // Only contours strictly containing p are kept; points on the boundary (d == 0) are
            // excluded. If none contain p, the returned list is empty.
            if (d > 0) {
                Log.i("test_tag", "d>>>=" + d);
                templist.add(matOfPoint2f);
            }
        }
        if (templist.isEmpty()) {
            return returnlist;
        }

        //找到面积最小值
        double temp_area = Math.abs(Imgproc.contourArea(templist.get(0)));
        int index = 0;
        for (int i = 0; i < templist.size(); i++) {
            double area = Math.abs(Imgproc.contourArea(templist.get(i)));
            if (temp_area > area) {
                temp_area = area;
                index = i;
            }
        }

        returnlist.add(new MatOfPoint(templist.get(index).toArray()));
        return returnlist;

    }


    /**
     * MatOfPoint转换为MatOfPoint2f
     *
     * @param matofpoint MatOfPoint对象
     * @return MatOfPoint2f对象
     */
    public static MatOfPoint2f pointtopoint2f(MatOfPoint matofpoint) {
        Point[] temp_point = matofpoint.toArray();
        MatOfPoint2f temp_matofpoint2f_contours = new MatOfPoint2f(temp_point);

        return temp_matofpoint2f_contours;
    }


    /**
     * 计算两直线交点
     *
     * @param line1 直线1
     * @param line2 直线2
     * @return 交点
     */
    public static Point computeIntersect(Line line1, Line line2) {

        double x1 = line1.start.x,
                x2 = line1.end.x,
                y1 = line1.start.y,
                y2 = line1.end.y;

        double x3 = line2.start.x,
                x4 = line2.end.x,
                y3 = line2.start.y,
                y4 = line2.end.y;

        // d is the cross product of the two direction vectors. It is 0 for parallel or coincident
        // lines, and the method then returns null.
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);

        System.out.println("d = " + d);

        Point pt = null;

        if (d != 0) {

            pt = new Point();
            // Line-line intersection by determinants, treating both segments as infinite lines, so
            // the point may lie outside either segment.
            pt.x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d;

            pt.y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d;
            System.out.println("pt.x = " + pt.x);
            System.out.println("pt.y = " + pt.y);
        }


        return pt;
    }

    /**
     * 绘制线段
     *
     * @param des   线段感兴趣区域
     * @param lines 线段列表
     */
    public static void drawLine(Mat des, Mat lines) {
        Scalar RED = new Scalar(255, 0, 0);
        for (int i = 0; i < lines.rows(); i++) {
            double[] vec = lines.get(i, 0);
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];

            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);

            Imgproc.line(des, start, end, RED, 3);
        }
    }

    /**
     * blur filter
     *
     * @param bitmap 需要处理的图片
     * @param size   the size of filter
     * @return bitmap
     */
    public static Bitmap blur(Bitmap bitmap, int size) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Mat mat_src = new Mat();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.blur(mat_src, mat_src, new Size(size, size));
        Utils.matToBitmap(mat_src, result);
        return result;
    }

    /**
     * blur filter
     *
     * @param src  mat
     * @param size the size of filter
     */
    public static void blur(Mat src, int size) {
        if (src.channels() != 1) {
            gray(src, src, 1);
        }
        Imgproc.blur(src, src, new Size(size, size));
    }

    /**
     * 指定颜色位置(默认3个像素的范围)
     *
     * @param pixels     图片像素数组
     * @param color     指定的颜色
     * @param startRect  起点位置
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     */
    public static List<Point> scanColorZone(int[][] pixels, int color, Rect startRect,
                                            int maxWidth, int maxHeight) {
        return scanColorZone(pixels, color, color, startRect,
                maxWidth, maxHeight, 3);
    }

    /**
     * 指定颜色位置
     *
     * @param pixels     图片像素数组
     * @param color     指定的颜色
     * @param startRect  起点位置
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @param increase   每次向周边扩展的像素
     */
    public static List<Point> scanColorZone(int[][] pixels, int color, Rect startRect,
                                            int maxWidth, int maxHeight, int increase) {
        return scanColorZone(pixels, color, color, startRect,
                maxWidth, maxHeight, increase);
    }

    /**
     * 指定颜色位置(默认3个像素的范围)
     *
     * @param pixels     图片像素数组
     * @param minColor   最小指定的颜色
     * @param maxColor   最大指定的颜色
     * @param startRect  起点位置
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     */
    public static List<Point> scanColorZone(int[][] pixels, int minColor, int maxColor,
                                            Rect startRect, int maxWidth, int maxHeight) {
        return scanColorZone(pixels, minColor, maxColor, startRect,
                maxWidth, maxHeight, 3);
    }

    /**
     * 指定颜色位置
     *
     * @param pixels     图片像素数组
     * @param minColor   最小指定的颜色
     * @param maxColor   最大指定的颜色
     * @param startRect  起点位置
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @param increase   每次向周边扩展的像素
     */
    public static List<Point> scanColorZone(int[][] pixels, int minColor, int maxColor,
                                            Rect startRect, int maxWidth, int maxHeight, int increase) {

        List<Point> points = new ArrayList<>();
        boolean haveLeft = false;
        boolean haveTop = false;
        boolean haveRight = false;
        boolean haveBottom = false;
        int width = pixels[0].length;
        int height = pixels.length;
        Rect rect = startRect;
        Rect scan = new Rect();
        // Type 0 copies startRect unchanged for the first scan. startRect itself is grown in place
        // by later calls, so the caller's Rect is changed.
        getIncreaseRect(rect, scan, 0, increase, width, height);
        int startX = scan.x;
        int startY = scan.y;
        int endX = scan.x + scan.width;
        int endY = scan.y + scan.height;
        for (int i = startX; i < endX; i++) {
            for (int j = startY; j < endY; j++) {
                // Matches values in the inclusive range minColor to maxColor. A match on an edge
                // row or column of the current strip means the region may continue past that side,
                // so that side gets scanned next.
                if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                    if (!haveLeft && i == startX) {
                        haveLeft = true;
                    }
                    if (!haveTop && j == startY) {
                        haveTop = true;
                    }
                    if (!haveRight && i == endX - 1) {
                        haveRight = true;
                    }
                    if (!haveBottom && j == endY - 1) {
                        haveBottom = true;
                    }
                    points.add(new Point(i, j));
                }
            }
        }
        // Keeps growing strip by strip while any side still touches matching pixels. Top and
        // bottom stop once rect.height reaches maxHeight, left and right once rect.width reaches
        // maxWidth. Points on shared edges can be added more than once.
        while (haveBottom || haveLeft || haveRight || haveTop) {
            if (haveTop) {
                haveTop = false;
                // A top strip can only re-trigger top, left or right. It never sets bottom, since
                // the new strip lies above the old rect.
                getIncreaseRect(rect, scan, 1, increase, width, height);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;
                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }
                // The height check runs after growth, so the rect can exceed maxHeight by up to
                // one increase.
                if (rect.height >= maxHeight) {
                    haveTop = false;
                    haveBottom = false;
                }
            }
            if (haveBottom) {
                haveBottom = false;
                getIncreaseRect(rect, scan, 2, increase, width, height);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;
                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    haveBottom = false;
                    haveTop = false;
                }
            }
            if (haveLeft) {
                haveLeft = false;
                getIncreaseRect(rect, scan, 3, increase, width, height);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;
                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }
                if (rect.width >= maxWidth) {
                    haveLeft = false;
                    haveRight = false;
                }

            }
            if (haveRight) {
                haveRight = false;
                getIncreaseRect(rect, scan, 4, increase, width, height);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;
                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }
                if (rect.width >= maxWidth) {
                    haveRight = false;
                    haveLeft = false;
                }
            }
        }
        return points;
    }

    /**
     * incrementally increase the detection range
     *
     * @param rect     The initial rect
     * @param scan     Rectangles to detect
     * @param type     where to add rectangle :0-none,1-top,2-bottom,3-left,4-right
     * @param increase the increased value
     * @param maxWidth  the width that the scan rectangle is clamped to
     * @param maxHeight the height that the scan rectangle is clamped to
     */
    public static void getIncreaseRect(Rect rect, Rect scan, int type, int increase, int maxWidth, int maxHeight) {
        if (type == 0) {
            scan.x = rect.x;
            scan.y = rect.y;
            scan.width = rect.width;
            scan.height = rect.height;
        } else if (type == 1) {
            scan.x = rect.x;
            scan.y = rect.y - increase;
            scan.height = increase;
            scan.width = rect.width;
            rect.y -= increase;
            rect.height += increase;
        } else if (type == 2) {
            scan.x = rect.x;
            scan.y = rect.y + rect.height;
            scan.height = increase;
            scan.width = rect.width;
            rect.height += increase;
        } else if (type == 3) {
            scan.x = rect.x - increase;
            scan.y = rect.y;
            scan.height = rect.height;
            scan.width = increase;
            rect.x -= increase;
            rect.width += increase;
        } else if (type == 4) {
            scan.x = rect.x + rect.width;
            scan.y = rect.y;
            scan.height = rect.height;
            scan.width = increase;
            rect.width += increase;
        }
        // The origin is clamped into the image before the size is trimmed. The tracked rect is not
        // clamped, so it can grow outside the image.
        scan.x = Math.min(scan.x, maxWidth - 1);
        scan.x = Math.max(scan.x, 0);
        scan.y = Math.min(scan.y, maxHeight - 1);
        scan.y = Math.max(scan.y, 0);
        // After clamping, a strip past the image edge is shortened to end at the border, so the
        // last row or column is still scanned.
        if (scan.x + scan.width > maxWidth) {
            scan.width = maxWidth - scan.x;
        }
        if (scan.y + scan.height > maxHeight) {
            scan.height = maxHeight - scan.y;
        }
    }

    /**
     * Background detection and inversion
     *
     * @param bitmap      原图片
     * @param detectWidth 检测背景的宽度,(检测左下和右下部分的宽度像素)
     * @return targetBitmap
     */
    public static Bitmap overturnCorrection(Bitmap bitmap, int detectWidth) {
        if (bitmap != null) {

            Bitmap detectingBL = cropBitmap(bitmap, 0, bitmap.getHeight() - detectWidth,
                    detectWidth, detectWidth);
            Bitmap detectingBR = cropBitmap(bitmap, (bitmap.getWidth() - detectWidth),
                    bitmap.getHeight() - detectWidth, detectWidth, detectWidth);
            // Flips the image 180 degrees when both bottom corner patches are less than 35% black.
            // Example: detectWidth 100 gives a limit of 3500 pixels. detectWidth must fit within
            // the bitmap, or cropBitmap throws.
            double count = detectWidth * detectWidth * 0.35;
            if (blackCount(detectingBL) < count &&
                    blackCount(detectingBR) < count) {
                bitmap = rotateBitmap(bitmap, 180, true);
            }
        }
        return bitmap;
    }

    public static int blackCount(Bitmap bitmap) {
        int[][] gray;
        List<Point> points;
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        gray = getFinalMat(bitmap, rect);
        // An increase of 0 with a full-image rect scans once, and any further strips are empty.
        // The result counts pixels whose processed value is exactly 0.
        points = scanColorZone(gray, 0, rect,
                bitmap.getWidth(), bitmap.getHeight(), 0);
        return points.size();
    }

    public static int[][] getFinalMat(Bitmap bmp, Rect rect) {
        int[][] gray;
        Bitmap resultBitmap;
        Mat mat_src = new Mat();
        if (rect.x == 0 && rect.y == 0 && rect.width == bmp.getWidth()
                && rect.height == bmp.getHeight()) {
            resultBitmap = bmp;
        } else {
            resultBitmap = Bitmap.createBitmap(bmp, rect.x, rect.y,
                    rect.width, rect.height);
        }
        Utils.bitmapToMat(resultBitmap, mat_src);
        // BGR2GRAY on the four-channel mat from bitmapToMat; the channel order does not matter for
        // grey. The pipeline is blur with a 4x4 box, then mean adaptive threshold with block 35.
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);
        blur(mat_src, 4);
        adaptiveThreshold(mat_src, mat_src);
        // The binary result is written back into resultBitmap, so when rect covers the whole
        // bitmap the caller's bitmap is overwritten.
        Utils.matToBitmap(mat_src, resultBitmap);
        gray = getBmpMat(resultBitmap);
        return gray;
    }

    /**
     * General transformation
     *
     * @param bitmap 原图像
     * @param size   目标尺寸
     * @return 矫正后的图片
     */
    public static Bitmap correctionBySquare(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        long start = System.currentTimeMillis();
        Mat mat_src = new Mat();
        // The clone of an empty mat is empty. adaptiveThreshold allocates mat_des at the source
        // size.
        Mat mat_des = mat_src.clone();
        Bitmap result;

        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        System.out.println("cvtColor:" + (System.currentTimeMillis() - start));
        Imgproc.adaptiveThreshold(mat_src, mat_des,
                255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 33, 20);
        System.out.println("19");
        System.out.println("预处理:" + (System.currentTimeMillis() - start));

        List<Point> corners = findFourCorners(mat_des);
        System.out.println("findFourCorners:" + (System.currentTimeMillis() - start));


        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);
            mat_src = warpPerspective(mat_src, newCorners, size);
            System.out.println("warpPerspective:" + (System.currentTimeMillis() - start));

            result = Bitmap.createBitmap(mat_src.width(), mat_src.height(), bitmap.getConfig());
            Utils.matToBitmap(mat_src, result);
            System.out.println("end:" + (System.currentTimeMillis() - start));
        } else {
            // null signals that no single quadrilateral was found.
            result = null;
        }
        return result;

    }

    /**
     * General transformation
     *
     * @param bitmap 原图像
     * @param size   目标尺寸
     * @return 矫正后的图片
     */
    public static Bitmap correctionBySquare2(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        Mat mat_src = new Mat();
        Mat mat_des = mat_src.clone();
        Bitmap result;

        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(mat_src, mat_des,
                255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 35, 8);


        List<Point> corners = findFourCorners(mat_des);


        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);
            // The output size comes from the longest opposite edges of the detected quad rather
            // than a caller value. This relies on the top-left, top-right, bottom-right,
            // bottom-left order. warpPerspective turns a landscape quad a quarter turn, so its
            // width and height swap.
            Size size1 = getSize(newCorners);
            if (isHorizontal(newCorners)) {
                size1 = new Size(size1.height, size1.width);
            }
            System.out.println("计算宽高 = " + size1);
            mat_src = warpPerspective(mat_src, newCorners, size1);
            result = Bitmap.createBitmap(mat_src.width(), mat_src.height(), bitmap.getConfig());
            Utils.matToBitmap(mat_src, result);
        } else {
            result = null;
        }
        return result;

    }


    /**
     * Find the 4 vertices of the largest rectangle
     *
     * @param mat_src opencv Mat object
     * @return 4 vertice coordinates
     */
    public static List<Point> findFourCorners(Mat mat_src) {
        long start = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        //寻找轮廓
        Imgproc.findContours(mat_src, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        System.out.println("findContours:" + (System.currentTimeMillis() - start));
        //过滤较小轮廓(转为MatOfPoint2f)
        int area = mat_src.rows() * mat_src.cols();
        // Keeps only contours covering 20% to 95% of the image. Example: a 1000x800 mat gives an
        // area of 800000 and a range of 160000 to 760000. The upper bound drops the frame-sized
        // contour along the image edge.
        List<MatOfPoint2f> curves = wipeSmallContours(contours,
                (int) (area * 0.2), (int) (area * 0.95));
        System.out.println("contours " + contours.size());
        System.out.println("curves " + curves.size());

        System.out.println("wipeSmallContours:" + (System.currentTimeMillis() - start));
        //多边形检测
        for (MatOfPoint2f matOfPoint2f :
                curves) {
            // The tolerance is 20% of the image width, so only coarse quadrilaterals survive. Each
            // curve is overwritten in place with its approximation.
            Imgproc.approxPolyDP(matOfPoint2f, matOfPoint2f,
                    mat_src.cols() * 0.2, true);
        }
        contours.clear();
        //过滤非4角形区域
        for (MatOfPoint2f matOfPoint2f :
                curves) {
            Point[] array = matOfPoint2f.toArray();
            if (array.length == 4) {
                contours.add(new MatOfPoint(array));
            }
        }
        //按面积从大到小排序
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint lhs, MatOfPoint rhs) {
                int area1 = (int) Imgproc.contourArea(lhs);
                int area2 = (int) Imgproc.contourArea(rhs);
                // Sorts by descending area. Areas are truncated to int before subtracting, so
                // contours differing by less than one unit compare equal.
                return area2 - area1;
            }
        });
        //依次选取轮廓,与下一个轮廓面积相差不超过5%时停止
        MatOfPoint matOfPoint = new MatOfPoint();
        MatOfPoint matOfPoint1;
        for (int i = 0; i < contours.size(); i++) {
            matOfPoint = contours.get(i);
            if (i != contours.size() - 1) {
                matOfPoint1 = contours.get(i + 1);
                int area0 = (int) Imgproc.contourArea(matOfPoint);
                int area1 = (int) Imgproc.contourArea(matOfPoint1);
                // Stops at the first contour whose area is within 5% of the next one's, so nested
                // outlines of one border (inner and outer edge) resolve to the outer one. Example:
                // areas 1000 and 960 differ by 40, which is at most 50, so the loop stops on 1000.
                // If no pair qualifies, the largest four-point contour is kept.
                if (area0 - area1 <= area0 * 0.05) {
                    break;
                }

            } else {
                matOfPoint = contours.get(0);
            }
        }
        System.out.println("contourArea:" + (System.currentTimeMillis() - start));
        contours.clear();
        contours.add(matOfPoint);
        List<Point> corners = matOfPoint.toList();
        for (Point point : corners) {
            System.out.println(point);
        }
        return corners;
    }


    /**
     * Returns a bitmap of the specified path, predefined width, reduce<br />
     * memory overflow risk
     * <br />
     *
     * @param maxWidth  预定义宽度
     * @param filePath 文件路径
     * @return bitmap
     */
    public static Bitmap decodeFile(String filePath, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only dimensions into options without allocating pixels. The flag
        // must be cleared before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        // The sample size is the smaller of the two ratios to maxWidth, and the height is also
        // divided by maxWidth. Example: 4000x3000 with maxWidth 1000 gives min(4, 3) = 3.
        // BitmapFactory treats 0 or 1 as no scaling and uses powers of two for other values.
        int sampleW = options.outWidth / maxWidth;
        int sampleH = options.outHeight / maxWidth;
        // If the file is smaller than maxWidth in either dimension, the sample size is 0 and the
        // image decodes at full size.
        options.inSampleSize = Math.min(sampleW, sampleH);
        return BitmapFactory.decodeFile(filePath, options);
    }


    /**
     * 排序四角形点列表顺序为左上,右上,右下,左下
     * List<Point> corners 四个点的列表
     */
    public static List<Point> sortFourCorners(List<Point> corners) {
        if (corners != null && corners.size() == 4) {
            List<Point> newCorners = new ArrayList<>();
            Point p1, p2, p3, p4;
            List<Point> tops =
                    new ArrayList<>();
            List<Point> bots =
                    new ArrayList<>();
            for (int i = 0; i < corners.size(); i++) {
                Point point = corners.get(i);
                // The two points with the smallest y are the top ones, even when a tilted quad puts
                // three corners on one side of the centre; of equal y, the earlier one counts first.
                int higher = 0;
                for (int j = 0; j < corners.size(); j++) {
                    if (corners.get(j).y < point.y || (corners.get(j).y == point.y && j < i)) {
                        higher++;
                    }
                }
                if (higher < 2) {//上方2点
                    tops.add(point);
                } else {
                    bots.add(point);
                }
            }
            // tops and bots hold exactly two points each.
            p1 = tops.get(0).x > tops.get(1).x ? tops.get(1) : tops.get(0);
            p2 = tops.get(0).x > tops.get(1).x ? tops.get(0) : tops.get(1);
            p3 = bots.get(0).x > bots.get(1).x ? bots.get(1) : bots.get(0);
            p4 = bots.get(0).x > bots.get(1).x ? bots.get(0) : bots.get(1);
            newCorners.add(p1);//top-left
            newCorners.add(p2);//top-right
            newCorners.add(p4);//bottom-right
            newCorners.add(p3);//bottom-left
            corners = newCorners;
        }

        return corners;
    }

    /**
     * discriminate horizontal and vertical
     *
     * @param corners 顺序的四个顶点
     * @return 是否为“横”向
     */
    public static boolean isHorizontal(List<Point> corners) {
        // Expects corners in sortFourCorners order. Index 1 is top-right and index 3 is
        // bottom-left, so these measure the top edge and the left edge.
        double horizontal = pointDistance(corners.get(0), corners.get(1));
        double vertical = pointDistance(corners.get(0), corners.get(3));
        return horizontal > vertical;
    }

    public static double pointDistance(Point p1, Point p2) {
        return p1 == null || p2 == null ? 0 :
                Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 保存Bitmap为文件(png格式)
     *
     * @param bitmap   图片
     * @param filePath 保存的文件路径
     * @return 是否成功
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
        boolean result = false;
        if (bitmap != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            result = saveBitmap(bitmap, file);
        }
        return result;
    }

    /**
     * 保存Bitmap为文件(png格式)
     *
     * @param bitmap   图片
     * @param tempFile 保存的文件
     * @return 是否成功
     */
    public static boolean saveBitmap(Bitmap bitmap, File tempFile) {
        boolean result = false;
        if (bitmap != null && tempFile != null) {
            try {
                FileOutputStream out = new FileOutputStream(tempFile);
                // The PNG output is lossless, and the quality value 100 is ignored for it. The
                // stream is not closed if compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 剪切并缩放Bitmap
     *
     * @param b     图片
     * @param rect  剪切的区域
     * @param scale 缩放比例
     * @return 缩放后的图片
     */
    public static Bitmap scaleBitmap(Bitmap b, Rect rect, float scale) {

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); //长和宽放大缩小的比例
        // The crop is taken first, then the scale applies to the cropped region. rect must lie
        // inside b.
        Bitmap resizeBmp = Bitmap.createBitmap(b, rect.x, rect.y, rect.width, rect.height, matrix, true);
        return resizeBmp;
    }


    /**
     * 横向扫描一行的像素
     *
     * @param x startPoint of x
     */
    public static Point scanLineH(int[][] pixels, int x, int y) {
        int width = pixels[0].length;
        int height = pixels.length;
        int scanCount = 0;
        int startX = x;
        int startY = y;
        // Walks down from (x, y), stepping sideways onto a neighbouring 0 pixel whenever the
        // current one is non-zero. It stops after two consecutive non-zero pixels with no 0
        // neighbour. Column 0 is never stepped into because the check is startX - 1 > 0.
        for (int i = startY; i < height; i++) {
            startY = i;
            if (pixels[i][startX] != 0) {
                if (startX - 1 > 0 && pixels[i][startX - 1] == 0) {
                    startX--;
                    scanCount = 0;
                } else if (startX + 1 < width && pixels[i][startX + 1] == 0) {
                    startX++;
                    scanCount = 0;
                } else {
                    if (++scanCount > 1) {
                        break;
                    }
                }
            } else {
                scanCount = 0;
            }
        }
        return new Point(startX, startY);
    }

    /**
     * 利用左上，右上，右下，左下四个顶点算出宽高
     *
     * @param points 点列表
     * @return size 宽高值
     */
    public static Size getSize(List<Point> points) {
        Point tl = points.get(0);
        Point tr = points.get(1);
        Point br = points.get(2);
        Point bl = points.get(3);

        // compute the width of the new image, which will be the
        // maximum distance between bottom-right and bottom-left
        // x-coordiates or the top-right and top-left x-coordinates
        double widthA = pointDistance(tr, tl);
        double widthB = pointDistance(br, bl);
        double maxWidth = Math.max(widthA, widthB);

        // compute the height of the new image, which will be the
        // maximum distance between the top-right and bottom-right
        // y-coordinates or the top-left and bottom-left y-coordinates
        double heightA = pointDistance(tr, br);
        double heightB = pointDistance(tl, bl);
        double maxHeight = Math.max(heightA, heightB);
        return new Size(maxWidth, maxHeight);
    }

}

/*
 * Static OpenCV helpers for card images: converting between Mats and int grids, thresholding,
 * region growing over grids, filtering contours and correcting perspective. A typical path
 * binarizes a Mat, copies it into an int grid with toGrid, toGridXY or toGridYX, then passes the
 * grid to a region-growing method. Those methods call expandRect to add strips to a Rect they
 * modify, and return the matching cells as Points for counting or filling. detectAndCorrect and
 * the contour finders take an image through edges, Hough lines or contours to a corner list for
 * warpToCorners. Many methods overwrite the Mat passed in, and the class keeps no mutable static
 * state.
 */
package com.hw.hanvonpentech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Has no instance members; everything is static, and the two int constants select the sort key for
 * sortLines.
 */
public class CardImageProcessor {

    /**
     * Passed to sortLines to order segments by ascending midpoint y.
     */
    public static final int SORT_BY_Y = 1;
    /**
     * Passed to sortLines to order segments by ascending midpoint x.
     */
    public static final int SORT_BY_X = 2;


    //将二维数组int[][] 转成 Mat
    public static Mat intArrayToMat(final int[][] array) {

        // The first index is taken as x, so width is array.length and height is array[0].length;
        // an empty outer array throws here.
        int width = array.length;
        int height = array[0].length;
        // Fills a row-major buffer. With width 4, array[1][2] lands at index 2*4+1 = 9, so the Mat
        // has height rows and width columns.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = array[x][y];
            }
        }

        // The Mat is CV_32SC1 so the int[] put below matches its element type.
        Mat ret = Mat.zeros(new Size(width, height), CvType.CV_32SC1);
        ret.put(0, 0, pixels);
        // convertTo saturates into 0..255, so a cell of 300 becomes 255 and a negative cell
        // becomes 0.
        ret.convertTo(ret, CvType.CV_8UC1);
        return ret;
    }


    // contour is List<MatOfPoint>
    public static List<MatOfPoint2f>toFloatContours(List<MatOfPoint> contour){
        // Null gives null. Each contour is copied into a new float-point MatOfPoint2f, in the same
        // order.
        if (contour==null) return null;
        List<MatOfPoint2f> curves = new ArrayList<MatOfPoint2f>();
        for (int i = 0; i < contour.size(); i++) {
            MatOfPoint2f mat= new MatOfPoint2f(contour.get(i).toArray());
            curves.add(mat);
        }
        return curves;
    }

    /**
     * Reverses toFloatContours: null gives null, and every float curve becomes an integer
     * MatOfPoint in the same order.
     */
    public static List<MatOfPoint> toIntContours(List<MatOfPoint2f> curves) {
        if (curves==null) return null;
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        for (int k = 0; k < curves.size(); k++) {
            MatOfPoint2f curve = curves.get(k);
            MatOfPoint mat = new MatOfPoint(curve.toArray());
            contours.add(mat);
        }
        return contours;
    }

    /**
     * Euclidean distance. A null point gives 0, so a missing corner counts as zero length.
     * Example: (0,0) to (3,4) gives 5.
     */
    public static double distance(Point p1, Point p2) {
        double d = 0;
        if (p1!=null && p2!=null) {
            d = Math.sqrt((Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2)));
        }
        return d;
    }

    /**
     * Makes a float copy of the points, the form that approxPolyDP and other float-point OpenCV
     * calls take.
     */
    public static MatOfPoint2f toMatOfPoint2f(MatOfPoint contour) {
        return new MatOfPoint2f(contour.toArray());
    }


    // 图片绕中心点旋转
    public static Mat rotate(Mat src, double angle) {
        // The clone only gives dst the size and type of src. The output keeps the original size,
        // so corners that rotate outside the frame are cut off.
        Mat dst = src.clone();
        System.out.println(src.width() / (double) 2);
        System.out.println(src.height() / (double) 2);

        // Rotates about the image centre with scale 1. Following OpenCV's convention, a positive
        // angle turns counter-clockwise in image coordinates.
        Mat mat = Imgproc.getRotationMatrix2D(new Point(src.width() / (double) 2, src.height() / (double) 2),
                angle, 1);
        Imgproc.warpAffine(src, dst, mat, dst.size(), Imgproc.INTER_CUBIC);
        return dst;
    }

    /**
     * 旋转直角
     */
    public static Mat rotateByRightAngle(Mat src, double angle){
        // The remainder is used only for the no-op test, so 0 or 360 returns src itself. The
        // branches below test the raw angle, so only exactly 90, 180 or 270 lead to a warp; any
        // other value returns src.
        double angle2 = angle % 360;
        if (angle2==0){
            return src;
        }
        double w = src.width();
        double h = src.height();

        Size dst_size = null;
        // A quarter turn swaps width and height. Example: 200x100 becomes 100x200.
        if (angle == 90 || angle == 270) {
            dst_size = new Size(src.height(), src.width());
        } else if (angle == 180) {
            dst_size = new Size(src.width(), src.height());
        }else {
            return src;
        }
        // getPerspectiveTransform takes four float point pairs, so each point list is a 4x1
        // CV_32FC2 Mat.
        Mat srcPoints = new Mat(4,1,CvType.CV_32FC2);
        Mat dstPoints = new Mat(4,1,CvType.CV_32FC2);
        Mat dst = Mat.zeros( dst_size, CvType.CV_32FC2 );

        // Source corners in the order top-left, top-right, bottom-right, bottom-left. Each
        // dstPoints table below lists the targets in that same order.
        double[] srcData = {
                0,0,
                w,0,
                w,h,
                0,h,
        };
        srcPoints.put( 0, 0, srcData );

        double dw = dst_size.width;
        double dh = dst_size.height;
        // For 90 the source top-left goes to the target top-right, which is a clockwise quarter
        // turn. Example: 200x100 into 100x200 sends (0,0) to (100,0) and (200,0) to (100,200).
        if (angle == 90) {
            double[] data = {
                    dw,0,
                    dw,dh,
                    0,dh,
                    0,0,
            };
            dstPoints.put(0,0, data);
        }else  if(angle == 180) {
            // For 180 each corner goes to the opposite corner of a target of the same size.
            double[] data = {
                    dw,dh,
                    0,dh,
                    0,0,
                    dw,0,
            };
            dstPoints.put( 0,0, data);
        }else if (angle == 270) {
            // For 270 the source top-left goes to the target bottom-left, which is a
            // counter-clockwise quarter turn.
            double[] data = {
                    0,dh,
                    0,0,
                    dw,0,
                    dw,dh,
            };
            dstPoints.put( 0, 0, data);
        }


        // An exact four-point mapping gives a transform that is just the chosen right-angle turn.
        // warpPerspective outputs an image of dst's size with the pixel type of src.
        Mat warpMat = Imgproc.getPerspectiveTransform(srcPoints,dstPoints);
        Imgproc.warpPerspective(src, dst, warpMat, dst.size());

        return dst;

    }

    public static boolean saveImage(String path, Mat src) {
        // imwrite chooses the encoder from the file extension in path and returns false when it
        // cannot write.
        return Imgcodecs.imwrite(path, src);
    }

    public static Mat scale(Mat src, double scale) {
        if (src != null) {
            // Resizes in place, with src as both input and output, so the returned Mat is the
            // caller's object. Example: scale 0.5 turns 400x300 into 200x150. A null src is
            // returned as null.
            Imgproc.resize(src, src, new Size(src.width()*scale,src.height()*scale),0,0,Imgproc.INTER_CUBIC);
        }
        return src;
    }

    public static Mat scaleTo(Mat src, Mat dst, double scale) {
        if (src != null) {
            // The resized image goes into dst, but the return value is the unchanged src, so
            // callers must read dst.
            Imgproc.resize(src, dst, new Size(src.width()*scale,src.height()*scale),0,0,Imgproc.INTER_CUBIC);
        }
        return src;
    }
    /**
     * 按行（外层为y）进行区域增长，依次向上、下、左、右扩展区域，收集值在范围内的点。
     * @param grid 需要进行区域增长的grid二维数组，按grid[x][y]访问
     * @param minValue 区域增长的需求的最低值，用于确认点位
     * @param maxValue 区域增长的需求的最高值，用于确认点位
     * @param growRect 进行区域增长的区域，增长时会被修改
     * @param maxGrowWidth 限制增长的最大宽度，当获取的区域大于一定宽度后，将不会进一步扩大宽度
     * @param maxGrowHeight 限制增长的最大高度
     * @param step 每次增长的步长
     * @return 返回满足条件的点列表
     */
    public static List<Point> growRegionRows(int[][]grid, int minValue, int maxValue, Rect growRect, int maxGrowWidth, int maxGrowHeight, int step) {
        List<Point> list = new ArrayList<Point>();
        // This method reads grid[x][y]: the first index is the column (cols = grid.length) and the
        // second is the row (rows = grid[0].length).
        int cols = grid.length;
        int rows = grid[0].length;

        // Direction 0 only copies growRect, so the first scan covers the whole seed without
        // enlarging it.
        Rect grown = new Rect();
        expandRect(growRect, grown, 0, step, cols, rows);
        int xgrown = grown.x;
        int ygrown = grown.y;
        int rightgrown = xgrown + grown.width;
        int bottombgrown = ygrown + grown.height;
        // A side's flag is set when a matching cell sits on that side's border of the scanned
        // rect, meaning the region touches that edge and may go on past it.
        int growUpOk = 0,growLeftOk = 0,growBottomOk = 0,growRightOk = 0;
        for (int y = ygrown; y < bottombgrown; y++) {  //行
            for (int x = xgrown; x < rightgrown; x++) {  //列
                // Bounds are inclusive: with min 0 and max 10, both 0 and 10 match.
                if (grid[x][y] >= minValue && grid[x][y] <= maxValue) {
                    if (growUpOk == 0 && y == ygrown) growUpOk = 1;
                    if (growLeftOk == 0 && x == xgrown) growLeftOk = 1;
                    if (growBottomOk == 0 && y == bottombgrown - 1) growBottomOk = 1;
                    if (growRightOk == 0 && x == rightgrown - 1) growRightOk = 1;
                    list.add(new Point(x,y));
                }
            }
        }

        // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
        if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
        if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;

        // Each pass tries up, down, left and right in that order. Each try calls expandRect, which
        // enlarges growRect by one strip and puts only the new strip into grown. Only that strip
        // is scanned, and it re-arms the flags for its outer edges.
        while (growUpOk!=0 || growLeftOk!=0 || growRightOk!=0 || growBottomOk!=0) {
            if (growUpOk!=0) {  //上部向上延伸
                expandRect(growRect, grown, 1, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growUpOk = 0;
                for (int y = ygrown; y < bottombgrown; y++) {  //行
                    for (int x = xgrown; x < rightgrown; x++) {  //列
                        if (grid[x][y] >= minValue && grid[x][y] <= maxValue) {
                            // An upward strip's bottom row touches the area already scanned, so
                            // only its top, left and right edges can re-arm growth. The y != 0
                            // test leaves the up flag clear once row 0 is reached, since
                            // expandRect can add nothing above it.
                            if (growUpOk == 0 && y == ygrown && y != 0) growUpOk = 1;
                            if (growLeftOk == 0 && x == xgrown && x!= 0) growLeftOk = 1;
                            if (growRightOk == 0 && x == rightgrown - 1) growRightOk = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            // A downward strip can re-arm left, right and bottom. Its top row borders the old
            // region.
            if (growBottomOk!=0) {  //底部向下增长
                expandRect(growRect, grown, 2, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growBottomOk = 0;
                for (int y = ygrown; y < bottombgrown; y++) {  //行
                    for (int x = xgrown; x < rightgrown; x++) {  //列
                        if (grid[x][y] >= minValue && grid[x][y] <= maxValue) {
                            if (growLeftOk == 0 && x == xgrown) growLeftOk = 1;
                            if (growRightOk == 0 && x == rightgrown - 1) growRightOk = 1;
                            if (growBottomOk == 0 && y == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            // A leftward strip can re-arm left, up and bottom. Its right column borders the old
            // region.
            if (growLeftOk!=0) {  //左部向左增长
                expandRect(growRect, grown, 3, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growLeftOk = 0;
                for (int y = ygrown; y < bottombgrown; y++) {  //行
                    for (int x = xgrown; x < rightgrown; x++) {  //列
                        if (grid[x][y] >= minValue && grid[x][y] <= maxValue) {
                            if (growLeftOk == 0 && x == xgrown) growLeftOk = 1;
                            if (growUpOk == 0 && y == ygrown) growUpOk = 1;
                            if (growBottomOk == 0 && y == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            // A rightward strip can re-arm up, right and bottom. The caps below compare the
            // accumulated growRect, not the strip, with the size limits.
            if (growRightOk!=0) {  //右部向右增长
                expandRect(growRect, grown, 4, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growRightOk = 0;
                for (int y = ygrown; y < bottombgrown; y++) {  //行
                    for (int x = xgrown; x < rightgrown; x++) {  //列
                        if (grid[x][y] >= minValue && grid[x][y] <= maxValue) {
                            if (growUpOk == 0 && y == ygrown) growUpOk = 1;
                            if (growRightOk == 0 && x == rightgrown - 1) growRightOk = 1;
                            if (growBottomOk == 0 && y == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

        }
        return list;
    }



    public static List<Point> growRegionRowsExact(int[][]grid, int color, Rect growRect, int maxGrowWidth, int maxGrowHeight, int step) {
        // Same growth, but with equal bounds, so only cells exactly equal to color match.
        return growRegionRows(grid, color, color, growRect, maxGrowWidth, maxGrowHeight, step);
    }


    public static List<Point> growRegionCols(int[][]grid, int minValue, int maxValue, Rect growRegion, int maxGrowWidth, int maxGrowHeight) {
        // Column-order growth with the default strip thickness of 3.
        return growRegionColsStep(grid, minValue, maxValue, growRegion, maxGrowWidth, maxGrowHeight, 3);
    }

    public static List<Point> growRegionColsStep(int[][]grid, int minValue, int maxValue, Rect growRegion, int maxGrowWidth, int maxGrowHeight, int step) {
        List<Point> list = new ArrayList<Point>();

        // Unlike growRegionRows, this method reads grid[y][x], so the first index is the row.
        // toGrid and toGridYX produce this [row][col] layout.
        int cols = grid[0].length;
        int rows = grid.length;

        //用于确定可以生长的方向
        int growLeftOK = 0;
        int growUpOK = 0;
        int growRightOK = 0;
        int growBottomOK = 0;


        //用于获取生长后的矩形
        int xgrown,ygrown,rightgrown,bottombgrown;

        Rect grown = new Rect();
        // As in growRegionRows, the first scan covers the seed unchanged. Because the outer loop
        // is x, the returned points run column by column, with y ascending inside each column.
        expandRect(growRegion, grown, 0, step, cols, rows);
        xgrown = grown.x;
        ygrown = grown.y;
        rightgrown = xgrown + grown.width;
        bottombgrown = ygrown + grown.height;

        //首先判断初始区域内是否有可用的点，有的话加入列表
        for (int x = xgrown; x < rightgrown; x++) {
            // Example: if the seed is the whole image and the caps equal its size, the checks
            // after this scan clear every flag. The result is then every cell in range, with no
            // growth; countDotsWith, hasFewGaps and findCardContour rely on this.
            for (int y = ygrown; y < bottombgrown; y++) {
                if (grid[y][x] >=minValue && grid[y][x] <=maxValue ) {
                    if (growLeftOK == 0 && x == xgrown) growLeftOK = 1;
                    if (growUpOK == 0 && y == ygrown) growUpOK = 1;
                    if (growRightOK == 0 && x == rightgrown - 1) growRightOK = 1;
                    if (growBottomOK == 0 && y == bottombgrown - 1) growBottomOK = 1;
                    list.add(new Point(x,y));
                }
            }
        }


        // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
        if (growRegion.height >= maxGrowHeight) growUpOK = growBottomOK = 0;
        // Both caps compare the region's current size, which expandRect has enlarged. Once a cap
        // is reached, both flags on that axis stay clear.
        if (growRegion.width >= maxGrowWidth) growLeftOK = growRightOK = 0;

        // 只要有1条边还在扩大，则继续，直到相当于总的边线都没有可以扩大的空间
        while ( growBottomOK != 0 || growLeftOK != 0 || growRightOK != 0 || growUpOK != 0) {

            // Upward growth can re-arm up, left and right. The y != 0 test stops a further upward
            // try once the strip starts at row 0.
            if (growUpOK != 0) {  //上部向上延伸
                // 获取相应扩大方向的扩大的矩形
                expandRect(growRegion, grown, 1, step, cols, rows);
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growUpOK = 0;

                for (int x = xgrown; x < rightgrown; x++) {
                    for (int y = ygrown; y < bottombgrown; y++) {
                        if (grid[y][x] >=minValue && grid[y][x] <=maxValue ) {
                            if (growLeftOK == 0 && x == xgrown) growLeftOK = 1;
                            if (growUpOK == 0 && y == ygrown && y != 0) growUpOK = 1;
                            if (growRightOK == 0 && x == rightgrown - 1) growRightOK = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRegion.height >= maxGrowHeight) growUpOK = growBottomOK = 0;
                if (growRegion.width >= maxGrowWidth) growLeftOK = growRightOK = 0;

            }


            // Downward strips start at the old bottom, rect.y plus rect.height. expandRect clips
            // them to the grid, so past the last row the strip is empty and sets no flag.
            if (growBottomOK != 0) {  //底部向下增长
                expandRect(growRegion, grown, 2, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growBottomOK = 0;
                for (int x = xgrown; x < rightgrown; x++) {
                    for (int y = ygrown; y < bottombgrown; y++) {
                        if (grid[y][x] >=minValue && grid[y][x] <=maxValue ) {
                            if (growLeftOK == 0 && x == xgrown) growLeftOK = 1;
                            if (growRightOK == 0 && x == rightgrown - 1) growRightOK = 1;
                            if (growBottomOK == 0 && y == bottombgrown - 1) growBottomOK = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRegion.height >= maxGrowHeight) growUpOK = growBottomOK = 0;
                if (growRegion.width >= maxGrowWidth) growLeftOK = growRightOK = 0;

            }

            // Leftward strip. Left, up and bottom are the edges that can re-arm growth here.
            if (growLeftOK != 0) {  //左部向左增长
                expandRect(growRegion, grown, 3, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growLeftOK = 0;
                for (int x = xgrown; x < rightgrown; x++) {
                    for (int y = ygrown; y < bottombgrown; y++) {
                        if (grid[y][x] >=minValue && grid[y][x] <=maxValue ) {
                            if (growLeftOK == 0 && x == xgrown) growLeftOK = 1;
                            if (growUpOK == 0 && y == ygrown) growUpOK = 1;
                            if (growBottomOK == 0 && y == bottombgrown - 1) growBottomOK = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRegion.height >= maxGrowHeight) growUpOK = growBottomOK = 0;
                if (growRegion.width >= maxGrowWidth) growLeftOK = growRightOK = 0;
            }

            // Rightward strip. Up, right and bottom are the edges that can re-arm growth here.
            if (growRightOK != 0) {  //右部向右增长
                expandRect(growRegion, grown, 4, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growRightOK = 0;
                for (int x = xgrown; x < rightgrown; x++) {
                    for (int y = ygrown; y < bottombgrown; y++) {
                        if (grid[y][x] >=minValue && grid[y][x] <=maxValue ) {
                            if (growUpOK == 0 && y == ygrown) growUpOK = 1;
                            if (growRightOK == 0 && x == rightgrown - 1) growRightOK = 1;
                            if (growBottomOK == 0 && y == bottombgrown - 1) growBottomOK = 1;
                            list.add(new Point(x,y));
                        }
                    }
                }



                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRegion.height >= maxGrowHeight) growUpOK = growBottomOK = 0;
                if (growRegion.width >= maxGrowWidth) growLeftOK = growRightOK = 0;
            }
        }
        return list;
    }

    public static List<Point> growRegionColsExact(int[][]grid, int color, Rect growRegion, int maxGrowWidth, int maxGrowHeight) {
        // Exact-value column growth with step 3.
        return growRegionColsStep(grid, color, color, growRegion, maxGrowWidth, maxGrowHeight, 3);
    }

    public static List<Point> growRegionColsExactStep(int[][]grid, int color, Rect growRegion, int maxGrowWidth, int maxGrowHeight, int step) {
        // Exact-value column growth with the given step. Callers in this class pass 0 or 1 with a
        // full-image seed, and then only the seed scan runs.
        return growRegionColsStep(grid, color, color, growRegion, maxGrowWidth, maxGrowHeight, step);
    }

    /**
     * Rewrites every cell equal to fromValue into toValue inside the region, grown by margin on
     * each side and limited to maxWidth x maxHeight and to the grid.
     */
    public static void replaceInRegion(int[][]grid, int fromValue, int toValue, Rect region, int maxWidth, int maxHeight, int margin) {
        // Grid is [row][col]. The left and top edges move out by margin but not below 0.
        int left = Math.max(0, region.x - margin);
        int top = Math.max(0, region.y - margin);
        // The right edge is the smallest of the grid width, the region's right edge plus margin,
        // and left plus maxWidth. Example: x 10, width 20, margin 5, maxWidth 25 gives left 5 and
        // right min(cols, 35, 30) = 30.
        int right = Math.min(grid[0].length, Math.min(region.x + region.width + margin, left + maxWidth));
        int bottom = Math.min(grid.length, Math.min(region.y + region.height + margin, top + maxHeight));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (grid[y][x] == fromValue) grid[y][x] = toValue;
            }
        }
    }

    /**
     * 按列（外层为x）进行区域增长，每次增长都使用同一个扩展方向。
     * @param direction 每次增长时传给expandRect的扩展方向
     * @param grid 需要进行区域增长的grid二维数组，按grid[row][col]访问
     * @param minValue 区域增长的需求的最低值，用于确认点位
     * @param maxValue 区域增长的需求的最高值，用于确认点位
     * @param growRect 进行区域增长的区域，增长时会被修改
     * @param maxGrowWidth 限制增长的最大宽度，当获取的区域大于一定宽度后，将不会进一步扩大宽度
     * @param maxGrowHeight 限制增长的最大高度
     * @param step 每次增长的步长
     * @return 返回满足条件的点列表
     */
    public static List<Point> growRegionAxis(int direction, int[][]grid, int minValue, int maxValue, Rect growRect, int maxGrowWidth, int maxGrowHeight, int step) {
        List<Point> list = new ArrayList<Point>();
        // [row][col] layout: cols is the row length and rows is the number of rows.
        int cols = grid[0].length;
        int rows = grid.length;

        Rect grown = new Rect();
        // The seed scan is the same as in growRegionColsStep. After it, each flagged side triggers
        // growth in the single direction passed in.
        expandRect(growRect, grown, 0, step, cols, rows);
        int xgrown = grown.x; // 放大后的xy，及长宽
        int ygrown = grown.y;
        int rightgrown = xgrown + grown.width;
        int bottombgrown = ygrown + grown.height;
        int growLeftOk = 0,growUpOk = 0,growRightOk = 0,growBottomOk = 0;
        for (int col = xgrown; col < rightgrown; col++) {  //col
            for (int row = ygrown; row < bottombgrown; row++) {  //row
                if (grid[row][col] >= minValue && grid[row][col] <= maxValue) {
                    if (growLeftOk == 0 && col == xgrown) growLeftOk = 1;
                    if (growUpOk == 0 && row == ygrown) growUpOk = 1;
                    if (growRightOk == 0 && col == rightgrown - 1) growRightOk = 1;
                    if (growBottomOk == 0 && row == bottombgrown - 1) growBottomOk = 1;
                    list.add(new Point(col,row));
                }
            }
        }

        // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
        if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
        if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;

        while (growBottomOk!=0 || growLeftOk!=0 || growRightOk!=0 || growUpOk!=0) {
            if (growUpOk!=0) {  //上部向上延伸
                // Whichever flag fired, the strip comes from direction. With direction 2, for
                // example, an up flag still adds a strip below, and the scan then re-arms flags
                // from that strip's edges.
                expandRect(growRect, grown, direction, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growUpOk = 0;
                for (int col = xgrown; col < rightgrown; col++) {
                    for (int row = ygrown; row < bottombgrown; row++) {
                        if (grid[row][col] >= minValue && grid[row][col] <= maxValue) {
                            if (growLeftOk == 0 && col == xgrown) growLeftOk = 1;
                            if (growUpOk == 0 && row == ygrown) growUpOk = 1;
                            if (growRightOk == 0 && col == rightgrown - 1) growRightOk = 1;
                            list.add(new Point(col,row));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            if (growBottomOk!=0) {  //底部向下增长
                // Same as above. The strip's side depends only on direction; the flag that fired
                // only allows another strip.
                expandRect(growRect, grown, direction, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growBottomOk = 0;
                for (int col = xgrown; col < rightgrown; col++) {
                    for (int row = ygrown; row < bottombgrown; row++) {
                        if (grid[row][col] >= minValue && grid[row][col] <= maxValue) {
                            if (growLeftOk == 0 && col == xgrown) growLeftOk = 1;
                            if (growRightOk == 0 && col == rightgrown - 1) growRightOk = 1;
                            if (growBottomOk == 0 && row == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(col,row));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            if (growLeftOk!=0) {  //左部向左增长
                expandRect(growRect, grown, direction, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growLeftOk = 0;
                for (int col = xgrown; col < rightgrown; col++) {
                    for (int row = ygrown; row < bottombgrown; row++) {
                        if (grid[row][col] >= minValue && grid[row][col] <= maxValue) {
                            if (growLeftOk == 0 && col == xgrown) growLeftOk = 1;
                            if (growUpOk == 0 && row == ygrown) growUpOk = 1;
                            if (growBottomOk == 0 && row == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(col,row));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

            if (growRightOk!=0) {  //右部向右增长
                expandRect(growRect, grown, direction, step, cols, rows);//延伸区域
                xgrown = grown.x;
                ygrown = grown.y;
                rightgrown = xgrown + grown.width;
                bottombgrown = ygrown + grown.height;
                growRightOk = 0;
                for (int col = xgrown; col < rightgrown; col++) {
                    for (int row = ygrown; row < bottombgrown; row++) {
                        if (grid[row][col] >= minValue && grid[row][col] <= maxValue) {
                            if (growUpOk == 0 && row == ygrown) growUpOk = 1;
                            if (growRightOk == 0 && col == rightgrown - 1) growRightOk = 1;
                            if (growBottomOk == 0 && row == bottombgrown - 1) growBottomOk = 1;
                            list.add(new Point(col,row));
                        }
                    }
                }

                // 防止过度增长，当目标区域的高或宽达到上限后，将不对高或宽进行继续的扩大
                if (growRect.height >= maxGrowHeight) growUpOk = growBottomOk = 0;
                if (growRect.width >= maxGrowWidth) growLeftOk = growRightOk = 0;
            }

        }
        return list;
    }

    public static Point findEdgePoint(int[][] grid, int x,int y){

        // Grid is [row][col]. x must be a valid column and y the row where the walk starts.
        int cols = grid[0].length;
        int rows = grid.length;
        int right = x;
        int bottom = y;
        int lastBottom = y;
        // backstep counts consecutive rows with no 0 cell at or beside the tracked column. It
        // resets when a 0 is found, so a single row without one is crossed, and a second row in a
        // row ends the walk.
        int backstep = 0;
        while (true){
            // 超出底部时退回到最后处理的一行
            if (bottom >= rows) {
                // Past the last row the result falls back to the last row visited, so the returned
                // y is never beyond the grid.
                bottom = lastBottom;
                break;
            }
            // A 0 cell under the tracked column lets the walk go straight down.
            if (grid[bottom][right]==0){
                backstep = 0;
            }else {
                // Otherwise the column moves one step left, or else one step right, toward an
                // adjacent 0, so the walk follows a dark stroke that slants. The left move needs
                // right-1 > 0, so column 0 is not stepped into.
                if (right-1>0 && grid[bottom][right-1]==0) {
                    right -=1;
                    backstep = 0;
                }
                else if (right + 1 < cols && grid[bottom][right+1] == 0){
                    right +=1;
                    backstep = 0;
                }
                else {
                    // After a miss the column stays the same and the walk goes down one more row.
                    backstep += 1;
                    if (backstep>1){
                        break;
                    }
                }
            }
            lastBottom = bottom;
            bottom+=1;
        }
        // Returns the last tracked column and the row where the walk stopped. Example: if rows 7
        // and 8 both miss, the point is (column, 8).
        return new Point(right,bottom);
    }

    /**
     * 根据一组点的数组进行区域的填充
     * @param list 特征点
     * @param grid 需要填充的二维img图
     * @param fillColor 填充的颜色值
     */
    public static void fillPoints(List<Point> list, int[][] grid,int fillColor) {
        // A null list or grid does nothing.
        if (list !=null && grid != null) {
            for (int i = 0; i < list.size(); i++) {
                Point p = list.get(i);
                int x = (int)p.x;
                int y = (int)p.y;
                // Indexes grid[x][y], which matches the column-first grids from toGridXY as used
                // by removeSmallSpecks.
                grid[x][y] = fillColor;

            }
        }
    }

    /**
     * 根据已知顶点通过比较顶点大小回复正常的矩阵点位排列
     */
    public static  List<Point> sortCorners(List<Point> list) {
        // Any list that is null or doesn't have exactly four points is returned unchanged, in the
        // same object.
        if (list == null) return list;
        if (list.size()!=4) return list;
        List<Point> sortedList = new ArrayList<Point>();

        // Sorts the caller's list in place by y, so the two smallest y form the top pair and the
        // other two the bottom pair.
        Collections.sort(list, new Comparator<Point>() {
            public int compare(Point p1, Point p2) {
                return p1. y< p2. y? -1 : p1. y > p2. y? 1 : 0;
            }});

        //分别比较上面两个点和下面两个点的X，确定左侧的顶点和右侧的顶点
        Point topLeft = list.get(0).x > list.get(1).x ? list.get(1) : list.get(0);
        // In each pair the point with the larger x is on the right. Example:
        // (90,8),(10,12),(95,80),(5,85) gives TL (10,12), TR (90,8), BR (95,80) and BL (5,85).
        Point topRight =  list.get(0).x > list.get(1).x ? list.get(0) : list.get(1);
        Point bottomLeft = list.get(2).x > list.get(3).x ? list.get(3) : list.get(2);
        Point bottomRight= list.get(2).x > list.get(3).x ? list.get(2) : list.get(3);

        // The output runs clockwise from top-left, the order that warpToCorners, estimateCardSize
        // and isPortrait index by.
        sortedList.add(topLeft);
        sortedList.add(topRight);
        sortedList.add(bottomRight);
        sortedList.add(bottomLeft);
        return sortedList;
    }



    /**
     * xOry SORT_BY_Y sorts by midpoint y, SORT_BY_X by midpoint x. Any other value leaves the order
     * as it is.
     */
    public static void sortLines(List<LineSegment> lineSegments, int xOry) {
        // Sorts the caller's list in place, ascending. Segments with equal midpoints compare as 0.
        Collections.sort( lineSegments,new Comparator<LineSegment>() {
            public int compare(LineSegment f1, LineSegment f2) {
                if (xOry == SORT_BY_Y) {
                    if (f1.midpoint.y > f2.midpoint.y) return 1;
                    if (f1.midpoint.y < f2.midpoint.y) return -1;
                }else if(xOry == SORT_BY_X){
                    if (f1.midpoint.x > f2.midpoint.x) return 1;
                    if (f1.midpoint.x < f2.midpoint.x) return -1;
                }else return 0;
                return 0;
            }});
    }


    public static void strongBlack(Mat src,int degree) {
        // A null region makes strongBlackRegion process the whole image.
        strongBlackRegion(src,null,degree);
    }

    /**
     * 将区域内低于均值的较暗像素按比例进一步压暗
     * @param src source mat
     * @param degree 压暗程度，越大越黑
     */
    public static void strongBlackRegion(Mat src,Rect region,int degree) {
        // Prints a trace line on every call.
        System.out.println("strongBlack");
        if (src ==null)return;
        // The original type is saved so the pixels can go back to its depth after the int work.
        // convertTo keeps the channel count, so a colour input comes back single-channel.
        int originSrcType = src.type();
        // Converts to gray in place first, so the int buffer below holds one value per pixel.
        convertChannels(src, src, 1);
        src.convertTo(src, CvType.CV_32SC1);
        Mat submat;
        // A region equal to the full image uses src directly. Any other region is clamped into the
        // image, and the caller's Rect is changed by that clamping.
        if (region ==null  || (region.x==0 && region.y==0 && region.width == src.width() && region.height == src.height())){
            submat = src;
        }
        else
        {
            // Clamps the origin into 0..size. Example: x -5 becomes 0, and x 900 on a 640-wide
            // image becomes 640.
            region.x = Math.min(region.x = Math.max(region.x,0),src.width());
            region.y = Math.min(region.y = Math.max(region.y,0),src.height());
            region.width = region.x + region.width > src.width()?src.width()-region.x: region.width;
            region.height = region.y + region.height > src.height()?src.height()-region.y: region.height;
            // new Mat(src, region) is a view that shares src's data, so the put further down
            // writes straight into src.
            submat = new Mat(src,region);
        }
        // Reads the view into a flat buffer; its length is the region's pixel count.
        int[] srcpix = new int[(int) submat.total()];
        submat.get(0, 0, srcpix);
        long calc = 0;
        for (int i = 0; i < srcpix.length; i++) {
            calc += srcpix[i];
        }

        // The cut-off is the mean minus 6. Only pixels at or below it are darkened, and the darker
        // a pixel is, the less it drops.
        int color_std = (int) (calc / submat.total()) - 6;// 判断明暗均值
        for (int i = 0; i < srcpix.length; i++) {
            if (srcpix[i] <= color_std) {
                // The drop is pixel/cutoff*degree, clamped at 0. Example: mean 106 gives cutoff
                // 100; with degree 40 a pixel of 50 drops 20 to 30, and a pixel of 100 drops 40 to
                // 60.
                int tmp = (int) (srcpix[i] * 1.0 / color_std * degree);
                srcpix[i] = srcpix[i] - tmp < 0 ? 0 : srcpix[i] - tmp;
            }
        }
        // Writes the darkened values back through the view into src.
        submat.put(0, 0, srcpix);
        // Restores the original depth, which saturates any value outside the target range.
        src.convertTo(src, originSrcType);

    }

    public static void binarize(Mat src, Mat dst, double threshold) {
        // Colour input is first turned to gray into dst and thresholded there, so src is left
        // alone. Gray input goes straight from src to dst.
        if (src.channels()!=1){
            convertChannels(src, dst, 1);
            // With THRESH_OTSU, OpenCV computes the cut from the histogram and ignores 127. Pixels
            // above the cut become 255 and the rest 0.
            Imgproc.threshold(dst, dst, 127, 255, Imgproc.THRESH_OTSU);
        } else {
            Imgproc.threshold(src, dst, 127, 255, Imgproc.THRESH_OTSU);
        }
    }

    public static Mat warpToCorners(Mat src, List<Point> corners, Size toSize) {
        // Four float points map the corners given in TL, TR, BR, BL order.
        Mat srcPoints = new Mat(4,1,CvType.CV_32FC2);
        Mat dstPoints = new Mat(4,1,CvType.CV_32FC2);
        // This zero Mat mainly carries toSize. warpPerspective gives the result src's type at that
        // size.
        Mat dst = Mat.zeros(toSize, CvType.CV_32FC2 );

        double w = toSize.width;
        double h = toSize.height;
        // Each of the first four corners must be non-null; a null entry throws here.
        double[] srcData = {
                corners.get(0).x,corners.get(0).y,
                corners.get(1).x,corners.get(1).y,
                corners.get(2).x,corners.get(2).y,
                corners.get(3).x,corners.get(3).y
        };
        srcPoints.put( 0, 0, srcData );


        // isPortrait is true when corner 0 to corner 1 is longer than corner 0 to corner 3,
        // meaning a quad wider than tall. For a taller-than-wide target, the corners are then
        // turned a quarter clockwise: TL goes to (w,0) and BL to (0,0).
        if (toSize.width < toSize.height  && isPortrait(corners)) {
            double[] data = {
                    w,0,
                    w,h,
                    0,h,
                    0,0,
            };
            dstPoints.put( 0,0,data);
        }
        else {
            double[] data = {
                    0,0,
                    w,0,
                    w,h,
                    0,h,
            };
            dstPoints.put( 0,0,data);
        }
        // Example: toSize 300x500 with a quad 400 wide and 250 tall takes the first branch. The
        // quad's top edge becomes the right edge of the 300x500 output.
        Mat warpMat = Imgproc.getPerspectiveTransform(srcPoints,dstPoints);
        Imgproc.warpPerspective(src, dst, warpMat, dst.size());

        return dst;
    }

    public static List<MatOfPoint2f> filterFloatContoursByArea(List<MatOfPoint> curves, int minarea, int maxarea) {
        // Keeps contours whose absolute area lies within minarea..maxarea inclusive, and returns
        // float copies.
        List<MatOfPoint2f> newCurves =new ArrayList<MatOfPoint2f> ();  //contours合理大小区域

        for (int i = 0; i < curves.size(); i++) {
            MatOfPoint curve = curves.get(i);
            // The absolute value means a contour's orientation doesn't change the area test.
            double area = Math.abs(Imgproc.contourArea(curve));
            if (area <= maxarea && area >= minarea) {
                newCurves.add(toMatOfPoint2f(curve));
            }
        }
        return newCurves;
    }

    public static void adaptiveBinarizeDefault(Mat src, Mat dst) {
        // Default block of 35 pixels.
        adaptiveBinarizeBlock(src, dst, 35);
    }

    public static void adaptiveBinarizeBlock(Mat src, Mat dst, int block) {
        // Default offset C of 8.
        adaptiveBinarize(src, dst, block, 8);
    }

    public static void adaptiveBinarize(Mat src, Mat dst,int block , double c) {
        //    params  C	- Constant subtracted from the mean or weighted mean (see the details below).
        // Normally, it is positive but may be zero or negative as well.
        if (src.channels()!=1){
            convertChannels(src, dst, 1);
            // Mean adaptive threshold: a pixel becomes 255 when above its block mean minus c, else
            // 0. Example: mean 120 and c 8 give 255 for pixels above 112. OpenCV needs an odd
            // block greater than 1.
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c);
        } else{
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c);
        }
    }

    public static int countDots(Mat src) {
        // Defaults are block 55 and C 3.
        return countDotsWith(src, 55, 3);
    }

    public static int countDotsWith(Mat src, int block, double c) {
        // The full-image rect is taken before conversion; neither conversion changes the size.
        Rect rect = new Rect(0,0,src.width(),src.height());
        if (src.channels()!=1) {
            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // Thresholds the caller's Mat in place, so src ends up binary.
        adaptiveBinarize(src, src, block, c);
        // toGrid gives [row][col], which matches the column-growth method. A full-image seed with
        // caps equal to the size means no growth, so the count is every pixel equal to 0.
        List<Point> points =growRegionColsExactStep(toGrid(src),0, rect, src.width(), src.height(),0);
        return points.size();
    }



    public static void blurImage(Mat src, int value) {
        // A colour image is turned to gray in place before blurring.
        if (src.channels()!=1){
            convertChannels(src, src, 1);
        }
        // A box blur over a value x value window, written back into src.
        Imgproc.blur(src, src, new Size(value,value));
    }


    /**
     * 线强法检查连接点的方法
     */
    public static boolean hasFewGaps(Mat binarySrc) {
        // Collects every 0 pixel of the whole image with no growth. The list runs column by
        // column, so within any row x ascends.
        List<Point> list = growRegionColsExactStep(toGridYX(binarySrc),0, new Rect(0,0,binarySrc.width(),binarySrc.height()), binarySrc.width(), binarySrc.height(),0);
        // Collections.sort is stable, so after sorting by row the points in each row keep their
        // ascending x.
        Collections.sort( list,new Comparator<Point>() {
            public int compare(Point x1, Point x2) {
                return (int) x1.y - (int) x2.y;
            }});

        // Counts breaks between black pixels along each row over the whole image.
        int gaps  = 0;
        for (int i = 0; i < binarySrc.height(); i++) {
            ArrayList<Point> points = new ArrayList<Point>();
            for (int k = 0; k < list.size(); k++) {
                Point p = list.get(k);
                if (p.y == i) {
                    points.add(p);
                }
            }
            // The per-row list is rebuilt by scanning the whole point list once for each image
            // row.
            if (points.size()>0)
                for (int k = 0; k < points.size() - 1; k++) {
                    // Neighbours more than one column apart are a gap. Example: black at x 2, 3
                    // and 7 in one row counts one gap.
                    Point point = points.get(k);
                    Point point2 = points.get(k + 1);
                    if (point2.x - point.x > 1.0)
                        gaps++;
                }


        }

        // True when all rows together have fewer than 3 gaps.
        if (gaps < 3) return true;
        else return false;
    }

    public static Mat removeSmallSpecks(Mat binarySrc, final int limitSpeckSize) {
        // Column-first grid; toGridXY also turns binarySrc into single-channel 8-bit in place.
        int[][] tmp = toGridXY(binarySrc);
        int rows = binarySrc.height();
        int cols = binarySrc.width();
        List<Point> pointList = new ArrayList<Point>();
        // First pass: goes down each column and collects runs of 0 cells. A run shorter than
        // limitSpeckSize is painted 255 when a nonzero cell ends it. Example: with limit 3, a
        // column 255,0,0,255 loses its two-cell run.
        for (int x=0;x <cols;x++)
        {
            for (int y=0;y <rows;y++)
            {
                if (tmp[x][y]==0) {
                    pointList.add(new Point(x,y));
                }
                else{
                    if (pointList.size()>0) {
                        if (pointList.size()< limitSpeckSize) {
                            fillPoints(pointList,tmp,255);
                        }
                        pointList.clear();
                    }
                }
            }
            // Flushes a run that reaches the bottom of the column, so runs never join across
            // columns.
            if (pointList.size()>0) {
                if (pointList.size()< limitSpeckSize) {
                    fillPoints(pointList,tmp,255);
                }
                pointList.clear();
            }
        }
        // Second pass: the same rule along each row, on the grid the column pass already changed.
        // A thin horizontal stroke less than limitSpeckSize tall is therefore erased before this
        // pass sees it.
        for (int y=0;y <rows;y++)
        {

            for (int x=0;x <cols;x++)
            {
                if (tmp[x][y]==0) {
                    pointList.add(new Point(x,y));
                }
                else{
                    if (pointList.size()>0) {
                        if (pointList.size()< limitSpeckSize) {
                            fillPoints(pointList,tmp,255);
                        }
                        pointList.clear();
                    }
                }
            }


            if (pointList.size()>0) {
                if (pointList.size()< limitSpeckSize) {
                    fillPoints(pointList,tmp,255);
                }
                pointList.clear();
            }
        }

        // The grid goes back to a CV_8UC1 Mat of the same width and height.
        return intArrayToMat(tmp);
    }

    public static Point intersectLines(LineSegment line1, LineSegment line2) {
        // Treats both segments as infinite lines, so the crossing can lie beyond either segment's
        // ends.
        double x1 = line1.start.x,x2 = line1.end.x,y1 = line1.start.y,y2 = line1.end.y;
        double x3 = line2.start.x,x4 = line2.end.x,y3 = line2.start.y,y4 = line2.end.y;
        // d is the 2x2 determinant of the direction vectors; 0 means parallel or coincident lines,
        // and null is returned.
        double d = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
        System.out.println("d = " + d);
        // Example: (0,0)-(10,0) and (5,-5)-(5,5) give d = 100 and the point (5,0).
        if (d!=0){
            Point pt = new Point();
            pt.x = ((x3-x4)*(x1*y2-y1*x2)-(x1-x2)*(x3*y4-y3*x4))/d;
            pt.y = ((y3-y4)*(x1*y2-y1*x2)-(y1-y2)*(x3*y4-y3*x4))/d;
            System.out.println("pt.x = " + pt.x);
            System.out.println("pt.y = " + pt.y);
            return pt;}
        else
            return null;
    }

    // 获取一组点的平均位置（取整）
    public static Point centroid(List<Point> points) {
        // A null or empty list gives (0,0).
        Point p = new Point(0, 0);
        if (points != null && points.size() > 0) {
            for (Point tmp : points) {
                p.x += tmp.x;
                p.y += tmp.y;
            }
            p.x /= points.size();
            p.y /= points.size();
            // rint rounds halves to even. Example: a mean x of 1.5 becomes 2 and 2.5 becomes 2.
            p.x = Math.rint(p.x);
            p.y = Math.rint(p.y);
        }
        return p;
    }

    /**
     * @param src A BGRA image of a card; converted to a binary image in place
     * @param toSize The size the image should be
     * @return The image warped to the corners found from the outermost lines
     */
    public static Mat detectAndCorrect(Mat src, Size toSize)  {
        // cannyDst takes the edges. dst takes the HoughLinesP results, one row per segment.
        Mat cannyDst = new Mat();
        List<LineSegment> linesX = new ArrayList<LineSegment>();
        List<LineSegment> linesY = new ArrayList<LineSegment>();
        List<Point> corners = new ArrayList<Point>();
        Mat dst = new Mat();
        Scalar color = new Scalar(255,0,0);
        // edge detection
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGRA2GRAY, 1);
        // After the gray conversion, src is adaptively thresholded in place; the final warp uses
        // this binary image.
        adaptiveBinarizeDefault(src, src);
        // Canny hysteresis 15/45 with a 3x3 aperture.
        Imgproc.Canny(src, cannyDst, 15, 45, 3, false);
        // Resolution 1 pixel and about 1 degree, at least 10 votes, segments no shorter than a
        // fifth of the width, and gaps up to 15 pixels bridged.
        Imgproc.HoughLinesP(cannyDst, dst, 1, 3.1415926 / 180, 10, src.width() / 5, 15);

        // The edge image becomes BGRA only so the coloured marks below can be drawn; cannyDst is
        // not returned.
        Imgproc.cvtColor(cannyDst, cannyDst, Imgproc.COLOR_GRAY2BGRA, 4);

        System.out.println("HoughLinesP " + dst.rows() + "," + dst.cols());
        for (int x = 0; x < dst.rows(); x++) {
            // Each row holds x1, y1, x2, y2 of one segment.
            double[] vec = dst.get(x, 0);

            double dx = vec[0] - vec[2];
            double dy = vec[1] - vec[3];
            Point pt1 = new Point(vec[0], vec[1]);
            Point pt2 = new Point(vec[2], vec[3]);

            LineSegment line = new LineSegment(pt1, pt2);

            // A segment with |dx| > |dy| counts as horizontal. An exact 45 degree segment goes to
            // the vertical list.
            if (Math.abs(dx) > Math.abs(dy)) linesX.add(line);
            else linesY.add(line);

            Imgproc.line(cannyDst, pt1, pt2, color, 2);
        }
        // After sorting, linesX runs top to bottom and linesY left to right, so the first and last
        // of each are the outermost lines.
        sortLines(linesX,SORT_BY_Y);
        sortLines(linesY,SORT_BY_X);

        color = new Scalar(255,255,0);
        // Each list must hold at least one line; an empty one makes get(0) throw.
        Imgproc.line(cannyDst, linesX.get(0).start,  linesX.get(0).end, color, 2);
        Imgproc.line(cannyDst, linesX.get(linesX.size() - 1).start,  linesX.get(linesX.size() - 1).end, color, 2);
        Imgproc.line(cannyDst, linesY.get(0).start,  linesY.get(0).end, color, 2);
        Imgproc.line(cannyDst, linesY.get(linesY.size() - 1).start,  linesY.get(linesY.size() - 1).end, color, 2);

        // Corners are added as top∩left, top∩right, bottom∩right, left∩bottom, the order
        // warpToCorners maps. A parallel pair adds null.
        corners.add(intersectLines(linesX.get(0),linesY.get(0)));
        corners.add(intersectLines(linesX.get(0),linesY.get(linesY.size() - 1)));
        corners.add(intersectLines(linesX.get(linesX.size() - 1),linesY.get(linesY.size() - 1)));
        corners.add(intersectLines(linesY.get(0),linesX.get(linesX.size() - 1)));

        // Corner marks go on cannyDst only. A null corner from parallel lines would throw here,
        // since circle needs a point.
        for (int i = 0;i< corners.size();i++){
            Imgproc.circle(cannyDst,corners.get(i),10,color);
        }
        // The warp uses the binary src and the corners in the order they were added.
        return warpToCorners(src, corners, toSize);
    }

    public static Mat cropRegion(Mat src, int x,int y, int width, int height) {
        // A full-image request returns src itself, not a copy.
        if (x == 0 && y ==0 && width == src.width() && height == src.height()) return src;
        Mat img = null;
        // Bounds are checked before negative offsets are clamped.
        if (x + width>  src.width()) throw new IllegalArgumentException("x + width must be <= src.width()");
        if (y + height > src.height()) throw new IllegalArgumentException("y + height must be <= src.height()");
        // A negative x or y moves to 0 and the width and height stay the same. Example: x -5,
        // width 50 gives a crop at 0 of width 50.
        int checkedx = x<0?0:x;
        int checkedy = y<0?0:y;
        Rect rect = new Rect(checkedx,checkedy,width,height);
        // The clone makes the crop independent of src's data.
        img = new Mat(src, rect).clone();
        return img;
    }

    public static Mat cropToRect(Mat src, Rect rect) {
        // A null src or rect, or a rect equal to the full image, returns src itself.
        if (src == null || rect == null) return src;
        if (rect.x == 0 && rect.y ==0 && rect.width == src.width() && rect.height == src.height()) return src;

        // Clamps the caller's rect in place. The origin is moved into 0..size first.
        rect.x = Math.min(rect.x = Math.max(rect.x,0),src.width());
        rect.y = Math.min(rect.y = Math.max(rect.y,0),src.height());
        // The width is then cut to fit. Example: width 100, x 90, width 30 becomes width 10.
        rect.width = rect.x + rect.width> src.width()?src.width()-rect.x:rect.width;
        rect.height = rect.y + rect.height> src.height()?src.height()-rect.y:rect.height;
        Mat img = new Mat(src, rect).clone();
        return img;
    }

    public static void drawLines(Mat src,Mat dst) {
        Scalar color = new Scalar(255,0,0);
        // dst holds segments in the HoughLinesP layout, one x1,y1,x2,y2 row each. They are drawn
        // onto src with the first channel at 255 and thickness 3.
        for (int x = 0; x < dst.rows(); x++) {
            double[] vec = dst.get(x, 0);

            Point pt1 = new Point(vec[0], vec[1]);
            Point pt2 = new Point(vec[2], vec[3]);

            Imgproc.line(src, pt1, pt2, color, 3);

        }


    }

    public static List<MatOfPoint> filterContoursByAreaRange(List<MatOfPoint> cnts, int min, int max) {
        // Unlike filterFloatContoursByArea, this keeps the original MatOfPoint objects and tests
        // the signed area from contourArea, inclusive at both ends.
        List<MatOfPoint> filtedCnts = new ArrayList<MatOfPoint>();
        for (int i = 0; i < cnts.size(); i++) {
            MatOfPoint pts = cnts.get(i);
            double area = Imgproc.contourArea(pts);
            if (area <= max && area >= min)
                filtedCnts.add(pts);
        }
        return filtedCnts;
    }

    /**
     * 在图中查找四边形轮廓，按面积从大到小选出合适的一个并返回其顶点。
     *
     * @param src 灰度识别后的图，会被转为BGRA并绘制轮廓
     * @return 选中轮廓的顶点
     */
    public static List<Point> findQuadCorners(Mat src) {
        long starttime = System.currentTimeMillis();
        List<MatOfPoint> cnts = new ArrayList<MatOfPoint>();
        // Contours are taken from a clone. src itself is converted to BGRA and drawn on further
        // down.
        Mat cntimg = src.clone();
        Imgproc.findContours(cntimg, cnts, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        System.out.println("findContours:"+(System.currentTimeMillis()-starttime));
        // Minimum area is 0.08% of the image and maximum 95%. Example: 1000x800 gives 640 and
        // 760000.
        int quadArea = (int)(src.rows() * src.cols() * 0.0008);
        List<MatOfPoint2f> curves = filterFloatContoursByArea(cnts,quadArea, (int)(0.95*(src.rows() * src.cols())));
        System.out.println("contours " + cnts.size());


        System.out.println("wipeSmallContours:"+(System.currentTimeMillis()-starttime));

        // These contours are used only for the drawing on src.
        List<MatOfPoint> curveContours = toIntContours(curves);
        Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGRA, 4);
        Imgproc.drawContours(src, curveContours, -1, new Scalar(255, 0, 0), 5);
        cnts.clear();
        System.out.println("curves = " + curves.size());
        for (MatOfPoint2f pts : curves) {

            Point[] cnt = pts.toArray();
            if (cnt.length>= 4)
            System.out.println("Point 10" + cnt.length);
            // Only contours with exactly four points are kept. CHAIN_APPROX_SIMPLE reduces
            // straight runs to their end points, so an axis-aligned rectangle has four.
            if (cnt.length == 4) {
                MatOfPoint matOfPoint = new MatOfPoint(cnt);
                cnts.add(matOfPoint);
            }
        }

        // Sorts by area, largest first. Areas are truncated to int before they are compared.
        Collections.sort( cnts,new Comparator<MatOfPoint>() {
            public int compare(MatOfPoint d1, MatOfPoint d2) {
                int a1 = (int)  Imgproc.contourArea(d1);
                int a2 = (int)  Imgproc.contourArea(d2);
                return a2-a1;
            }
        });

        // If no four-point contour exists, max stays empty and an empty list is returned.
        MatOfPoint max = new MatOfPoint();
        for (int i = 0 ; i<cnts.size();i++){
            max = cnts.get(i);
            if (i!= cnts.size() -1)
            {
                MatOfPoint next = cnts.get(i+1);
                int contarea = (int)  Imgproc.contourArea(max);
                int nextarea = (int)  Imgproc.contourArea(next);
                int areaDiff = contarea - nextarea;
                // Stops at the first contour whose area is within 5% of the next; if none is, the
                // last one is kept. Example: areas 10000, 8000, 7800 pass 10000 (gap 2000 > 500)
                // and choose 8000 (gap 200 ≤ 400).
                if (areaDiff <= contarea * 0.05) {
                    break;
                }
            }
        }




        System.out.println("contourArea:"+(System.currentTimeMillis()-starttime));
        cnts.clear();
        cnts.add(max);
        // Returns the four points in contour order, not the TL, TR, BR, BL order of sortCorners.
        List<Point> quad = max.toList();
        for (Point p : quad) {
            System.out.println(p);
        }
        return quad;
    }

    /**
     * 在给定面积范围内查找卡片轮廓，优先返回内部黑点足够多的轮廓，否则返回最后一个面积符合的轮廓。
     *
     * @param src binarySrc
     * @return 找到的轮廓，没有则为null
     */
    public static MatOfPoint findCardContour(Mat src, int min, int max) {

        List<MatOfPoint> cnts = new ArrayList<MatOfPoint>();
        // The clone keeps the original pixels for cropping, because src goes to findContours.
        Mat cntimg = src.clone();
        Imgproc.findContours(src, cnts, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        int rows = src.rows();
        int cols = src.cols();
        // The first filter is looser, 80% of min to 150% of max, so contours whose area changes a
        // little under approxPolyDP can still be tested against the exact range below.
        List<MatOfPoint2f> curves = filterFloatContoursByArea(cnts,(int)(0.8 * min), (int)(max * 1.5));
        for (MatOfPoint2f matOfPoint2f : curves) {
            // Simplifies each closed curve in place with a 2-pixel tolerance.
            Imgproc.approxPolyDP(matOfPoint2f,matOfPoint2f, 2, true);
        }

        cnts.clear();
        for (MatOfPoint2f pts : curves) {

            Point[] cnt = pts.toArray();
            MatOfPoint matOfPoint = new MatOfPoint(cnt);
            cnts.add(matOfPoint);

        }

        // Sorts largest first, so the first contour that passes the pixel test is the largest one.
        Collections.sort( cnts,new Comparator<MatOfPoint>() {
            public int compare(MatOfPoint d1, MatOfPoint d2) {
                int a1 = (int)  Imgproc.contourArea(d1);
                int a2 = (int)  Imgproc.contourArea(d2);
                return a2-a1;
            }
        });
        MatOfPoint resultCnt = null;
        for (int i = 0; i < cnts.size(); i++) {
            MatOfPoint cnt = cnts.get(i);
            int area = (int)  Imgproc.contourArea(cnt);

            // Only areas within min..max, inclusive, are checked inside.
            if (area >= min && area <= max) {
                Rect rect = Imgproc.boundingRect(cnt);
                // Crops the contour's bounding box from the clone. cropToRect may clamp the Rect
                // returned by boundingRect.
                Mat rectmat = cropToRect(cntimg, rect);
                if (rectmat.channels()!=1){
                    Imgproc.cvtColor(rectmat, rectmat, Imgproc.COLOR_BGR2GRAY, 1);
                }
                adaptiveBinarizeBlock(rectmat,rectmat,35);
                int[][] grid = toGrid(rectmat);


                Rect conditionsrc = new Rect();
                conditionsrc.x = 0;
                conditionsrc.y = 0;
                conditionsrc.width = rectmat.width();
                conditionsrc.height = rectmat.height();
                // A full-crop seed with caps equal to its size gives no growth, so the size is the
                // number of black pixels after thresholding.
                List<Point> pixels = growRegionColsExactStep(grid, 0, conditionsrc, conditionsrc.width, conditionsrc.height,1);
                // The contour passes when its box has more than 0.3*min black pixels. Example: min
                // 10000 needs over 3000.
                if (0.3* min  < (pixels.size())){
                    System.out.println("符合了大小"+pixels.size()*1.0f/min);
                    return cnt;
                }
                // When none passes, the last in-range contour examined, which is the smallest, is
                // returned; null if none was in range.
                resultCnt = cnt;
            }
        }

        return resultCnt;
    }

    public static void gammaCorrect(Mat img) {
        // A 256-entry table for Core.LUT, which needs an 8-bit image.
        Mat lookUpTable = new Mat(1, 256, CvType.CV_8UC1);
        lookUpTable.setTo(new Scalar(0));
        for (int i = 0; i < 256; i++) {
            // Output is 255*(1.1*i/255)^(10/7). Example: 128 maps to about 109, so midtones get
            // darker.
            lookUpTable.put(0, i, 255.0 * (Math.pow(i * 1.1 / 255.0, 10.0 / 7.0)));
        }
        // The lookup overwrites img in place.
        Core.LUT(img, lookUpTable, img);
    }


    public static int sharpness(Mat img){

        // 以Sobel梯度平方的均值作为清晰度
        Mat sobel = new Mat();
        // ddepth 0 is CV_8U with dx 0 and dy 1, so only vertical changes count. Negative
        // derivatives become 0 and large ones stop at 255.
        Imgproc.Sobel(img, sobel, 0, 1, 1);
        // Converted to int so the pixels can be read into an int[].
        sobel.convertTo(sobel, CvType.CV_32SC1);
        int[] srcpix = new int[(int) sobel.total()];
        sobel.get(0, 0, srcpix);
        int height = sobel.height();
        int width = sobel.width();
        double tmp = 0.0;
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                index = row * width + col;
                double diff = srcpix[index] - 0;
                tmp += diff * diff;
            }
        }

        // The mean squared gradient, truncated to int. Example: four pixels 0, 0, 10, 10 give
        // 200/4 = 50.
        return  (int)(tmp/(width*height));
    }


    /**
     * Grows rect by one strip in direction (1 up, 2 down, 3 left, 4 right; 0 copies it) and
     * puts only the new strip, clipped to cols x rows, in outrect. step is the strip thickness.
     * Callers scan outrect and read rect back for its new size.
     */
    public static void expandRect(Rect rect,Rect outrect,int direction,int step,int cols,int rows) {
        if (direction == 0) {  //不扩展，仅复制
            outrect.x = rect.x;
            outrect.y = rect.y;
            outrect.width = rect.width;
            outrect.height = rect.height;
        } else if (direction == 1) {  //上部向上延伸
            // Upward strip thickness: if rect.y - step ≤ 0 it is rect.y, otherwise step. Example:
            // y 2, step 3 gives a 2-row strip at row 0; y 0 gives an empty strip and leaves rect
            // unchanged.
            int flexY = rect.y - step <= 0 ? rect.y : step;//防止过度地延伸 如果 垂直y值已经为0，那么将进行修正
            outrect.x = rect.x;
            outrect.y = rect.y - flexY;
            outrect.height = flexY;
            outrect.width = rect.width;
            rect.y = rect.y - flexY;
            rect.height = rect.height + flexY;
        } else if (direction == 2) {  //底部向下延伸
            // Down, left and right always add the full step to rect, even past the grid; only
            // outrect is clipped further down.
            outrect.x = rect.x;
            outrect.y = rect.y + rect.height;
            outrect.height = step;
            outrect.width = rect.width;
            rect.height = rect.height + step;
        } else if (direction == 3) {  //左部向左延伸
            outrect.x = rect.x - step;
            outrect.y = rect.y;
            outrect.height = rect.height;
            outrect.width = step;
            rect.x = rect.x - step;
            rect.width = rect.width + step;
        } else if (direction == 4) {  //右部向右延伸
            outrect.x = rect.x + rect.width;
            outrect.y = rect.y;
            outrect.height = rect.height;
            outrect.width = step;
            rect.width = rect.width + step;
        }

        // x and y are clamped into 0..cols and 0..rows first, so the width and height checks
        // below work from a valid origin, and a strip wholly past the edge becomes empty.
        outrect.x = Math.max(outrect.x = Math.min(outrect.x, cols), 0);//修正x坐标轴
        outrect.y = Math.max(outrect.y = Math.min(outrect.y, rows), 0);//修正y坐标轴
        // If the strip passes the edge it is cut to cols-x. With cols 100, x 98 and width 3, the
        // width becomes 2.
        outrect.width = (outrect.x + outrect.width>cols) ? cols-outrect.x : outrect.width;
        // Rows use the same rule as columns: with rows 100, y 98 and height 3, the height becomes
        // 2.
        outrect.height = (outrect.y + outrect.height>rows) ? rows-outrect.y : outrect.height;
    }

    /**
     * 转为按[x][y]访问的二维数组
     * @return 以列为第一维的像素数组
     */
    public static int[][] toGridXY(Mat src) {
        // Grid in [x][y] order, first index the column. A colour src is turned to gray in place
        // first.
        if (src.channels()!=1)
        {
            convertChannels(src, src, 1);
        }
        // Converts to int to read the pixels, then back to CV_8UC1, so the caller's Mat ends
        // single-channel 8-bit whatever depth it had.
        src.convertTo(src, CvType.CV_32SC1);
        int[] srcpix = new int[(int) src.total()];
        int fromRows = src.height();
        int fromCols = src.width();
        int[][] transposed = new int[fromCols][fromRows];
        src.get(0, 0, srcpix);
        src.convertTo(src, CvType.CV_8UC1);

        for (int fromRow = 0; fromRow < fromRows; fromRow++) {
            for (int fromCol = 0; fromCol < fromCols; fromCol++) {
                // Example: with 3 columns, flat index 1*3+2 = 5 is stored at transposed[2][1].
                transposed[fromCol][fromRow] = srcpix[fromRow * fromCols + fromCol];
            }
        }
        return transposed;

    }

    /**
     * Gives the same [row][col] layout as toGrid; only the loop nesting differs. It changes src in
     * the same way.
     */
    public static int[][] toGridYX(Mat src) {
        if (src.channels()!=1)
        {
            convertChannels(src, src, 1);
        }
        src.convertTo(src, CvType.CV_32SC1);
        int[] srcpix = new int[(int) src.total()];
        int fromRows = src.height();
        int fromCols = src.width();
        int[][] transposed = new int[fromRows][fromCols];
        src.get(0, 0, srcpix);
        src.convertTo(src, CvType.CV_8UC1);

        for (int fromCol = 0; fromCol < fromCols; fromCol++) {
            for (int fromRow = 0; fromRow < fromRows; fromRow++) {
                transposed[fromRow][fromCol] = srcpix[fromRow * fromCols + fromCol];
            }
        }
        return transposed;

    }


    /**
     * Creates a grid (two-dimensional array, [row][col]) from a Mat.
     */
    public static int[][] toGrid(Mat src) {
        if (src.channels()!=1)
        {
            convertChannels(src, src, 1);
        }
        // As in toGridXY, src is left as CV_8UC1 after the read.
        src.convertTo(src, CvType.CV_32SC1);
        int[] srcpix = new int[(int) src.total()];
        int rows = src.height();
        int cols = src.width();
        int[][] grid = new int[rows][cols];
        src.get(0, 0, srcpix);
        src.convertTo(src, CvType.CV_8UC1);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                grid[row][col] = srcpix[row * cols + col];
            }
        }
        return grid;
    }

    public static Size estimateCardSize(List<Point> quad) {
        // Null or fewer than four points gives 0x0. With more than four, sortCorners returns the
        // list unsorted and its first four entries are used as they stand.
        if (quad == null || quad.size() < 4) return new Size(0,0);
        Size size = null;

        // With exactly four points, sortCorners also reorders the caller's list.
        List<Point> sortedQuad = sortCorners(quad);
        Point topLeft = sortedQuad.get(0);
        Point topRight = sortedQuad.get(1);
        Point bottomRight = sortedQuad.get(2);
        Point bottomLeft = sortedQuad.get(3);

        // Width is the mean of the top and bottom edges, and height the mean of the right and left
        // edges. Example: TL(0,0), TR(100,0), BR(100,60), BL(0,50) gives 100x55.
        double widthA = (distance(topRight, topLeft) + distance(bottomRight, bottomLeft)) / 2;
        double heightA = (distance(topRight, bottomRight) + distance(topLeft, bottomLeft)) / 2;
        size = new Size(widthA,heightA);

        return size;
    }

    public static void convertChannels(Mat srcBitmap, Mat dstBitmap, int toChannels) {
        if (srcBitmap == null) return;
        // Only COLOR_BGRA2GRAY is used. When the count already matches, dstBitmap is not written,
        // so binarize and adaptiveBinarize check channels before relying on dst.
        if (srcBitmap.channels()!= toChannels)
        Imgproc.cvtColor(srcBitmap, dstBitmap, Imgproc.COLOR_BGRA2GRAY, toChannels);

    }



    /**
     * A segment from HoughLinesP. Its fields can be reached within the package and changed.
     */
    public static class LineSegment{
        Point start;
        Point end;
        Point midpoint;

        public LineSegment(Point start, Point end) {
            this.start = start;
            this.end = end;
            // The midpoint is computed once here, so later changes to start or end leave it as it
            // was. sortLines orders by this value.
            this.midpoint = new Point((start.x+end.x)/2,(start.y+end.y)/2);
        }

    }

    public static boolean isPortrait(List<Point> quad){
        // Compares edge 0-1 with edge 0-3. With TL, TR, BR, BL order that is top width against
        // left height, so it is true for a quad wider than tall. The list needs at least four
        // points.
        return distance(quad.get(0),quad.get(1)) > distance(quad.get(0),quad.get(3));

    }
}

/*
 * Finds the four corners of an answer sheet in a photo, warps the sheet onto a fixed A3 or A4
 * size, and reads a QR code from regions near the top or bottom of the result. rectifySheet
 * downsamples, greys and binarizes a copy of the shared image field. It then runs a cascade of
 * corner finders: contour polygons, a morphology-cleaned retry and a line scan through
 * findCornersByLine, with CornerDetector refining the corners. It validates the quadrilateral,
 * chooses the output size from corner marker density, and warps. rectifyAndValidate stores the
 * corrected sheet back into image, and decodeSheet then searches that field for a code. The line
 * scans share Segment and LineGroup: short zero runs in a grid become segments, segments are
 * clustered into groups, the largest group is reduced to two points, and pairs of such lines are
 * intersected.
 */
package com.hw.hanvonpentech;

import com.google.zxing.Result;
import com.milera.iasnative.AppConfig;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 答题卡校正（四边形检测）
 */
public class AnswerSheetCorrector {

    /**
     * 未知答题卡
     */
    public static final int SHEET_UNKNOWN = 0;
    /**
     * A3 答题卡
     */
    public static final int SHEET_A3 = 1;
    /**
     * A4 答题卡
     */
    public static final int SHEET_A4 = 2;
    /**
     * A3 答题卡校正后的尺寸
     */
    public static final Size A3_SIZE = new Size(1200, 1700);
    /**
     * A4 答题卡校正后的尺寸
     */
    public static final Size A4_SIZE = new Size(800, 1200);
    public static final int ORIENTATION_UPRIGHT = 1;
    public static final int ORIENTATION_FLIPPED = 2;
    /**
     * Decoder used for every QR attempt in decodeHeaderCode and decodeFooterCode; it is set only
     * by the constructor.
     */
    private GridConverter decoder;

    /**
     * Working image shared by all steps. It starts as the constructor's source and is replaced by
     * the 90-degree turn in rectifySheet, by the corrected sheet in rectifyAndValidate, or in
     * debug mode by a colour copy of the binary image that the draw helpers mark.
     */
    private Mat image;

    /**
     * Compared against 3 in the corner cascade to select stricter area limits, a larger morphology
     * kernel, the line-scanning fallbacks and the side and angle checks. The default SHEET_A3
     * takes none of those branches, so only setSheetType(3) enables them.
     */
    private int sheetType = SHEET_A3;
    private int scanMode; // 1:优先扫描顶部条码， 其他:优先扫描底部条码
    private List<Integer> markerValues = new ArrayList<Integer>();// 四角区域的黑点数
    /**
     * Set when rectifySheet takes its fixed-size shortcut; rectifyAndValidate then skips the
     * marker check and the 180-degree turn for that image.
     */
    private boolean rotated = false;

    /**
     * 构造函数，必须提供一个图片
     */
    public AnswerSheetCorrector(Mat src, GridConverter decoder, int scanMode) {
        this.decoder = decoder;
        this.image = src;
        this.scanMode = scanMode;
    }

    /**
     * When false, every drawDebug helper returns without drawing, and rectifySheet neither swaps
     * image for the binary view nor returns early with it.
     */
    private boolean debugEnabled = false;

    private void drawDebugRect(Point p, int w, int h) {
        if (debugEnabled)
            Imgproc.rectangle(image, p, new Point(p.x + w, p.y + h), new Scalar(255, 0, 0));// 蓝色
    }

    private void drawDebugBox(Point p1, Point p2) {
        if (debugEnabled)
            Imgproc.rectangle(image, p1, p2, new Scalar(255, 0, 0));// 蓝色
    }

    /**
     * Scans each outer index from yst to yed-1 and, along it, the inner index from xed down to
     * xst+1, recording runs of zero cells as Segments. The runs are clustered by addSegmentToGroup
     * with direction 0, the group with the most segments is kept, and fitEdgePoints reduces it to
     * two points. Returns null when nothing was found or the best group has fewer than two
     * segments. The grid is read as grid[outer][inner], so the caller decides which image axis
     * each range covers.
     */
    private Point[] findRightEdge(int[][] grid, int yst, int yed, int xst, int xed, int direction) {
        List<LineGroup> groups = new ArrayList<>();
        LineGroup group = null;
        for (int y = yst; y < yed; y++) {
            int dotCount = 0;
            int segCount = 0;
            int savedJ = 0;
            // Walking downward, savedJ keeps the first and largest inner index of the current run,
            // so the segment below spans j+1 to savedJ once a non-zero cell ends the run.
            for (int j = xed; j > xst; j--) {
                if (grid[y][j] == 0) {
                    if (dotCount == 0) {
                        savedJ = j;
                    }
                    dotCount++;
                } else if (dotCount > 3 && dotCount < 12) {
                    Segment seg = new Segment(y, j + 1, y, savedJ);
                    group = addSegmentToGroup(groups, seg, 0);
                    dotCount = 0;
                    // After six segments on one line the rest of it is skipped, and y += 2 plus
                    // the loop step moves three lines ahead, which thins the sampling.
                    if (++segCount >= 6) {
                        y += 2;
                        break;
                    }
                } else {
                    dotCount = 0;
                }
            }

        }
        int index = 0;
        if (groups.size() == 0) {
            return null;
        }
        // Picks the group with the most segments; the strict comparison keeps the earliest group
        // on ties.
        int oldCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group.segments.size() > oldCount) {
                oldCount = group.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        List<Segment> segments = group.segments;
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            drawDebugPoint(new Point(seg.x1, seg.y1));
        }
        // fitEdgePoints averages one fewer segment than it is given when there are fewer than 60,
        // so one segment would leave it nothing to divide by.
        if (segments.size() < 2)
            return null;
        // maxCount 60 caps each averaging window at sixty segments.
        Point[] points = fitEdgePoints(segments, 60, direction);
        drawDebugPointArray(points);
        return points;
    }

    /**
     * Same scheme as findRightEdge with the axes swapped. For each outer index x in [xst, xed) it
     * walks i upward from yst, stores zero runs as Segment(savedI, x, i-1, x), clusters them with
     * direction 1, then fits the largest group. Returns null when no group, or only a one-segment
     * group, is found.
     */
    private Point[] findTopEdge(int[][] grid, int yst, int yed, int xst, int xed, int direction) {

        List<LineGroup> groups = new ArrayList<>();
        LineGroup group;
        for (int x = xst; x < xed; x++) {
            int dotCount = 0;
            int segCount = 0;
            int savedI = 0;
            for (int i = yst; i < yed; i++) {
                if (grid[i][x] == 0) {
                    if (dotCount == 0) {
                        savedI = i;
                    }
                    dotCount++;
                } else if (dotCount > 3 && dotCount < 12) {
                    // The run's start and end go into x1 and x2 while x goes into y1 and y2; since
                    // accepted runs are at least 4 cells long, x1 never equals x2 and Segment
                    // derives length and midX from the run ends.
                    Segment seg = new Segment(savedI, x, i - 1, x);
                    group = addSegmentToGroup(groups, seg, 1);
                    dotCount = 0;
                    if (++segCount >= 6) {
                        x += 2;
                        break;
                    }
                } else {
                    dotCount = 0;
                }
            }

        }
        int index = 0;
        if (groups.size() == 0) {
            return null;
        }
        int oldCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group.segments.size() > oldCount) {
                oldCount = group.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        List<Segment> segments = group.segments;
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            drawDebugPoint(new Point(seg.midX, seg.midY));
        }
        if (segments.size() < 2)
            return null;
        Point[] points = fitEdgePoints(segments, 60, direction);
        drawDebugPointArray(points);
        return points;
    }

    /**
     * Mirror of findTopEdge that walks i downward from yed to yst+1, so each line's first accepted
     * runs are those nearest yed. Segments hold i+1 and savedI as their first coordinates and are
     * clustered with direction 1.
     */
    private Point[] findBottomEdge(int[][] grid, int yst, int yed, int xst, int xed, int direction) {
        List<LineGroup> groups = new ArrayList<>();
        LineGroup group;
        for (int x = xst; x < xed; x++) {
            int dotCount = 0;
            int segCount = 0;
            int savedI = 0;
            for (int i = yed; i > yst; i--) {
                if (grid[i][x] == 0) {
                    if (dotCount == 0) {
                        savedI = i;
                    }
                    dotCount++;
                } else if (dotCount > 3 && dotCount < 12) {
                    Segment seg = new Segment(i + 1, x, savedI, x);
                    group = addSegmentToGroup(groups, seg, 1);
                    dotCount = 0;

                    if (++segCount >= 6) {
                        x += 2;
                        break;
                    }
                } else {
                    dotCount = 0;
                }

            }
        }
        int index = 0;
        if (groups.size() == 0) {
            return null;
        }
        int oldCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group.segments.size() > oldCount) {
                oldCount = group.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        List<Segment> segments = group.segments;
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            drawDebugPoint(new Point(seg.x1, seg.y1));
        }
        if (segments.size() < 2)
            return null;
        Point[] points = fitEdgePoints(segments, 60, direction);
        drawDebugPointArray(points);
        return points;
    }

    /**
     * Mirror of findRightEdge that walks the inner index upward from xst, so each line's first
     * accepted runs are those nearest xst. Segments run from savedJ to j-1 and are clustered with
     * direction 0.
     */
    private Point[] findLeftEdge(int[][] grid, int yst, int yed, int xst, int xed, int direction) {
        List<LineGroup> groups = new ArrayList<>();
        LineGroup group = null;
        for (int y = yst; y < yed; y++) {
            int dotCount = 0;
            int segCount = 0;
            int savedJ = 0;
            for (int j = xst; j < xed; j++) {
                if (grid[y][j] == 0) {
                    if (dotCount == 0) {
                        savedJ = j;
                    }
                    dotCount++;
                } else if (dotCount > 3 && dotCount < 12) {
                    Segment seg = new Segment(y, savedJ, y, j - 1);
                    group = addSegmentToGroup(groups, seg, 0);
                    dotCount = 0;
                    if (++segCount >= 6) {
                        y += 2;
                        break;
                    }
                } else {
                    dotCount = 0;
                }
            }

        }
        int index = 0;
        if (groups.size() == 0) {
            return null;
        }
        int oldCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group.segments.size() > oldCount) {
                oldCount = group.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        List<Segment> segments = group.segments;
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            drawDebugPoint(new Point(seg.midX, seg.midY));
        }
        if (segments.size() < 2)
            return null;
        Point[] points = fitEdgePoints(segments, 60, direction);
        drawDebugPointArray(points);
        return points;
    }

    /**
     * 检测矩形宽高比例是否符合要求
     */
    private boolean isRectRatioValid(List<Point> cornerPoints) {
        // Side lengths follow the caller's corner order: w1 and w2 join corners 0-3 and 1-2, h1
        // and h2 join corners 0-1 and 2-3. Each distance is truncated to int.
        int w1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(3));
        int w2 = (int) CardImageProcessor.distance(cornerPoints.get(1), cornerPoints.get(2));
        int h1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(1));
        int h2 = (int) CardImageProcessor.distance(cornerPoints.get(2), cornerPoints.get(3));
        // w is the mean of the 0-1 and 2-3 sides and h the mean of the other pair, and only their
        // ratio matters: it must fall in 1.35-1.75 or in 0.46-0.86. Means of 1000 and 700 give
        // 1.43 and pass; a square gives 1.0 and fails.
        int w = (h1 + h2) / 2;
        int h = (w1 + w2) / 2;
        double rectRate = w * 1.00 / h;
        System.out.println(w + "," + h + " RectRate:" + rectRate);
        if (w >= h) {
            if (rectRate > 1.35 && rectRate < 1.75) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rectRate < 0.86 && rectRate > 0.46) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Each pair of opposite sides must agree within a ratio of 0.85 to 1.18. Sides of 600 and 680
     * give 0.88 and pass, while 600 and 720 give 0.83 and fail. Only the sheetType 3 branch of
     * rectifySheet calls this.
     */
    private boolean isEdgeRatioValid(List<Point> cornerPoints) {
        int w1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(3));
        int w2 = (int) CardImageProcessor.distance(cornerPoints.get(1), cornerPoints.get(2));
        int h1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(1));
        int h2 = (int) CardImageProcessor.distance(cornerPoints.get(2), cornerPoints.get(3));
        double wr = w1 * 1.00 / w2;
        if (wr > 1.18 || wr < 0.85) {
            System.out.println("左右边框不正常");
            return false;
        }
        double hr = h1 * 1.00 / h2;
        if (hr > 1.18 || hr < 0.85) {
            System.out.println("上下边框不正常");
            return false;
        }

        return true;
    }

    /**
     * Sizes a marker square at 2.5% of the mean side length, crops one such square at each corner,
     * gamma-corrects it and counts dots with CardImageProcessor.countDots. The corner with the
     * highest count decides: in portrait a maximum at corner 0 or 2 means A3, in landscape a
     * maximum at corner 1 or 3 means A3, and anything else means A4. Every corner that reaches the
     * maximum counts, so all-zero counts give A3.
     */
    private int detectSheetType(Mat src, List<Point> cornerPoints) {

        boolean is_portrait = CardImageProcessor.isPortrait(cornerPoints);
        int w = src.width();
        int h = src.height();

        int w1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(3));
        int w2 = (int) CardImageProcessor.distance(cornerPoints.get(1), cornerPoints.get(2));
        int h1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(1));
        int h2 = (int) CardImageProcessor.distance(cornerPoints.get(2), cornerPoints.get(3));

        // The mean side is integer-divided before scaling: sides 800, 800, 600 and 600 give 700 *
        // 0.025 = 17.5, which is truncated to 17 pixels.
        int marker_size = (int) ((w1 + w2 + h1 + h2) / 4 * 0.025);

        List<Integer> list = new ArrayList<Integer>();

        // Corner 0's square starts 3 pixels up and left of it. Corners 1 and 2 shift left by
        // marker_size and corners 2 and 3 shift up by marker_size, each keeping a 3-pixel overlap
        // past the corner, and right or bottom starts are clamped so the square ends inside the
        // image.
        Point point = cornerPoints.get(0);
        int x1 = (int) point.x - 3;
        int y1 = (int) point.y - 3;
        int w3 = marker_size;
        int h3 = marker_size;
        Mat image1 = CardImageProcessor.cropRegion(src, x1, y1, w3, h3);

        point = cornerPoints.get(1);
        x1 = (int) point.x - marker_size + 3;
        if (x1 > w - marker_size)
            x1 = w - marker_size;
        y1 = (int) point.y - 3;
        w3 = marker_size;
        h3 = marker_size;
        Mat image2 = CardImageProcessor.cropRegion(src, x1, y1, w3, h3);

        point = cornerPoints.get(2);
        x1 = (int) point.x - marker_size + 3;
        if (x1 > w - marker_size)
            x1 = w - marker_size;
        y1 = (int) point.y - marker_size + 3;
        if (y1 > h - marker_size)
            y1 = h - marker_size;
        w3 = marker_size;
        h3 = marker_size;
        Mat image3 = CardImageProcessor.cropRegion(src, x1, y1, w3, h3);

        point = cornerPoints.get(3);
        x1 = (int) point.x - 3;
        y1 = (int) point.y - marker_size + 3;
        if (y1 > h - marker_size)
            y1 = h - marker_size;
        w3 = marker_size;
        h3 = marker_size;
        Mat image4 = CardImageProcessor.cropRegion(src, x1, y1, w3, h3);

        CardImageProcessor.gammaCorrect(image1);
        CardImageProcessor.gammaCorrect(image2);
        CardImageProcessor.gammaCorrect(image3);
        CardImageProcessor.gammaCorrect(image4);

        list.add(CardImageProcessor.countDots(image1));
        list.add(CardImageProcessor.countDots(image2));
        list.add(CardImageProcessor.countDots(image3));
        list.add(CardImageProcessor.countDots(image4));

        int max = maxOf(list);

        if (is_portrait) {
            if (list.get(0) == max || list.get(2) == max) {
                System.out.println("A3答题卡");
                return SHEET_A3;
            } else {
                System.out.println("A4答题卡");
                return SHEET_A4;
            }

        } else {
            if (list.get(1) == max || list.get(3) == max) {
                System.out.println("A3答题卡");
                return SHEET_A3;
            } else {
                System.out.println("A4答题卡");
                return SHEET_A4;
            }

        }
    }

    /**
     * 两个对角之和应在176到184度之间
     */
    private boolean isAngleValid(List<Point> cornerPoints) {

        // The 1-3 diagonal splits the quad into triangles 0-1-3 and 1-2-3, and the law of cosines
        // gives the angles at corners 0 and 2. For a rectangle with sides 300 and 400 and a 500
        // diagonal, cos = (300² + 400² - 500²) / (2·300·400) = 0, so each angle is 90 and the sum
        // is 180. Because the sides are truncated to int, sums near the 176-184 limits can shift
        // slightly.
        int w1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(3));
        int w2 = (int) CardImageProcessor.distance(cornerPoints.get(1), cornerPoints.get(2));
        int h1 = (int) CardImageProcessor.distance(cornerPoints.get(0), cornerPoints.get(1));
        int h2 = (int) CardImageProcessor.distance(cornerPoints.get(2), cornerPoints.get(3));
        int c = (int) CardImageProcessor.distance(cornerPoints.get(1), cornerPoints.get(3));
        double angle1 = computeAngle(w1, c, h1);
        double angle2 = computeAngle(w2, c, h2);
        double angleSum = angle1 + angle2;
        if (angleSum > 184 || angleSum < 176) {
            return false;
        } else {
            return true;
        }
    }

    private void drawDebugPointList(List<Point> points) {
        if (points == null)
            return;
        if (debugEnabled) {
            for (int i = 0; i < points.size(); i++) {
                Imgproc.circle(image, points.get(i), 1, new Scalar(0, 255, 0), 2);
            }
        }
    }

    private void drawDebugPoint(Point point) {
        if (debugEnabled)
            Imgproc.circle(image, point, 1, new Scalar(255, 0, 0), 2);
    }

    private void drawDebugPointArray(Point[] points) {
        if (points == null)
            return;
        if (debugEnabled) {
            for (int i = 0; i < points.length; i++) {
                Imgproc.circle(image, points[i], 1, new Scalar(255, 255, 0), 2);
            }
        }
    }

    // 余弦定理求side2所对的角
    private double computeAngle(int side1, int side2, int side3) {
        // The minus sign sits in the denominator, so this equals (side1² + side3² - side2²) /
        // (2·side1·side3). The squares are computed in int before the conversion to double.
        double cosValue = (side2 * side2 - side1 * side1 - side3 * side3) * 1.00 / (side1 * -2 * side3);
        double angle = Math.toDegrees(Math.acos(cosValue));
        System.out.println(angle);
        return angle;
    }

    /**
     * 查找答题卡四个边角的坐标
     */
    public static List<Point> findFourCorners(Mat src, int type) {
        // Finds contours in the binary image and keeps those whose area lies between a lower bound
        // (50% of the image when type is 3, otherwise 20%) and 95% of the image. Each kept contour
        // is simplified to a polygon, and the vertices of the chosen quadrilateral are returned.
        // selectQuadContour is tried first and selectSheetContourByArea second. An empty list
        // means no candidate, so callers test for size 4.
        System.out.println("findFourCorners");
        List<MatOfPoint> contours = new ArrayList<>();
        List<Point> cornerPoints = new ArrayList<Point>();
        Mat hierarchy = new Mat();
        // For a 900 x 1200 image the pixel count is 1,080,000, so the lower bound is 216,000
        // (540,000 for type 3) and the upper bound is 1,026,000.
        int imgArea = src.rows() * src.cols();
        int minArea;
        if (type == 3) {
            minArea = (int) (imgArea * 0.5);
        } else {
            minArea = (int) (imgArea * 0.2);
        }

        Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        int maxArea = (int) (imgArea * 0.95);
        List<MatOfPoint2f> curves = CardImageProcessor.filterFloatContoursByArea(contours, minArea, maxArea);

        System.out.println("curves " + curves.size());

        // Both selectors compare each candidate with the next smaller one, so fewer than two
        // contours cannot yield a result.
        if (curves.size() < 2)
            return cornerPoints;
        for (MatOfPoint2f contour : curves) {
            // The tolerance is 20% of the image width, which collapses an outline to only a few
            // vertices. The simplified points overwrite each contour in place, so the selectors
            // see the reduced polygons.
            Imgproc.approxPolyDP(contour, contour, 0.2 * src.cols(), true);
        }

        MatOfPoint points = null;

        points = selectQuadContour(curves);
        if (points == null) {
            System.out.println("再找一次边框");
            points = selectSheetContourByArea(curves);
        }

        if (points != null) {
            cornerPoints = points.toList();
        }
        return cornerPoints;
    }

    /**
     * Erodes and then dilates src in place with one square kernel, which is a morphological
     * opening, and reruns findFourCorners on the result. The kernel is sized from the longer image
     * side: a 1000-pixel side gives 10 pixels, or 12 when sheetType is 3.
     */
    private List<Point> findCornersMorph(Mat src) {
        int w1 = src.height();
        int h1 = src.width();
        int w = Math.max(w1, h1);
        int kSize = 0;
        if (sheetType == 3) {
            kSize = (int) (w * 0.012);
        } else {
            kSize = (int) (w * 0.01);
        }
        System.out.println("kSize=" + kSize);
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kSize, kSize));
        Imgproc.erode(src, src, element);
        Imgproc.dilate(src, src, element);
        return findFourCorners(src, sheetType);
    }

    /**
     * 按面积从大到小，选择宽高比符合答题卡且与下一个轮廓外接矩形面积相近的四边形作为答题卡轮廓
     */
    public static MatOfPoint selectSheetContourByArea(List<MatOfPoint2f> contours) {

        // Unlike selectQuadContour, this keeps every contour in the area sort but evaluates only
        // four-vertex ones, measuring them with CardImageProcessor.estimateCardSize.
        List<MatOfPoint> mcontours = new ArrayList<>();
        for (MatOfPoint2f contour : contours) {
            Point[] array = contour.toArray();
            mcontours.add(new MatOfPoint(array));
            System.out.println(array.length + "边形");
        }
        System.out.println("四边形数量:" + mcontours.size());
        // from large to small
        Collections.sort(mcontours, new Comparator<MatOfPoint>() {
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int area_1 = (int) Imgproc.contourArea(o1);
                int area_2 = (int) Imgproc.contourArea(o2);
                return area_2 - area_1;
            }
        });

        // The smallest contour is never evaluated because it has no smaller neighbour to compare
        // with.
        for (int i = 0; i < mcontours.size(); i++) {

            MatOfPoint p = mcontours.get(i);
            if (i == mcontours.size() - 1)
                break;

            if (p.toArray().length == 4) {

                List<Point> points = p.toList();
                Size size = CardImageProcessor.estimateCardSize(points);
                double w = size.width;
                double h = size.height;
                double wh;
                if (w > h) {
                    wh = h / w;
                } else {
                    wh = w / h;
                }
                System.out.println(size + "长方形:" + wh);
                // The short-to-long ratio must lie strictly between 0.5 and 0.85; a 700 x 1000
                // estimate gives 0.7 and moves on to the neighbour test.
                if (wh > 0.5 && wh < 0.85) {
                    System.out.println("可能是答题卡");
                    MatOfPoint p2 = mcontours.get(i + 1);
                    Rect rect1 = Imgproc.boundingRect(p);
                    Rect rect2 = Imgproc.boundingRect(p2);
                    int area1 = rect1.width * rect1.height;
                    int area2 = rect2.width * rect2.height;
                    System.out.println("area1=" + area1);
                    System.out.println("area2=" + area2);
                    // Bounding-box areas are compared here, and the neighbour may have any vertex
                    // count. With area1 = 1,000,000 and area2 = 950,000 the ratio is 0.95, so this
                    // contour is returned.
                    float r = area2 * 1f / area1;
                    if (r >= 0.94) {
                        return p;
                    }

                }

            }

        }

        return null;
    }

    /**
     * 按面积从大到小，选择与下一个四边形面积相近的四边形作为答题卡轮廓
     */
    public static MatOfPoint selectQuadContour(List<MatOfPoint2f> contours) {

        // Keeps only four-vertex contours and sorts them by area from largest to smallest. Returns
        // the first one whose next-smaller neighbour has at least 95% of its area, which is the
        // larger member of the first nearly equal pair. Returns null when there are fewer than two
        // quads or no pair qualifies.
        List<MatOfPoint> mcontours = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint2f contour = contours.get(i);

            Point[] array = contour.toArray();
            if (array.length == 4) {
                mcontours.add(new MatOfPoint(array));
            }
        }

        System.out.println("四边形数量:" + mcontours.size());
        if (mcontours.size() < 2)
            return null;

        // from large to small
        Collections.sort(mcontours, new Comparator<MatOfPoint>() {
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int area_1 = (int) Imgproc.contourArea(o1);
                int area_2 = (int) Imgproc.contourArea(o2);
                return area_2 - area_1;
            }
        });

        for (int i = 0; i < mcontours.size(); i++) {

            MatOfPoint p = mcontours.get(i);
            if (i == mcontours.size() - 1)
                break;

            MatOfPoint p2 = mcontours.get(i + 1);

            int area1 = (int) Imgproc.contourArea(p);
            int area2 = (int) Imgproc.contourArea(p2);
            // Areas of 500,000 and 480,000 give 0.96, so the larger quad is returned; areas of
            // 500,000 and 460,000 give 0.92 and the search moves to the next pair.
            float r = area2 * 1f / area1;
            if (r >= 0.95) {
                return p;
            }

        }

        return null;
    }

    /**
     * Returns dot counts for w-by-w squares at the top-left, top-right, bottom-right and
     * bottom-left of the image, in that order. rotateIfUpsideDown relies on indices 0 and 1 being
     * the two top patches. Each patch is gamma-corrected before counting.
     */
    private List<Integer> sampleCornerPatches(Mat src, int w) {
        List<Integer> list = new ArrayList<Integer>();
        Mat image1 = CardImageProcessor.cropRegion(src, 0, 0, w, w);
        Mat image2 = CardImageProcessor.cropRegion(src, src.width() - w, 0, w, w);
        Mat image3 = CardImageProcessor.cropRegion(src, src.width() - w, src.height() - w, w, w);
        Mat image4 = CardImageProcessor.cropRegion(src, 0, src.height() - w, w, w);

        CardImageProcessor.gammaCorrect(image1);
        CardImageProcessor.gammaCorrect(image2);
        CardImageProcessor.gammaCorrect(image3);
        CardImageProcessor.gammaCorrect(image4);
        list.add(CardImageProcessor.countDots(image1));
        list.add(CardImageProcessor.countDots(image2));
        list.add(CardImageProcessor.countDots(image3));
        list.add(CardImageProcessor.countDots(image4));

        return list;
    }

    /**
     * Reduces a group of segments to a line through two points: the first point averages the
     * leading segments and the second averages the trailing ones. Each segment contributes its
     * first endpoint when direct is 0 and its second endpoint otherwise. Integer sums are divided
     * with truncation.
     */
    private Point[] fitEdgePoints(List<Segment> segments, int maxCount, int direct) {
        Point[] points = new Point[2];
        int x = 0, y = 0, xn = 0, yn = 0, count;
        // With fewer segments than maxCount, one fewer than the total is used. With 10 segments
        // and maxCount 60, count becomes 9: the first point averages segments 0 to 8 and the
        // second averages 9 down to 1. A single segment would make count zero, which is why every
        // caller rejects groups smaller than two.
        if (maxCount > segments.size()) {
            maxCount = segments.size() - 1;
        }
        count = maxCount;
        if (direct == 0) {
            for (int i = 0; i < maxCount; i++) {
                Segment seg = segments.get(i);
                x += seg.x1;
                y += seg.y1;
            }
        } else {
            for (int i = 0; i < maxCount; i++) {
                Segment seg = segments.get(i);
                x += seg.x2;
                y += seg.y2;
            }
        }
        points[0] = new Point(x / count, y / count);
        // 计算末端的点
        count = maxCount;
        // savedI is the exclusive lower bound of the trailing window. With 100 segments and count
        // 60 it is 39, so segments 99 down to 40 are averaged; with exactly 60 segments it is -1,
        // and both points average all of them.
        int savedI = segments.size() - count - 1;
        if (direct == 0) {
            for (int i = segments.size() - 1; i > savedI; i--) {
                Segment seg = segments.get(i);
                xn += seg.x1;
                yn += seg.y1;
            }
        } else {
            for (int i = segments.size() - 1; i > savedI; i--) {
                Segment seg = segments.get(i);
                xn += seg.x2;
                yn += seg.y2;
            }
        }

        points[1] = new Point(xn / count, yn / count);
        return points;
    }

    /**
     * Starts from 0, so an empty list, or one holding only non-positive counts, yields 0.
     */
    private int maxOf(List<Integer> values) {
        int max = 0;
        for (int i = 0; i < values.size(); i++) {
            int val = values.get(i);
            if (val > max) {
                max = val;
            }
        }
        return max;
    }

    /**
     * Attaches a segment to the nearest existing group or starts a new one, and returns the group
     * it joined. With direction 0 only groups whose centerY is within 6 of the segment's midY
     * qualify; with direction 1 only groups whose centerX is within 6 of its midX. Among those,
     * the smallest Manhattan distance from segment midpoint to group centre wins.
     */
    private LineGroup addSegmentToGroup(List<LineGroup> groups, Segment segment, int direction) {
        LineGroup group, nearest = null;
        if (groups.size() == 0) {
            group = new LineGroup(segment);
            groups.add(group);
        } else {
            int y = segment.midY;
            int x = segment.midX;
            if (direction == 0) { // 找y坐标相近的group
                for (int i = 0; i < groups.size(); i++) {
                    group = groups.get(i);
                    if (Math.abs(y - group.centerY) > 6) { // y坐标间隔过大
                        continue;
                    }
                    if (nearest != null) {
                        // 取距离更近的一个，距离相同时取线段更多的
                        int gap = Math.abs(y - group.centerY) + Math.abs(x - group.centerX);
                        int gap2 = Math.abs(y - nearest.centerY) + Math.abs(x - nearest.centerX);
                        // A later group replaces the current choice only if it is strictly closer,
                        // or equally close with strictly more segments; otherwise the earlier
                        // group stays.
                        if (gap > gap2 || gap == gap2 && group.segments.size() <= nearest.segments.size()) {
                            continue;
                        }
                    }
                    nearest = group;
                }
            } else { // 找x坐标相近的group
                for (int i = 0; i < groups.size(); i++) {
                    group = groups.get(i);
                    if (Math.abs(x - group.centerX) > 6) { // x坐标间隔过大
                        continue;
                    }
                    if (nearest != null) {
                        // 取距离更近的一个，距离相同时取线段更多的
                        int gap = Math.abs(y - group.centerY) + Math.abs(x - group.centerX);
                        int gap2 = Math.abs(y - nearest.centerY) + Math.abs(x - nearest.centerX);
                        if (gap > gap2 || gap == gap2 && group.segments.size() <= nearest.segments.size()) {
                            continue;
                        }
                    }
                    nearest = group;
                }
            }
            // With no candidate inside the 6-pixel band the segment starts its own group, so one
            // line can split into several groups, and callers keep the largest.
            if (nearest == null) {
                group = new LineGroup(segment);
                groups.add(group);
            } else {
                nearest.addSegment(segment);
                group = nearest;
            }
        }
        return group;
    }

    // 计算两条线的交点
    private Point lineIntersection(Point p0, Point p1, Point p2, Point p3) {
        // Writes each line as A·x + B·y + C = 0 through its two points and solves the pair by
        // Cramer's rule. For the line through (0,10) and (100,10) and the line through (20,0) and
        // (20,100), D = -10000, x = -200000 / -10000 = 20 and y = -100000 / -10000 = 10.
        double A1 = p1.y - p0.y, B1 = p0.x - p1.x, C1 = p1.x * p0.y - p0.x * p1.y;
        double A2 = p3.y - p2.y, B2 = p2.x - p3.x, C2 = p3.x * p2.y - p2.x * p3.y;
        // D is zero for parallel or coincident lines; the division is in double, so it produces
        // infinity or NaN instead of throwing.
        double D = A2 * B1 - A1 * B2;
        double x = (C1 * B2 - C2 * B1) / D;
        double y = (A1 * C2 - A2 * C1) / D;
        // Coordinates are floored, so 20.9 becomes 20 and -0.5 becomes -1.
        x = Math.floor(x);
        y = Math.floor(y);
        return new Point(x, y);
    }

    /**
     * Returns true as soon as any stored patch count exceeds threshold; an empty markerValues
     * gives false.
     */
    private boolean hasMarkerAbove(int threshold) {
        for (int i = 0; i < markerValues.size(); i++) {
            int val = markerValues.get(i);
            if (val > threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the sampleCornerPatches order: when the densest patch is one of the two top ones (index
     * 0 or 1), the sheet is turned 180 degrees so that patch ends up at the bottom. A tie between
     * a top patch and a bottom patch still triggers the turn.
     */
    private Mat rotateIfUpsideDown(Mat src) {
        int val1 = markerValues.get(0);
        int val2 = markerValues.get(1);
        int val = maxOf(markerValues);
        if (val1 == val || val2 == val) {
            src = CardImageProcessor.rotateByRightAngle(src, 180);
        }
        return src;
    }

    // 扫描顶部区域的条码
    public Result decodeHeaderCode(Mat src) {
        // Tries a chain of crops and enhancements and returns the first non-null result from
        // decoder.decodeQrCode, or null. isA3Sheet sets the order: for A3 the top-right strip
        // turned by 270 degrees comes first and the top-left block is the fallback; for A4 the
        // order is reversed. The first region is tried plain, as a binarized copy, as a
        // gamma-corrected copy and finally darkened by strongBlack.
        Mat mat;
        Result result;

        if (isA3Sheet(src)) {
            System.out.println("isA3");
            // 截取右上角区域再旋转
            Rect rect = new Rect((int) (src.width() * 0.72), 10, (int) (src.width() * 0.28) - 20,
                    (int) (src.height() * 0.25));
            long t = System.currentTimeMillis();
            // The crop starts at 72% of the width and 10 pixels down and is 20 pixels narrower
            // than the remaining 28%. On a 1200 x 1700 sheet that gives x = 864, a width of 316
            // and a height of 425.
            mat = CardImageProcessor.cropToRect(src, rect);
            mat = CardImageProcessor.rotateByRightAngle(mat, 270);
            result = decoder.decodeQrCode(mat);
            if (result != null) {
                return result;
            }

            // If the unscaled crop fails, the doubled crop is tried and becomes the base for every
            // remaining attempt on this region.
            mat = CardImageProcessor.scale(mat, 2.0);
            result = decoder.decodeQrCode(mat);
            long t2 = System.currentTimeMillis();
            System.out.println("耗时4:" + (t2 - t));

            // Blur and adaptive binarization work on a clone, so later attempts still start from
            // the doubled grey crop.
            if (result == null) {
                System.out.println("二值化后扫一次");
                // 二值化扫描
                Mat temp4 = mat.clone();
                CardImageProcessor.blurImage(temp4, 3);
                int blockSize = 43;
                double clipLimit = 6.0;
                CardImageProcessor.adaptiveBinarize(temp4, temp4, blockSize, clipLimit);
                result = decoder.decodeQrCode(temp4);
            }

            if (result == null) {
                Mat temp4 = mat.clone();
                CardImageProcessor.gammaCorrect(temp4);
                result = decoder.decodeQrCode(temp4);
            }

            if (result == null) {
                // strongBlack alters mat itself; this is the last attempt on the region, so no
                // later step needs the unaltered crop.
                CardImageProcessor.strongBlack(mat, 70);
                result = decoder.decodeQrCode(mat);
            }

            if (result == null) {
                // Top-left fallback: x from 10% of the width, 10 pixels down, 45% wide and 17%
                // high. The crop is doubled and tried once, with no further enhancement.
                rect = new Rect((int) (src.width() * 0.1), 10, (int) (src.width() * 0.45), (int) (src.height() * 0.17));
                mat = CardImageProcessor.cropToRect(src, rect);
                mat = CardImageProcessor.scale(mat, 2.0);
                result = decoder.decodeQrCode(mat);
            }

        } else {
            System.out.println("isA4");
            // 左上角区域截图
            Rect rect = new Rect((int) (src.width() * 0.1), 10, (int) (src.width() * 0.45), (int) (src.height() * 0.17));
            // Unlike the A3 branch, the crop is doubled before the first try, and binarization
            // uses block size 39 instead of 43.
            mat = CardImageProcessor.cropToRect(src, rect);
            mat = CardImageProcessor.scale(mat, 2.0);
            result = decoder.decodeQrCode(mat);

            if (result == null) {
                System.out.println("二值化后扫一次");
                // 二值化扫描
                Mat temp4 = mat.clone();
                CardImageProcessor.blurImage(temp4, 3);
                int blockSize = 39;
                double clipLimit = 6.0;
                CardImageProcessor.adaptiveBinarize(temp4, temp4, blockSize, clipLimit);
                result = decoder.decodeQrCode(temp4);
            }

            if (result == null) {
                Mat temp4 = mat.clone();
                CardImageProcessor.gammaCorrect(temp4);
                result = decoder.decodeQrCode(temp4);
            }

            if (result == null) {
                CardImageProcessor.strongBlack(mat, 70);
                result = decoder.decodeQrCode(mat);
            }

            if (result == null) {
                // 右上角区域截图
                rect = new Rect((int) (src.width() * 0.72), 10, (int) (src.width() * 0.28) - 20,
                        (int) (src.height() * 0.25));

                // Scaling happens here before the 270-degree turn, the reverse of the A3 branch,
                // and this region gets only one try.
                mat = CardImageProcessor.cropToRect(src, rect);
                mat = CardImageProcessor.scale(mat, 2.0);
                mat = CardImageProcessor.rotateByRightAngle(mat, 270);
                result = decoder.decodeQrCode(mat);
            }
        }
        return result;
    }

    /**
     * Reads the current image field, so after rectifyAndValidate it works on the corrected sheet.
     * scanMode 1 tries the header first and the footer second, and any other value reverses the
     * order. Returns null when both fail.
     */
    public Result decodeSheet() {
        Result result = null;
        if (scanMode == 1) {
            result = decodeHeaderCode(image);
            if (result == null) {
                // 尝试扫底部条码
                result = decodeFooterCode(image);
            }
        } else {
            result = decodeFooterCode(image);
            // 尝试扫描顶部区域
            if (result == null) {
                result = decodeHeaderCode(image);
            }
        }
        return result;
    }

    /**
     * Crops the bottom 20% of the height over the left 60% of the width from x = 0, and makes a
     * single decode attempt with no scaling or enhancement.
     */
    public Result decodeFooterCode(Mat src) {
        // 左下角区域截图
        Rect rect = new Rect(0, (int) (src.height() * 0.8), (int) (src.width() * 0.6), (int) (src.height() * 0.2));
        Mat mat = CardImageProcessor.cropToRect(src, rect);
        Result result = decoder.decodeQrCode(mat);
        return result;
    }

    public void setSheetType(int type) {
        sheetType = type;
    }

    /**
     * Returns threshold divided by the shorter image side, truncated to two decimals. For a 3000 x
     * 4000 image and threshold 900 the raw 0.3 stays 0.3; for a 2448-pixel short side the raw
     * 0.3676 becomes 0.36. A result of 1 or more means no shrinking is needed.
     */
    public double computeScaleRatio(double threshold) {
        double rate = threshold / Math.min(image.width(), image.height());
        // Locale.US keeps a period as the decimal separator, which Double.parseDouble expects;
        // RoundingMode.FLOOR makes the cut a truncation instead of a rounding.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(2);
        df.setGroupingSize(0);
        df.setRoundingMode(RoundingMode.FLOOR);
        double value = Double.parseDouble(df.format(rate));
        return value;
    }

    /**
     * 识别四边形并变换
     */
    public Mat rectifySheet() {
        // Runs the corner cascade on a shrunken, blurred and binarized grey copy, maps the corners
        // back to full resolution, and warps image onto A3_SIZE or A4_SIZE. Returns null when
        // image is null or either side is 500 pixels or less, or when no acceptable quadrilateral
        // is found.
        long t0 = System.currentTimeMillis();
        if (image == null || image.width() <= 500 || image.height() <= 500) {
            return null;
        }

        Mat out = null;// 边缘校正后的图像
        // An image of exactly 1700 x 1200 (A3_SIZE on its side) is only turned by 90 degrees, and
        // one of exactly A4_SIZE is returned unchanged. Both set rotated, so rectifyAndValidate
        // skips its marker check for them.
        if (image.width() == A3_SIZE.height && image.height() == A3_SIZE.width) {
            out = CardImageProcessor.rotateByRightAngle(image, 90);
            image = out;
            rotated = true;
            return out;
        }

        if (image.width() == A4_SIZE.width && image.height() == A4_SIZE.height) {
            rotated = true;
            return image;
        }

        Mat src2 = new Mat();
        // AppConfig.currentMode 2 or 3 allows a 1000-pixel short side for detection; any other
        // mode uses 900.
        int mode = AppConfig.currentMode;
        double s = (mode == 2 || mode == 3) ? 1000 : 900;
        double scaleRatio = computeScaleRatio(s);
        // 图像较大时缩小分辨率，减少计算量
        if (scaleRatio < 1) {
            // Images are only ever shrunk; otherwise scaleRatio is reset to 1, so the later
            // division of corner coordinates leaves them unchanged.
            CardImageProcessor.scaleTo(image, src2, scaleRatio);
        } else {
            src2 = image.clone();
            scaleRatio = 1;
        }

        Mat binary = new Mat();

        // The conversion code expects four-channel BGRA whenever the image is not single-channel.
        if (src2.channels() != 1) {
            Imgproc.cvtColor(src2, src2, Imgproc.COLOR_BGRA2GRAY, 1);
        }

        CardImageProcessor.blurImage(src2, 3);

        // convert to binary
        int blockSize = 39;
        // src2 is later passed to detectSheetType, so the corner coordinates and the marker crops
        // share its reduced scale.
        CardImageProcessor.adaptiveBinarize(src2, binary, blockSize, 12);

        long t2 = System.currentTimeMillis();
        System.out.println(src2.width() + "," + src2.height() + " 预处理耗时:" + (t2 - t0));

        // binary is cloned for each detector because findContours and the morphology write into
        // their input.
        List<Point> cornerPoints = findFourCorners(binary.clone(), sheetType);

        // Taken when the contour search did not give four points. Only sheetType 3 tries the line
        // scan here, then refines its corners with CornerDetector and keeps the refined list only
        // if it also has four points.
        if (cornerPoints.size() != 4) {
            if (sheetType == 3) {
                System.out.println("边框断裂1");
                if (debugEnabled) {
                    image = binary.clone();
                    Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2RGBA, 4);
                }
                cornerPoints = findCornersByLine(binary.clone());
                if (cornerPoints.size() == 4) {
                    cornerPoints = CardImageProcessor.sortCorners(cornerPoints);
                    CornerDetector detector = new CornerDetector(image);
                    List<Point> list = detector.detectCorners(binary.clone(), cornerPoints);
                    drawDebugPointList(list);
                    System.out.println("新角:" + list.size());
                    if (list.size() == 4) {
                        cornerPoints = list;
                    }
                }
                // In debug mode the method stops here and returns the binary view with the corners
                // drawn, skipping validation and warping.
                if (debugEnabled) {
                    drawDebugPointList(cornerPoints);
                    return image;
                }
            }
        } else {
            // Four points that fail the proportion test are searched for again on a
            // morphologically opened copy, which may return any number of points.
            if (!isRectRatioValid(cornerPoints)) {
                System.out.println("不符合比例,可能边框断裂");
                cornerPoints = findCornersMorph(binary.clone());
            }
            if (debugEnabled) {
                image = binary.clone();
                Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2RGBA, 4);
            }
            // CornerDetector receives the sorted corners and a fresh binary copy; its list
            // replaces the corners only when it also holds four points.
            if (cornerPoints.size() == 4) {
                drawDebugPointList(cornerPoints);
                cornerPoints = CardImageProcessor.sortCorners(cornerPoints);
                CornerDetector detector = new CornerDetector(image);
                List<Point> list = detector.detectCorners(binary.clone(), cornerPoints);
                drawDebugPointList(list);
                if (list.size() == 4) {
                    cornerPoints = list;
                }
            } else if (sheetType == 3) {
                // When morphology also failed to give four points, sheetType 3 tries the line
                // scan; its corners are not refined on this path.
                System.out.println("边框断裂2");
                cornerPoints = findCornersByLine(binary.clone());
            }
        }

        t2 = System.currentTimeMillis();
        System.out.println("findFourCorners:" + (t2 - t0));

        // Last resort for every sheet type: another opening pass on a fresh copy, which may be the
        // second such pass.
        if (cornerPoints.size() != 4) {
            cornerPoints = findCornersMorph(binary.clone());
            t2 = System.currentTimeMillis();
            System.out.println("findFourCorners2:" + (t2 - t0));
        }

        if (cornerPoints.size() == 4) {
            cornerPoints = CardImageProcessor.sortCorners(cornerPoints);
            // Only sheetType 3 applies the opposite-side and angle checks, and failing either one
            // ends the method with null.
            if (sheetType == 3) {
                if (!isEdgeRatioValid(cornerPoints)) {
                    System.out.println("不符合比例,边框识别失败");
                    return null;
                } else if (!isAngleValid(cornerPoints)) {
                    System.out.println("角度不符合比例,边框识别失败");
                    return null;
                }
            }

            // detectSheetType measures on src2, so it has to run before the corners are scaled
            // back below.
            int type = detectSheetType(src2, cornerPoints);
            if (debugEnabled) {
                drawDebugPointList(cornerPoints);
                return image;
            }
            Size dest_size = null;
            if (type == AnswerSheetCorrector.SHEET_A3) {
                dest_size = A3_SIZE;
            } else {
                dest_size = A4_SIZE;
            }

            // The points are changed in place by dividing by the shrink factor: with scaleRatio
            // 0.3, a corner at x = 270 maps to 900 in the full image.
            for (int i = 0; i < cornerPoints.size(); i++) {
                Point point = cornerPoints.get(i);
                point.x = Math.round(point.x / scaleRatio);
                point.y = Math.round(point.y / scaleRatio);
            }

            // 校正
            out = CardImageProcessor.warpToCorners(image, cornerPoints, dest_size);
            long t21 = System.currentTimeMillis();
            System.out.println("校正耗时:" + (t21 - t0));
            return out;
        }

        return null;

    }

    // 校正图像并检查是否为答题卡，成功时保存校正后的图像
    public boolean rectifyAndValidate() {
        // Warped images must have at least one 30-pixel corner patch with a dot count above 225,
        // or false is returned. On success image holds the corrected sheet, turned 180 degrees if
        // needed.
        Mat temp = rectifySheet();
        if (temp == null) {
            return false;
        }
        if (!rotated) {
            // The counts are stored in markerValues because hasMarkerAbove and rotateIfUpsideDown
            // read them from there straight after.
            markerValues = sampleCornerPatches(temp, 30);
            if (!hasMarkerAbove(225)) {
                System.out.println("校正的不是答题卡");
                return false;
            }
            temp = rotateIfUpsideDown(temp);
        }
        image = temp;
        return true;
    }

    /**
     * Finds the sheet frame by scanning the binary grid for short zero runs that cross each border
     * line. Runs in the top 20% and bottom 20% are gathered column by column, and runs in the left
     * 20% and right 20% row by row. Each border's runs are clustered, the largest cluster is
     * fitted to two points, and the four lines are intersected into top-left, top-right,
     * bottom-right and bottom-left corners. Any failure returns an empty list.
     */
    public List<Point> findCornersByLine(Mat src) {
        long t = System.currentTimeMillis();
        System.out.println("findFourCornersByLine");
        List<Point> cornerPoints = new ArrayList<Point>();
        List<LineGroup> groups = new ArrayList<>();
        // The loops index the grid as grid[column][row], with the first index bounded by the width
        // and the second by the height.
        int[][] grid = CardImageProcessor.toGridXY(src);
        int w = src.width();
        int h = src.height();
        // The 8-pixel margin keeps every scan off the outermost pixels of the image.
        int offset = 8;
        int right = w - offset;
        int bottom = h - offset;
        int left = offset;
        int top = offset;
        int i, j;
        // 左侧边界：从左向右找到第一列零值点少于高度30%的位置，找不到时为0
        for (i = left; i < right; i++) {
            int dotCount = 0;
            for (j = top; j < bottom; j++) {
                if (grid[i][j] == 0) {
                    dotCount++;
                }
            }
            if (dotCount < h * 0.3) {
                left = i;
                break;
            }
        }
        if (i >= right) {
            left = 0;
        }
        // 右侧边界：从右向左找到第一列零值点少于高度30%的位置，找不到时为0
        int right_limit = (int) (w * 0.8);
        for (i = right; i > right_limit; i--) {
            int dotCount = 0;
            for (j = top; j < bottom; j++) {
                if (grid[i][j] == 0) {
                    dotCount++;
                }
            }
            if (dotCount < h * 0.3) {
                right = i;
                break;
            }
        }
        // A right bound of 0 leaves the column loops from left to right with nothing to do, so the
        // first scan finds no groups and an empty list is returned.
        if (i <= right_limit) {
            right = 0;
        }
        // 顶部边界：在右侧区域从上向下找到第一行零值点少于宽度30%的位置，找不到时为0
        for (j = top; j < bottom; j++) {

            int dotCount = 0;
            for (i = right_limit; i < w - offset; i++) {
                if (grid[i][j] == 0) {
                    dotCount++;
                }
            }
            if (dotCount < w * 0.3) {
                top = j;
                break;
            }
        }
        if (j >= bottom) {
            top = 0;
        }
        // 底部边界：在右侧区域从下向上找到第一行零值点少于宽度30%的位置，找不到时为0
        for (j = bottom; j > offset; j--) {
            int dotCount = 0;
            for (i = right_limit; i < w - offset; i++) {
                if (grid[i][j] == 0) {
                    dotCount++;
                }
            }
            if (dotCount < w * 0.3) {
                bottom = j;
                break;
            }

        }
        if (j <= offset) {
            bottom = 0;
        }
        // Top border: each column is walked downward from top to 20% of the height, and the
        // vertical zero runs found are grouped by y with direction 0.
        int scanLimit = (int) (h * 0.2);
        int dotCount;
        int savedJ = 0;
        LineGroup lastGroup = null;
        for (i = left; i < right; i++) {
            dotCount = 0;
            int segCount = 0;
            outloop: for (j = top; j < scanLimit; j++) {
                if (grid[i][j] == 0) {
                    if (dotCount == 0) {
                        savedJ = j;
                    }
                    dotCount++;
                } else {
                    // Runs of 4 to 11 cells always count. The next branch also accepts runs of
                    // exactly 3 cells when the last group's centerY is within 4 of the row where
                    // the run ended.
                    if (dotCount > 3 && dotCount < 12) {
                        Segment seg = new Segment(i, savedJ, i, j - 1);
                        lastGroup = addSegmentToGroup(groups, seg, 0);
                        dotCount = 0;
                        // i += 2 changes the outer column variable, so after six segments the scan
                        // jumps three columns ahead.
                        if (++segCount >= 6) {
                            i += 2;
                            break outloop;
                        }
                    } else if (lastGroup != null && dotCount > 2 && dotCount <= 3) { // 较短的线段，靠近上一组时也计入
                        if (Math.abs(lastGroup.centerY - j) < 4) { // 和之前的线在y坐标相差不大
                            Segment seg = new Segment(i, savedJ, i, j - 1);
                            lastGroup = addSegmentToGroup(groups, seg, 0);
                            dotCount = 0;
                            if (++segCount >= 6) {
                                i += 2;
                                break outloop;
                            }
                        } else {
                            dotCount = 0;
                        }
                    } else {
                        dotCount = 0;
                    }
                }

            }

        }
        int index = 0;
        if (groups.size() == 0) {
            return cornerPoints;
        }
        int oldCount = 0;
        for (i = 0; i < groups.size(); i++) {
            LineGroup group0 = groups.get(i);
            if (group0.segments.size() > oldCount) {
                oldCount = group0.segments.size();
                index = i;
            }
        }
        LineGroup group = groups.get(index);
        List<Segment> segments = group.segments;
        if (segments.size() < 2)
            return cornerPoints;
        // Direction 0 averages each segment's first endpoint, which is the top cell of its run.
        Point[] edgePoints1 = fitEdgePoints(segments, 60, 0);
        drawDebugPointArray(edgePoints1);

        groups.clear();
        // Bottom border: j is now the column and i the row, walked upward from bottom to 80% of
        // the height. Segments store i - 1 and savedJ as their y values and are grouped by y.
        scanLimit = (int) (h * 0.8);
        lastGroup = null;

        for (j = left; j < right; j++) {
            dotCount = 0;
            int segCount = 0;
            outloop: for (i = bottom; i > scanLimit; i--) {
                if (grid[j][i] == 0) {
                    if (dotCount == 0) {
                        savedJ = i;
                    }
                    dotCount++;
                } else {
                    if (dotCount > 3 && dotCount < 12) {
                        Segment seg = new Segment(j, i - 1, j, savedJ);
                        lastGroup = addSegmentToGroup(groups, seg, 0);
                        dotCount = 0;
                        if (++segCount >= 6) {
                            j += 2;
                            break outloop;
                        }
                    } else if (lastGroup != null && dotCount > 2 && dotCount <= 3) { // 较短的线段，靠近上一组时也计入
                        if (Math.abs(lastGroup.centerY - i) < 4) { // 和之前的线在y坐标相差不大
                            Segment seg = new Segment(j, i - 1, j, savedJ);
                            lastGroup = addSegmentToGroup(groups, seg, 0);
                            dotCount = 0;
                            if (++segCount >= 6) {
                                j += 2;
                                break outloop;
                            }
                        } else {
                            dotCount = 0;
                        }
                    } else {
                        dotCount = 0;
                    }
                }

            }
        }
        index = 0;
        if (groups.size() == 0) {
            return cornerPoints;
        }
        oldCount = 0;
        for (i = 0; i < groups.size(); i++) {
            LineGroup group0 = groups.get(i);
            if (group0.segments.size() > oldCount) {
                oldCount = group0.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        segments = group.segments;
        if (segments.size() < 2)
            return cornerPoints;
        // Direction 1 averages second endpoints, i.e. savedJ, the lowest zero cell of each run.
        Point[] edgePoints3 = fitEdgePoints(segments, 60, 1);
        drawDebugPointArray(edgePoints3);

        groups.clear();
        // Left border: each row is walked rightward from left to 20% of the width, horizontal runs
        // are grouped by x with direction 1, and the line is fitted from the left ends of the
        // runs.
        scanLimit = (int) (w * 0.2);
        lastGroup = null;

        for (i = top; i < bottom; i++) {
            dotCount = 0;
            int segCount = 0;
            outloop: for (j = left; j < scanLimit; j++) {
                if (grid[j][i] == 0) {
                    if (dotCount == 0) {
                        savedJ = j;
                    }
                    dotCount++;
                } else if (dotCount > 3 && dotCount < 12) {
                    Segment seg = new Segment(savedJ, i, j - 1, i);
                    lastGroup = addSegmentToGroup(groups, seg, 1);

                    if (++segCount >= 6) {
                        i += 2;
                        break outloop;
                    }

                    dotCount = 0;
                } else if (lastGroup != null && dotCount > 2 && dotCount <= 3) { // 较短的线段，靠近上一组时也计入
                    if (Math.abs(lastGroup.centerX - j) < 4) { // 和之前的线在x坐标相差不大
                        Segment seg = new Segment(savedJ, i, j - 1, i);
                        lastGroup = addSegmentToGroup(groups, seg, 1);
                        if (++segCount >= 6) {
                            i += 2;
                            break outloop;
                        }
                        dotCount = 0;
                    } else {
                        dotCount = 0;
                    }
                } else {
                    dotCount = 0;
                }

            }

        }
        index = 0;
        if (groups.size() == 0) {
            return cornerPoints;
        }
        oldCount = 0;
        for (i = 0; i < groups.size(); i++) {
            LineGroup group0 = groups.get(i);
            if (group0.segments.size() > oldCount) {
                oldCount = group0.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        segments = group.segments;
        if (segments.size() < 2)
            return cornerPoints;
        Point[] edgePoints2 = fitEdgePoints(segments, 60, 0);
        drawDebugPointArray(edgePoints2);

        groups.clear();
        // Right border: each row is walked leftward from right to right_limit (80% of the width),
        // and runs are grouped by x. The line is fitted from savedJ, the rightmost cell of each
        // run, stored as the second endpoint.
        scanLimit = right_limit;
        drawDebugBox(new Point(scanLimit, top), new Point(right, bottom));
        lastGroup = null;
        // 右侧边线，从右向左扫描
        for (j = top; j < bottom; j++) {
            dotCount = 0;
            int segCount = 0;
            outloop: for (i = right; i > scanLimit; i--) {
                if (grid[i][j] == 0) {
                    if (dotCount == 0) {
                        savedJ = i;
                    }
                    dotCount++;
                } else {
                    if (dotCount > 3 && dotCount < 12) {
                        Segment seg = new Segment(i - 1, j, savedJ, j);
                        lastGroup = addSegmentToGroup(groups, seg, 1);
                        dotCount = 0;
                        if (++segCount >= 6) {
                            j += 2;
                            break outloop;
                        }
                    } else if (lastGroup != null && dotCount > 2 && dotCount <= 3) { // 较短的线段，靠近上一组时也计入
                        if (Math.abs(lastGroup.centerX - i) < 4) { // 和之前的线在x坐标相差不大
                            Segment seg = new Segment(i - 1, j, savedJ, j);
                            lastGroup = addSegmentToGroup(groups, seg, 1);
                            dotCount = 0;
                            if (++segCount >= 6) {
                                j += 2;
                                break outloop;
                            }
                        } else {
                            dotCount = 0;
                        }
                    } else {
                        dotCount = 0;
                    }
                }

            }
        }
        index = 0;
        if (groups.size() == 0) {
            return cornerPoints;
        }
        oldCount = 0;
        for (i = 0; i < groups.size(); i++) {
            LineGroup group0 = groups.get(i);
            if (group0.segments.size() > oldCount) {
                oldCount = group0.segments.size();
                index = i;
            }
        }
        group = groups.get(index);
        segments = group.segments;
        if (segments.size() < 2)
            return cornerPoints;

        Point[] points = fitEdgePoints(segments, 60, 1);
        drawDebugPointArray(points);

        // 四点求交
        Point p0, p1, p2, p3;
        // Top is crossed with left, top with right, right with bottom, and left with bottom,
        // giving the top-left, top-right, bottom-right, bottom-left order.
        p0 = lineIntersection(edgePoints1[0], edgePoints1[1], edgePoints2[0], edgePoints2[1]);
        cornerPoints.add(p0);
        p1 = lineIntersection(edgePoints1[0], edgePoints1[1], points[0], points[1]);
        cornerPoints.add(p1);
        p2 = lineIntersection(points[0], points[1], edgePoints3[0], edgePoints3[1]);
        cornerPoints.add(p2);
        p3 = lineIntersection(edgePoints2[0], edgePoints2[1], edgePoints3[0], edgePoints3[1]);
        cornerPoints.add(p3);
        // Intersections up to 6 pixels outside the image are pulled onto its edge, and anything
        // further out discards all four corners. For w = 1000, x = 1004 becomes 1000, while x =
        // 1010 gives an empty list.
        double err = 6;
        for (i = 0; i < cornerPoints.size(); i++) {
            Point point = cornerPoints.get(i);
            if (point.x > w && point.x <= w + err) {
                point.x = w;
            }
            if (point.y > h && point.y <= h + err) {
                point.y = h;
            }
            if (point.x < 0 && point.x >= -err) {
                point.x = 0;
            }
            if (point.y < 0 && point.y >= -err) {
                point.y = 0;
            }
            if (point.x > w || point.y > h || point.x < 0 || point.y < 0) {

                System.out.println("坐标错误:" + point);
                return new ArrayList<Point>();
            }
        }
        long t2 = System.currentTimeMillis();
        System.out.println("耗时:" + (t2 - t));
        return cornerPoints;
    }

    /**
     * Refines four approximate corners, in the order given, by fitting two edge lines in windows
     * around each one with the findRightEdge, findTopEdge, findBottomEdge and findLeftEdge
     * helpers, then intersecting them. For each corner the second window is recentred on the mean
     * coordinate of the first fitted line. Points are appended one corner at a time and the method
     * returns early when a fit fails, so callers must check for four points; corners must hold at
     * least four entries.
     */
    public List<Point> refineCornersByLine(Mat src, List<Point> corners) {
        long t = System.currentTimeMillis();
        System.out.println("findFourCornersByLineCorners");
        List<Point> cornerPoints = new ArrayList<Point>();
        int[][] grid = CardImageProcessor.toGridXY(src);
        int w = src.width();
        int h = src.height();
        int x1, x2, y1, y2;
        // Windows reach 140 pixels to one side of the corner and 40 or 50 to the other, clamped to
        // the grid. Each edge finder's first range bounds the grid's first index.
        Point p = corners.get(0);
        x1 = Math.max((int) (p.x - 50), 0);
        x2 = Math.min((int) (p.x + 140), w - 1);
        y1 = Math.max((int) (p.y - 40), 0);
        y2 = Math.min((int) (p.y + 140), h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] edgePoints1 = findRightEdge(grid, x1, x2, y1, y2, 0);
        if (edgePoints1 == null) {
            return cornerPoints;
        }
        // The mean y of the two fitted points becomes the centre of the next window's y range,
        // from 40 above to 140 below.
        int bottom = (int) ((edgePoints1[0].y + edgePoints1[1].y) / 2);
        y1 = Math.max(bottom - 40, 0);
        y2 = Math.min(bottom + 140, h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] edgePoints2 = findBottomEdge(grid, x1, x2, y1, y2, 0);
        if (edgePoints2 == null)
            return cornerPoints;

        cornerPoints.add(lineIntersection(edgePoints1[0], edgePoints1[1], edgePoints2[0], edgePoints2[1]));

        p = corners.get(1);
        x1 = Math.max((int) (p.x - 140), 0);
        x2 = Math.min((int) (p.x + 50), w - 1);
        y1 = Math.max((int) (p.y - 40), 0);
        y2 = Math.min((int) (p.y + 140), h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] edgePoints3 = findRightEdge(grid, x1, x2, y1, y2, 0);
        if (edgePoints3 == null)
            return cornerPoints;

        bottom = (int) ((edgePoints3[0].y + edgePoints3[1].y) / 2);
        y1 = Math.max(bottom - 40, 0);
        y2 = Math.min(bottom + 140, h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] points = findTopEdge(grid, x1, x2, y1, y2, 1);
        if (points == null) {
            return cornerPoints;
        }

        cornerPoints.add(lineIntersection(edgePoints3[0], edgePoints3[1], points[0], points[1]));

        p = corners.get(2);
        x1 = Math.max((int) (p.x - 140), 0);
        x2 = Math.min((int) (p.x + 50), w - 1);
        y1 = Math.max((int) (p.y - 140), 0);
        y2 = Math.min((int) (p.y + 50), h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] edgePoints4 = findTopEdge(grid, x1, x2, y1, y2, 1);
        if (edgePoints4 == null) {
            return cornerPoints;
        }

        // For the third and fourth corners, the mean x of the first fitted line recentres the x
        // range instead.
        bottom = (int) ((edgePoints4[0].x + edgePoints4[1].x) / 2);
        x1 = Math.max(bottom - 140, 0);
        x2 = Math.min(bottom + 50, w - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] points2 = findLeftEdge(grid, x1, x2, y1, y2, 1);
        if (points2 == null) {
            return cornerPoints;
        }

        cornerPoints.add(lineIntersection(edgePoints4[0], edgePoints4[1], points2[0], points2[1]));

        p = corners.get(3);
        x1 = Math.max((int) (p.x - 50), 0);
        x2 = Math.min((int) (p.x + 140), w - 1);
        y1 = Math.max((int) (p.y - 140), 0);
        y2 = Math.min((int) (p.y + 50), h - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] edgePoints5 = findBottomEdge(grid, x1, x2, y1, y2, 0);
        if (edgePoints5 == null) {
            return cornerPoints;
        }

        bottom = (int) ((edgePoints5[0].x + edgePoints5[1].x) / 2);
        x1 = Math.max(bottom - 50, 0);
        x2 = Math.min(bottom + 140, w - 1);
        drawDebugBox(new Point(x1, y1), new Point(x2, y2));
        Point[] points3 = findLeftEdge(grid, x1, x2, y1, y2, 1);
        if (points3 == null) {
            return cornerPoints;
        }
        cornerPoints.add(lineIntersection(edgePoints5[0], edgePoints5[1], points3[0], points3[1]));

        // Any corner past the width or height empties the whole result; this loop checks only
        // those two upper limits.
        for (int i = 0; i < cornerPoints.size(); i++) {
            drawDebugPoint(cornerPoints.get(i));
            Point point = cornerPoints.get(i);
            if (point.x > w || point.y > h) {
                return new ArrayList<Point>();
            }
        }

        long t2 = System.currentTimeMillis();
        System.out.println("findFourCornersByLineCorners耗时:" + (t2 - t));
        return cornerPoints;
    }

    public Mat getImage() {
        return image;
    }

    /**
     * Compares dot counts in two gamma-corrected 30-pixel squares, 2 pixels in from the
     * bottom-left and bottom-right corners. The sheet counts as A3 only when the left square has
     * strictly more dots, so a tie or a null image leads decodeHeaderCode to its A4 order.
     */
    public boolean isA3Sheet(Mat src) {
        if (src == null)
            return false;
        int marker_size = 30;
        int xCenter1 = 2; // 左下
        int yCenter1 = src.height() - marker_size - 2; // 左下
        int xCenter2 = src.width() - marker_size - 2;
        int yCenter2 = src.height() - marker_size - 2; // 右下角
        Mat image1 = CardImageProcessor.cropRegion(src, xCenter1, yCenter1, marker_size, marker_size);
        Mat image2 = CardImageProcessor.cropRegion(src, xCenter2, yCenter2, marker_size, marker_size);
        CardImageProcessor.gammaCorrect(image1);
        CardImageProcessor.gammaCorrect(image2);
        int count1 = CardImageProcessor.countDots(image1);
        int count2 = CardImageProcessor.countDots(image2);
        if (count1 > count2)

        {
            return true;
        }
        return false;
    }

    /**
     * A run of grid cells given by two endpoints. When x1 equals x2 it is vertical with length y2
     * - y1, otherwise horizontal with length x2 - x1; the midpoint uses integer halving, so
     * (5,10)-(5,17) gives length 7 and midpoint (5,13).
     */
    public static class Segment {
        public int x1, y1, x2, y2;
        public int midX, midY;
        public int length;

        public Segment(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            if (x1 == x2) {
                length = y2 - y1;
                midY = y1 + (length / 2);
                midX = x1;
            } else {
                length = x2 - x1;
                midX = x1 + (length / 2);
                midY = y1;
            }
        }
    }

    /**
     * Cluster of segments taken to lie on one border line, with a slowly moving centre that
     * addSegmentToGroup measures distances against; the seed segment is also the first member.
     */
    public static class LineGroup {
        public List<Segment> segments = new ArrayList<Segment>();
        public Segment seed;
        public int centerX = 0, centerY = 0;

        public LineGroup(Segment seed) {
            this.seed = seed;
            addSegment(seed);
        }

        public void addSegment(Segment seg) {
            segments.add(seg);
            // After the first segment, the centre moves at most one pixel per axis toward the
            // average of itself and the new midpoint: a centre y of 100 and a midpoint of 110 give
            // a target of 105, so centerY becomes 101. A centerX of 0 or less counts as unset, and
            // both centre coordinates are copied from the segment.
            if (centerX > 0) {
                // 中心每次最多向新线段中点移动1
                int temp = (seg.midX + centerX) / 2;
                if (centerX > temp) {
                    centerX--;
                } else if (centerX < temp) {
                    centerX++;
                }
                temp = (seg.midY + centerY) / 2;
                if (centerY > temp) {
                    centerY--;
                } else if (centerY < temp) {
                    centerY++;
                }
            } else {
                centerX = seg.midX;
                centerY = seg.midY;
            }
        }
    }

}

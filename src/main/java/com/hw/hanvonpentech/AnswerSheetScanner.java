/*
 * Finds an answer sheet in a camera image and reads its QR code. preprocessImage shrinks the
 * image, converts it to gray, blurs and binarizes it, keeps the binary copy as the stored image,
 * and calls findFourCorners on a clone. findFourCorners collects short black runs near each border
 * and groups them into candidate lines. It fits one line per side from the largest group and
 * intersects the lines into four corners, drawing marks onto the stored image. decode then reads
 * QR regions at the top and bottom of the stored image through the GridConverter, in an order set
 * by sheetType. Several helpers count dots in small corner squares to tell sheet kinds or
 * orientation apart.
 */
package com.hw.hanvonpentech;

import com.google.zxing.Result;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import com.milera.iasnative.AppConfig;

public class AnswerSheetScanner {

    public static final int TYPE_UNKNOWN  = 0;
    public static final int TYPE_A3 = 1;
    public static final int TYPE_A4 = 2;

    public static final int ORDER_A3_FIRST = 1;
    public static final int ORDER_A4_FIRST = 2;
    public static final Size STANDARD_SIZE = new Size(1200, 1700);
    public static final Size COMPACT_SIZE = new Size(800, 1200);

    /**
     * decode tries the top regions first only when this equals TYPE_A3; any other value,
     * TYPE_UNKNOWN included, tries the bottom region first.
     */
    private int sheetType;




    /**
     * Per-corner dot counts in the order top-left, top-right, bottom-right, bottom-left, read by
     * orientImage and anyCountAbove. orientImage needs at least two entries.
     */
    private List<Integer> cornerCounts = new ArrayList<>();

    /**
     * Holds the input image until preprocessImage replaces it with the binarized copy, which
     * findFourCorners then turns into a colour canvas for its marks.
     */
    private Mat image;

    private int mode =ORDER_A3_FIRST;

    private GridConverter reader ;

   public AnswerSheetScanner( Mat image,GridConverter reader,int sheetType){

       this.reader=reader;
       this.image=image;
       this.sheetType = sheetType;
   }
  /**
   * corners must come in the order top-left, top-right, bottom-right, bottom-left, which is the
   * order findFourCorners returns. In portrait the sheet counts as A3 when the top-left or
   * bottom-right square holds the largest dot count. In landscape it is A3 when the top-right or
   * bottom-left square does. Every other case is A4, and ties with the maximum favour A3.
   */
  private int detectCardType(Mat matDilate, List<Point> corners) {
      boolean isPortrait = CardImageProcessor.isPortrait(corners);
      // Averages the left, right, top and bottom edge lengths, truncating each distance to an int
      // before summing.
      int w = ((int)CardImageProcessor.distance(corners.get(0), corners.get(3)) + (int)CardImageProcessor.distance(corners.get(1), corners.get(2)) + (int)CardImageProcessor.distance(corners.get(0), corners.get(1)) + (int)CardImageProcessor.distance(corners.get(2), corners.get(3)))/4;
      // The square side is 2.5% of that average, for example edges averaging 800 give w = 20.
      w =(int)(w*0.025);
      System.out.println("width="+w);
     // This local list shadows the field, so the field cornerCounts is not changed here.
     List<Integer> cornerCounts = new ArrayList<>();
      Point point1 = corners.get(0);
      Mat leftTopRect = CardImageProcessor.cropRegion(matDilate, (int)point1.x, (int)point1.y, w, w);
      Point point2 = corners.get(1);
      // Each square is shifted by w towards the inside of the quadrilateral so that it covers the
      // area just inside its corner.
      Mat rightTopRect = CardImageProcessor.cropRegion(matDilate,(int)point2.x - w, (int)point2.y, w, w);
      Point point3 = corners.get(2);
      Mat rightBottomRect = CardImageProcessor.cropRegion(matDilate, (int)point3.x - w, (int)point3.y - w, w, w);
      Point point4 = corners.get(3);
      Mat leftBottomRect = CardImageProcessor.cropRegion(matDilate, (int)point4.x, (int)point4.y - w, w, w);


      CardImageProcessor.gammaCorrect(leftTopRect);
      CardImageProcessor.gammaCorrect(rightTopRect);
      CardImageProcessor.gammaCorrect(rightBottomRect);
      CardImageProcessor.gammaCorrect(leftBottomRect);

      cornerCounts.add(CardImageProcessor.countDots(leftTopRect));

      cornerCounts.add(CardImageProcessor.countDots(rightTopRect));

      cornerCounts.add(CardImageProcessor.countDots(rightBottomRect));

      cornerCounts.add(CardImageProcessor.countDots(leftBottomRect));

      // maxValue starts from 0, so when every count is 0 the maximum is 0 and the top-left test
      // already matches.
      int dotmax = maxValue(cornerCounts);
      if (isPortrait == true)
      {
          if ((cornerCounts.get(0) == dotmax || cornerCounts.get(2) == dotmax))
          {
              System.out.println("A3答题卡");
              return TYPE_A3;
          }
          else
          {
              System.out.println("A4答题卡");
              return TYPE_A4;
          }
      }
      else {
          if ((cornerCounts.get(1) == dotmax || cornerCounts.get(3) == dotmax))
          {
              System.out.println("A3答题卡");
              return TYPE_A3;
          }
          else {
              System.out.println("A4答题卡");
              return TYPE_A4;
          }
      }

  }

    private void drawPoint(Point point) {
        Imgproc.circle(this.image, point, 1, new Scalar(255, 0, 0), 1);
    }

    /**
     * A null array is ignored. The thicker circles set line end estimates apart from the corner
     * points that drawPoint marks.
     */
    private void drawPoints(Point[] points) {

        if(points == null)
            return;

        for(int i = 0; i < points.length; i++) {
            Imgproc.circle(this.image, points[i], 1, new Scalar(255, 0, 0), 5);
        }
    }

    /**
     * Returns dot counts for squares of the given side at the four image corners, in the order
     * top-left, top-right, bottom-right, bottom-left.
     */
    private List<Integer> cornerDarkness(Mat img, int side) {

        List<Integer> cornerCnts = new ArrayList<Integer>();


        // The four squares sit flush with the image edges, so side must not exceed the image width
        // or height.
        Mat rect1 = CardImageProcessor.cropRegion(img, 0, 0, side, side);
        Mat rect2 = CardImageProcessor.cropRegion(img, img.width() - side, 0, side, side);
        Mat rect3 = CardImageProcessor.cropRegion(img, img.width() - side, img.height() - side, side, side);
        Mat rect4 = CardImageProcessor.cropRegion(img, 0, img.height() - side, side, side);

        CardImageProcessor.gammaCorrect(rect1);
        CardImageProcessor.gammaCorrect(rect2);
        CardImageProcessor.gammaCorrect(rect3);
        CardImageProcessor.gammaCorrect(rect4);



        cornerCnts.add(CardImageProcessor.countDots(rect1));
        cornerCnts.add(CardImageProcessor.countDots(rect2));
        cornerCnts.add(CardImageProcessor.countDots(rect3));
        cornerCnts.add(CardImageProcessor.countDots(rect4));

        return cornerCnts;
    }

    /**
     * Estimates the two ends of a line from its segments, which arrive in scan order. p[0]
     * averages the first threshold segments and p[1] the last threshold segments. mode 0 takes
     * segment starts; any other value takes segment ends. With 100 segments and maxCount 60, p[0]
     * uses indices 0..59 and p[1] uses 40..99, so the two sets overlap whenever the list holds
     * fewer than twice threshold.
     */
    private Point[] computeLineEnds(List<Segment> contour, int maxCount, int mode) {

        Point[] p = new Point[2];
        int threshold = maxCount;

        // A list shorter than maxCount is cut to size - 1 segments per end, but at least 1.
        if(threshold > contour.size()) {
            threshold = Math.max(contour.size() - 1, 1);
        }

        int x_total = 0, y_total = 0;

        if(mode == 0) {
            for(int i = 0; i < threshold; i++) {
                Segment s = contour.get(i);
                x_total += s.startX;
                y_total += s.startY;
            }
        } else {
            for(int i = 0; i < threshold; i++) {
                Segment s = contour.get(i);
                x_total += s.endX;
                y_total += s.endY;
            }
        }

        // Integer division truncates the averages to whole pixels.
        p[0] = new Point(x_total / threshold, y_total / threshold);

        x_total = 0;
        y_total = 0;

        // The loop visits indices size-1 down to size-threshold, which is exactly threshold
        // segments. With 100 segments and threshold 60, start is 39 and i runs from 99 to 40.
        int start = contour.size() - threshold - 1;

        if(mode == 0) {
            for(int i = contour.size() - 1; i > start; i--) {
                Segment s = contour.get(i);
                x_total += s.startX;
                y_total += s.startY;
            }
        } else {
            for(int i = contour.size() - 1; i > start; i--) {
                Segment s = contour.get(i);
                x_total += s.endX;
                y_total += s.endY;
            }
        }

        p[1] = new Point(x_total / threshold, y_total / threshold);

        return p;
    }



    /**
     * Returns 0 for an empty list, and also when no value is above 0.
     */
    private int maxValue(List<Integer> value) {
        int max = 0;

        for(int i = 0; i < value.size(); i++) {
            if(value.get(i) > max) {
                max = value.get(i);
            }
        }

        return max;
    }


    /**
     * Assigns a segment to the closest candidate line or starts a new one. With orientation 0,
     * candidates are groups whose centerY lies within 6 pixels of the segment's midY; with any
     * other value the test uses centerX. Among candidates the smallest Manhattan distance from the
     * segment middle to the group centre wins. On an equal distance the group with more segments
     * wins, and on equal sizes the earlier group stays.
     */
    private void addSegment(List<SegmentGroup> target, Segment s, int orientation) {

        SegmentGroup addToGroup = null;

        int mid_y = s.midY;
        int mid_x = s.midX;

        // The first segment always starts the first group.
        if(target.size() == 0) {
            target.add(new SegmentGroup(s));
            return;
        }

        if(orientation == 0) {
            for (int i = 0; i < target.size(); i++) {
                SegmentGroup sg=target.get(i);

                 if (Math.abs(mid_y - sg.centerY) <= 6) {


                    if( addToGroup==null) {
                       addToGroup=sg;
                   }
                   else if ((Math.abs(mid_x - sg.centerX))+ Math.abs(mid_y - sg.centerY) <((Math.abs(mid_x -addToGroup.centerX)+ Math.abs(mid_y - addToGroup.centerY)))) {
                        addToGroup=sg;
                    }
                   else if ((Math.abs(mid_x - sg.centerX))+ Math.abs(mid_y - sg.centerY) == ((Math.abs(mid_x -addToGroup.centerX)+ Math.abs(mid_y - addToGroup.centerY)))) {
                        if(sg.segments.size()>addToGroup.segments.size()){
                                      addToGroup=sg;
                           }
                    }
                }
            }

        } else {
            for(int i = 0; i < target.size(); i++) {
                SegmentGroup sg = target.get(i);
               if(Math.abs(mid_x - sg.centerX) <= 6) {
                   if(addToGroup==null) {
                       addToGroup=sg;
                   } else
                    if ((Math.abs(mid_x - sg.centerX))+ Math.abs(mid_y - sg.centerY) <((Math.abs(mid_x -addToGroup.centerX)+ Math.abs(mid_y - addToGroup.centerY)))) {

                        addToGroup=sg;
                    }
                    else if ((Math.abs(mid_x - sg.centerX))+ Math.abs(mid_y - sg.centerY) ==(Math.abs(mid_x -addToGroup.centerX)+ Math.abs(mid_y - addToGroup.centerY))) {
                        if(sg.segments.size()>addToGroup.segments.size()){
                            addToGroup=sg;

                           }
                    }

                }
            }
        }

        if(addToGroup == null) {

            target.add(new SegmentGroup(s));


        } else {

            addToGroup.add(s);
        }
    }


    // Intersection of the line through a and b with the line through c and d, rounded down.
    private Point intersect(Point a, Point b, Point c, Point d) {
        // When the two lines are parallel the denominator is 0, and the double division yields
        // infinity or NaN rather than throwing.
        double denominator = (b.x - a.x) * (c.y - d.y) - (d.x - c.x) * (a.y - b.y);

        double x = Math.floor(
                ((c.y * d.x - c.x * d.y) * (b.x - a.x) - (a.y * b.x - a.x * b.y) * (d.x - c.x)) / denominator);

        double y = Math.floor(
                ((b.x * a.y - a.x * b.y) * (c.y - d.y) - (c.y * d.x - c.x * d.y) * (a.y - b.y)) / denominator);

        return new Point(x, y);
    }

    /**
     * Prints each count it checks and stops at the first one above threshold. It returns false for
     * an empty list.
     */
    private boolean anyCountAbove(int threshold) {
        for(int i = 0; i < cornerCounts.size(); i++) {
            System.out.println(cornerCounts.get(i));
            if(cornerCounts.get(i) > threshold) {
                return true;
            }
        }

        return false;
    }


    /**
     * Turns the image 180 degrees when the darkest corner is top-left or top-right, at index 0 or
     * 1. Otherwise it returns the same Mat instance without copying.
     */
    private Mat orientImage(Mat image) {

        int max = maxValue(cornerCounts);
        if(cornerCounts.get(0) != max && cornerCounts.get(1) != max) {
            return image;
        }

        Mat m = CardImageProcessor.rotateByRightAngle(image, 180);

        return m;
    }
    /**
     * Gives the scale factor that would bring the shorter side to b, truncated to two decimals.
     * For example, a shorter side of 2448 with b 900 gives 0.3676… and then 0.36. The US locale
     * makes the decimal separator a point that parseDouble can read, and grouping size 0 keeps
     * separators out of the formatted number.
     */
    public double roundRatio(double b) {
        double r = b / Math.min(image.width(), image.height());
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(2);
        df.setGroupingSize(0);
        df.setRoundingMode(RoundingMode.FLOOR);
        r = Double.parseDouble(df.format(r));
        return r;

    }

        public Mat preprocessImage() {

             long t = System.currentTimeMillis();

            // Images with either side of 500 pixels or less are rejected with null.
            if (image == null || image.width() <= 500 || image.height() <= 500) {
                return null;
            }

            Mat positive = new Mat();

            double b = 900;


            // The target short side is 900, or 1000 when AppConfig.currentMode is 2 or 3.
            if (AppConfig.currentMode==2||AppConfig.currentMode==3){
                b=1000;
            }



            double ratio = roundRatio(b);
            if (ratio < 1) {
                // Only reduces size. An image whose short side is already at or below the target
                // is cloned unchanged.
                CardImageProcessor.scaleTo(image, positive,ratio);
            } else {
                positive = image.clone();
            }
            Mat  positive1 = new Mat();

            if (positive.channels()!=1){
                // A multi-channel input is assumed to be BGRA and is reduced to one gray channel
                // in place.
                Imgproc.cvtColor(positive,positive ,Imgproc.COLOR_BGRA2GRAY, 1);

            }

            CardImageProcessor.blurImage(positive,3);
            CardImageProcessor. adaptiveBinarize(positive,positive1, 45, 12);

            System.out.println(positive.width() + "," + positive.height() + " 预处理耗时:" + (System.currentTimeMillis() - t));
            // The binary image must become the stored image before findFourCorners runs, because
            // that method converts the stored image to colour and draws on it. Passing a clone
            // keeps the corner search working on unmarked pixels. The returned corners are
            // discarded.
            this.image = positive1;

            findFourCorners(positive1.clone());

            System.out.println("findFourCorners:" + (System.currentTimeMillis() - t));
            System.out.println("校正耗时:" + (System.currentTimeMillis() - t));



         // Returns the blurred grayscale image, not the binarized one kept in the stored image.
         return positive;

    }

    /**
     * True only means preprocessing ran; it does not say whether any corners were found.
     */
    public boolean tryPreprocess() {

        Mat image = preprocessImage();

        if(image != null) {
            return true;
        }

        return false;
    }

    /**
     * The stored image must be single-channel before this call, since it is converted with
     * GRAY2BGRA. pix is indexed [x][y], and a value of 0 counts as black. The method returns an
     * empty list as soon as any side yields no segments. Otherwise it returns four corners in the
     * given image's coordinates.
     */
    public List<Point> findFourCorners(Mat image) {

        // the stored image becomes a colour canvas for the debug marks
        Mat canvas = this.image;
        Imgproc.cvtColor(canvas, canvas, Imgproc.COLOR_GRAY2BGRA, 4);

        long t = System.currentTimeMillis();
        System.out.println("findFourCornersByLine");

        final int line_black_cnt = 6;



        List<Point> corners = new ArrayList<Point>();
        List<SegmentGroup> groups = new ArrayList<SegmentGroup>();

        int [][] pix= CardImageProcessor.toGridXY(image);

        int imageWidth=image.width();
        int imageHeight=image.height();

        int x_limit=imageWidth-15;
        int y_limit=imageHeight-15;
        // The right-border search stops at 72% of the width. The top and bottom border tests count
        // black pixels only in the columns from here to x_limit.
        int x_right_start=(int)(imageWidth*0.72);

        // left border: first column from the left with less than a fifth of its pixels black, else 0
        int x_min_pad;
        for(x_min_pad=15;x_min_pad<x_limit;x_min_pad++){
            int wh=0;
            for(int y_s=15;y_s<y_limit;y_s++){
                if( pix[x_min_pad][y_s]==0)
                    wh++;
            }
            if(wh<imageHeight*0.2)
                break;
        }
        if(x_min_pad>=x_limit)
            x_min_pad=0;

        // right border: same test, scanning from the right edge towards the middle
        int x_max_pad;
        for(x_max_pad=x_limit;x_max_pad>x_right_start;x_max_pad--){
            int wh=0;
            for(int y_s=15;y_s<y_limit;y_s++){
                if( pix[x_max_pad][y_s]==0)
                    wh++;
            }
            if(wh<imageHeight*0.2)
                break;
        }
        // A fallback of 0 makes the column loops below run zero times, so the top search finds
        // nothing and the method returns an empty list. A y_max_pad of 0 empties the left and
        // right row loops in the same way.
        if(x_max_pad<=x_right_start)
            x_max_pad=0;

        // top border: rows tested on the right part of the image only
        int y_min_pad;
        for(y_min_pad=15;y_min_pad<y_limit;y_min_pad++){
            int wh=0;
            for(int x_s=x_right_start;x_s<x_limit;x_s++){
                if( pix[x_s][y_min_pad]==0)
                    wh++;
            }
            if(wh<imageWidth*0.2)
                break;
        }
        if(y_min_pad>=y_limit)
            y_min_pad=0;

        // bottom border: same rows test, scanning upwards
        int y_max_pad;
        for(y_max_pad=y_limit;y_max_pad>15;y_max_pad--){
            int wh=0;
            for(int x_s=x_right_start;x_s<x_limit;x_s++){
                if( pix[x_s][y_max_pad]==0)
                    wh++;
            }
            if(wh<imageWidth*0.2)
                break;
        }
        if(y_max_pad<=15)
            y_max_pad=0;

        // top line: short vertical black runs in the upper part of each column
        for(int x_s=x_min_pad;x_s<(x_max_pad);x_s+=1){
            int ss=0;
            int start_y=0;
            int found=0;
             for(int  y_s=y_min_pad;y_s<(int)(imageHeight*0.28);y_s++){

                if(pix[x_s][y_s]==0){
                 if(ss==0)
                 start_y=y_s;
                 ss++;
                }
                else{
                    if(ss>3&&ss<12){

                        // The segment spans the black pixels of the run. For example, black pixels
                        // at y 100 to 105 give a segment from 100 to 105 with midY 102.
                        addSegment(groups, new Segment(x_s, start_y, x_s, y_s - 1), 0);
                        found++;

                     if(found>=line_black_cnt){

                         x_s+=2;
                            break;
                      }
                   }
                    ss=0;
                }
            }
       }
        if(groups.size()==0){
            return corners;
        }

        // The group with the most segments is taken as the line; on a tie the earliest group wins.
        int max_depth=0;
        int l=0;
         for(int x=0;x<groups.size();x++){
            SegmentGroup s=groups.get(x);
           if(s.segments.size()>max_depth){
               max_depth=s.segments.size();
               l=x;
            }
         }


        List<Segment> topSegments=groups.get(l).segments;
        // Segments sit in column order, so top[0] averages the leftmost starts and top[1] the
        // rightmost. Mode 0 uses each run's topmost pixel.
        Point[] top = computeLineEnds(topSegments, 60, 0);
        drawPoints(top);

        groups.clear();
        // bottom line: scan each column upwards from the bottom border
        for(int x_s=x_min_pad;x_s<(x_max_pad);x_s+=1){
            int ss=0;
            int start_y=0;
            int found=0;
            for(int  y_s=y_max_pad;y_s>(int)(imageHeight*0.72);y_s--){

                if(pix[x_s][y_s]==0){
                    if(ss==0)
                        start_y=y_s;
                    ss++;
                }
                else{
                    if(ss>3&&ss<12){

                        addSegment(groups, new Segment(x_s, y_s -1, x_s, start_y), 0);
                        found++;



                        if(found>=line_black_cnt){
                            x_s+=2;
                            break;
                        }
                    }
                    ss=0;
                }
            }
        }
        if(groups.size()==0){
            return corners;
        }

        max_depth=0;
        l=0;
        for(int x=0;x<groups.size();x++){
            SegmentGroup s=groups.get(x);
            if(s.segments.size()>max_depth){
                max_depth=s.segments.size();
                l=x;
            }
        }

        List<Segment> bottomSegments=groups.get(l).segments;
        // Mode 1 averages segment ends, which here are the lowest black pixels of the runs.
        Point[] bottom = computeLineEnds(bottomSegments, 60, 1);
        drawPoints(bottom);

        groups.clear();

        // left line: short horizontal black runs in the left part of each row
        for(int y_s=y_min_pad;y_s<(y_max_pad);y_s+=1){
            int ss=0;
            int start_x=0;
            int found=0;
            for(int  x_s=x_min_pad;x_s<(int)(imageWidth*0.28);x_s++){

                if(pix[x_s][y_s]==0){
                    if(ss==0)
                        start_x=x_s;
                    ss++;
                }
                else{
                    if(ss>3&&ss<12){

                        addSegment(groups, new Segment(start_x, y_s, x_s-1, y_s), 1);
                        found++;



                        if(found>=line_black_cnt){
                            y_s+=2;
                            break;
                        }
                    }
                    ss=0;
                }
            }
        }

        if(groups.size()==0){
            return corners;
        }

        max_depth=0;
        l=0;
        for(int x=0;x<groups.size();x++){
            SegmentGroup s=groups.get(x);
            if(s.segments.size()>max_depth){
                max_depth=s.segments.size();
                l=x;
            }
        }

        List<Segment> leftSegments=groups.get(l).segments;
        // Mode 0 takes segment starts, which are the leftmost black pixels of the runs.
        Point[] left= computeLineEnds(leftSegments, 60, 0);
        drawPoints(left);

        groups.clear();
        // right line: scan each row leftwards from the right border
        for(int y_s=y_min_pad;y_s<(y_max_pad);y_s+=1){
            int ss=0;
            int start_x=0;
            int found=0;
            for(int  x_s=x_max_pad;x_s>(int)(imageWidth*0.72);x_s--){

                if(pix[x_s][y_s]==0){
                    if(ss==0)
                        start_x=x_s;
                    ss++;
                }
                else{
                    if(ss>3&&ss<12){

                        addSegment(groups, new Segment(x_s-1, y_s, start_x, y_s), 1);
                        found++;
                        if(found>=line_black_cnt){
                            y_s+=2;
                            break;
                        }
                     }
                    ss=0;
                }
            }
        }
        if(groups.size()==0){
            return corners;
        }

        max_depth=0;
        l=0;
        for(int x=0;x<groups.size();x++){
            SegmentGroup s=groups.get(x);
            if(s.segments.size()>max_depth){
                max_depth=s.segments.size();
                l=x;
            }
        }

        List<Segment> rightSegments=groups.get(l).segments;
        Point[] right= computeLineEnds(rightSegments, 60, 1);
        drawPoints(right);


        // Corners are added in the order top-left, top-right, bottom-right, bottom-left, which is
        // the order detectCardType expects.
        corners.add(intersect(top[0], top[1], left[0], left[1]));
        corners.add(intersect(top[0], top[1], right[0], right[1]));
        corners.add(intersect(right[0], right[1], bottom[0], bottom[1]));
        corners.add(intersect(left[0], left[1], bottom[0], bottom[1]));
        for(int i = 0; i < corners.size(); i++) {
            Point  pt =corners.get(i);
            drawPoint(pt);

         }


        System.out.println("耗时:" + (System.currentTimeMillis() - t));

    return corners;
    }


    public Mat getImage() {
        return image;
    }




    /**
     * Compares dot counts in two 30 by 30 squares set 2 pixels in from the bottom-left and
     * bottom-right corners. The sheet counts as A3 only when the left square has strictly more
     * dots. Equal counts and a null sheet give false.
     */
    public boolean isA3Sheet(Mat sheet) {

        if (sheet == null) {
            return false;
        }

        Rect left = new Rect(2, sheet.height() - 30 - 2, 30, 30);
        Rect right = new Rect(sheet.width() - 30 - 2, sheet.height() - 30 - 2, 30, 30);
        Mat leftRect = CardImageProcessor.cropRegion(sheet,left.x,left.y,30,30);
        Mat rightRect = CardImageProcessor.cropRegion(sheet,right.x,right.y,30,30);
        CardImageProcessor.gammaCorrect(leftRect);
        CardImageProcessor.gammaCorrect(rightRect);
        int leftPot=CardImageProcessor.countDots(leftRect);
        int rightPot=CardImageProcessor.countDots(rightRect);


        if (leftPot > rightPot) {
            return true;
        }
        if (leftPot < rightPot) {
            return false;
        }
        return false;
    }




    /**
     * Returns the first non-null decode and otherwise null. For A3 it tries the top-right region,
     * rotated 270, as is, then scaled by 2, then binarized, then gamma corrected, then darkened
     * with strongBlack, and finally the top-left region. For A4 it tries the top-left variants
     * first and the top-right region last.
     */
    public Result decodeTop(Mat matImage) {

        Result zxingResult =null;

        if ( isA3Sheet( matImage ) ) {

            System.out.println( "isA3" );

            // For a width of 1000 this gives x = 720 and width 260, which ends 20 pixels before
            // the right edge. The height covers the top quarter starting at y 10.
            Rect rect = new Rect( (int) ( matImage.width() * 0.72), 10, (int) ( matImage.width() * 0.28 ) - 20, (int) ( matImage.height() * 0.25 ) );

            final long t = System.currentTimeMillis();
            Mat topRight=CardImageProcessor.cropToRect(matImage, rect);
            topRight=CardImageProcessor.rotateByRightAngle(topRight,270);
            zxingResult = reader.decodeQrCode( topRight );

            if( zxingResult != null )
                return zxingResult;

            Mat zoomed=CardImageProcessor.scale(topRight,2.0);
            zxingResult = reader.decodeQrCode( zoomed );
             System.out.println("耗时4:" + (System.currentTimeMillis() - t));

            if( zxingResult == null ) {
                System.out.println("二值化后扫一次");
                Mat binarized = zoomed.clone();
                CardImageProcessor.blurImage(binarized, 3);
                CardImageProcessor.adaptiveBinarize(binarized,binarized,43,6);

                zxingResult = reader.decodeQrCode( binarized );
            }

            if( zxingResult == null ) {

                Mat gammaCopy = zoomed.clone();
                CardImageProcessor.gammaCorrect( gammaCopy );
                zxingResult = reader.decodeQrCode( gammaCopy );
            }

            // strongBlack changes zoomed in place, so it runs after the earlier attempts, each
            // of which worked on its own copy.
            if( zxingResult == null ) {

                CardImageProcessor.strongBlack( zoomed, 70 );
                zxingResult = reader.decodeQrCode( zoomed );

            }

            if( zxingResult == null ) {

                // The top-left region spans from 10% to 55% of the width and covers 17% of the
                // height, starting at y 10.
                rect = new Rect( (int) ( matImage.width() * 0.1), 10, (int) ( matImage.width() * 0.45), (int) ( matImage.height() * 0.17 ) );

                final Mat topLeft = CardImageProcessor.scale(CardImageProcessor.cropToRect(matImage, rect),2.0);

                zxingResult = reader.decodeQrCode( topLeft );
                                }
        }
        else {
            System.out.println( "isA4" );
            Rect rect = new Rect((int)(matImage.width() * 0.1), 10, (int)(matImage.width() * 0.45), (int)(matImage.height() * 0.17 ));
            final Mat topLeft=CardImageProcessor.scale(CardImageProcessor.cropToRect(matImage, rect),2.0);

            zxingResult = reader.decodeQrCode( topLeft );

            if( zxingResult == null ) {
                System.out.println("二值化后扫一次");

                Mat binarized = topLeft.clone();
                CardImageProcessor.blurImage(binarized, 3);
                CardImageProcessor.adaptiveBinarize(binarized,binarized,39,6);
                zxingResult = reader.decodeQrCode( binarized );

            }

            if( zxingResult == null ) {

                Mat gammaCopy = topLeft.clone();

                CardImageProcessor.gammaCorrect( gammaCopy );

                zxingResult = reader.decodeQrCode( gammaCopy );
            }

            if( zxingResult == null ) {
                // For the same reason, topLeft is altered in place only after its clones were
                // taken.
                CardImageProcessor.strongBlack( topLeft, 70 );

                zxingResult = reader.decodeQrCode( topLeft );
            }



            if( zxingResult == null ) {


                Mat topRight = CardImageProcessor.cropToRect(matImage,
                        new Rect((int)(matImage.width()*0.72), 10, (int)(matImage.width() *0.28)-20, (int)(matImage.height()*0.25)));
                topRight=CardImageProcessor.rotateByRightAngle(CardImageProcessor.scale(topRight,2.0),270);

                zxingResult = reader.decodeQrCode( topRight );
            }

        }

        return zxingResult;
    }





    /**
     * Tries the decoder matching sheetType first and the other one as a fallback. It acts on the
     * stored image, which after preprocessImage is the binarized copy carrying the debug marks.
     * decodeTop still decides A3 or A4 from the image itself.
     */
    public Result decode() {

        Result zxingResult = null;

        if (sheetType == TYPE_A3) {

            zxingResult = decodeTop(image);

            if( zxingResult == null ) {

                zxingResult = decodeBottom(image);

            }

        } else {

            zxingResult = decodeBottom(image);

            if( zxingResult == null ) {

                zxingResult = decodeTop(image);

            }
        }

        return zxingResult;
    }

    /**
     * Makes a single attempt on the bottom-left region, which takes 60% of the width and the
     * lowest 20% of the height. For a 1000 by 1400 image that is the rect (0, 1120, 600, 280).
     */
    public Result decodeBottom(Mat matImage) {




        Mat rect = CardImageProcessor.cropToRect(matImage,
                new Rect(0, (int)(matImage.height()*0.8), (int)(matImage.width()*0.6), (int)(matImage.height()*0.2)));






        return reader.decodeQrCode(rect);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }



    /**
     * A candidate line made of segments kept in insertion order, which is scan order. The centre
     * is the position that addSegment matches new segments against.
     */
    private static class SegmentGroup {

        public Segment first;
        public int centerX = 0;
        public int centerY = 0;
        public List<Segment> segments = new ArrayList<Segment>();

        public SegmentGroup(Segment first) {
            this.first = first;

            this.add(first);
        }

        public void add(Segment s) {

            this.segments.add(s);

            // A centreX of 0 counts as unset, so the first segment copies its middle. Each later
            // segment halves the distance, weighting recent segments most; for example, a centre
            // of 100 with mids 110 and then 120 becomes 105 and then 112.
            if(centerX > 0) {
                this.centerX = (s.midX + this.centerX) / 2;
                this.centerY = (s.midY + this.centerY) / 2;
            } else {
                this.centerX = s.midX;
                this.centerY = s.midY;
            }
        }
    }

    /**
     * A straight run of black pixels, either vertical when startX equals endX or horizontal
     * otherwise.
     */
    private static class Segment {

        public int startX;
        public int startY;
        public int midX;
        public int midY;
        public int endX;
        public int endY;
        public int length;

        public Segment(int startX, int startY, int endX, int endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;

            // length is end minus start, one less than the pixel count. For example, y 100 to 105
            // gives length 5 and midY 102. A horizontal segment keeps startY as its midY.
            if(startX == endX) {
                this.length = endY - startY;
                this.midY = startY + this.length / 2;
                this.midX = startX;
            } else {
                this.length = endX - startX;
                this.midY = startY;
                this.midX = startX + this.length / 2;
            }
        }

        @Override
        public String toString() {
            // Formats the segment as "startX,startY midX,midY endX,endY length".
            return startX + "," + startY + " " + midX + "," + midY +" " + endX + "," + endY + " " + length;
        }
    }
}

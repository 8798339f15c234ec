/*
 * Recognizes marked options in one choice region of an answer-sheet image using OpenCV. recognize
 * crops the region and builds three grids: a blurred grayscale one and two adaptively binarized
 * ones. It then finds a row of black locator blocks along the top of the region (findBlocks, or
 * positions rebuilt from reference points) and shifts them down to the first option row.
 * recognizeVerticalChoice or recognizeMixedChoice walks the option centers row by row, snapping
 * each to the dark region found near its prediction, and fillItemAnswer scores each item and adds
 * the chosen option IDs to the answer objects. All steps draw on the shared debugImage, which
 * preprocess or binarizeToMatrix must set first; recognize calls preprocess before any drawing.
 */
package com.hw.hanvonpentech;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResults;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.ExerciseResult;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Option;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Each recognize call overwrites the instance fields, so one instance handles one region at a
 * time.
 */
public class ChoiceRecognizer {

  /**
   * Full page image from the last recognize call; it is cropped again when locator detection has
   * to be retried.
   */
  private Mat image ;

  /**
   * Becomes true once any item's ChoiceResults reports isReflect. Nothing in this class sets it
   * back to false.
   */
  public boolean reflected = false ;

  /**
   * Options per item, set by recognizeVerticalChoice as optionCount / itemCount.
   */
  private int columnCount ;

  /**
   * Region description from the last recognize call; it is only stored here.
   */
  private Choice choice ;

  /**
   * The debug image is converted with GRAY2RGBA, so (255,0,0) shows as red and the green color
   * below shows as green.
   */
  public static Scalar redColor = new Scalar(255,0,0) ;

  public static Scalar greenColor = new Scalar(0,255,0) ;

  //为3时启用基准点校验
  private int recognizeMode = 1 ;

  /**
   * Color copy of the binarized crop that the detection steps draw boxes and dots on; it is
   * replaced on every preprocess or binarizeToMatrix call.
   */
  public Mat debugImage ;

  /**
   * Tests whether a second block of about block size sits just to the right of a candidate first
   * locator block. It scans the columns from point.x+bWidth up to point.x+2*bWidth for a vertical
   * run of zero pixels and grows a region from each run. Returns true for the first grown block
   * that lies in range and within 1.5*bHeight vertically and 2*bWidth horizontally. Returns false
   * on an out-of-place block or when no block is found.
   */
  private boolean hasParallelBlackPair(int[][]mat, Rect choiceRectBase, int bWidth, int bHeight, Point point) {
    Rect rectBase = choiceRectBase.clone() ;
    // The row window is the candidate's y ±(bHeight+2), cut to the locator rectangle's top and to
    // the grid height; grids are indexed [x][y], so mat.length bounds x.
    int startY = Math.max((int)point.y-bHeight-2,rectBase.y) ;
    int endY  = (int) point.y+ bHeight+2;
    int endX = Math.min((int)point.x+bWidth*2, mat.length);
    endY = Math.min(endY, mat[0].length);

    Point tempPoint ;

    int blackCount ;
    //连续黑点的个数达到这个值才检测黑块
    int noBlackCount = (int)Math.ceil((bHeight*2.0/3)) ;

    int offsetX = 4, offsetY =4 ;
    // Accepted block area is strictly between 0.85 and 1.6 times bWidth*bHeight; for 20x12 blocks
    // that is 204 < n < 384 points.
    int maxCount = (int)(bWidth*bHeight*1.6) ;
    int minCount = (int)(bWidth*bHeight*0.85) ;

    // Only columns at least one block width right of the candidate are searched, so the candidate
    // itself is not found again.
    int x = (int) point.x + bWidth ;

    while (x< endX){
      blackCount = 0 ;
      for (int y=startY; y<endY; y++){
        //遇到黑色后,如果还能延续（差不多2/3）黑色,并且这连续的黑色够个黑块
        //以上就会找到个竖着的黑块
        if (mat[x][y]==0){
          blackCount++ ;
          //识别点的矩形
          if (blackCount==noBlackCount){
            // The seed rectangle is half a block in size, offset to sit inside the run. For bWidth
            // 20 and bHeight 12 it starts at (x+5, y-4) and is 10x6.
            tempPoint = new Point(x+bWidth/2, y) ;
            tempPoint.x = tempPoint.x - bWidth/2/2 ;
            tempPoint.y = tempPoint.y -(bHeight/2)*2.0/3 ;

            Size recSize = new Size(bWidth/2, bHeight/2) ;

            Rect rect = new Rect(tempPoint, recSize) ;

            // The size of the returned point list serves as the block area tested below.
            List<Point> points = CardImageProcessor.growRegionRowsExact(mat, 0, rect, bWidth+offsetX, bHeight+offsetY, 2) ;
            //可能是个定位点
            if (points.size()>minCount && points.size()<maxCount){
              // The centroid must lie strictly inside the row window and more than one block width
              // to the right.
              Point blockCenterPoint = CardImageProcessor.centroid(points) ;
              //块在范围内且在原点右侧
              if (blockCenterPoint.y>startY && blockCenterPoint.y<endY &&
                      blockCenterPoint.x - point.x > bWidth) {
                //确定这两个块是水平且挨着的
                if (Math.abs(blockCenterPoint.y-point.y)>(int)(1.5*bHeight) ||
                        Math.abs(blockCenterPoint.x-point.x)>(bWidth*2)){
                  System.out.println("不是平行且挨着的两个黑块");
                  return false;
                }

                return true ;
              }
            }
            // After any run of full length, the rest of this column is skipped and the scan moves
            // offsetX+1 columns right.
            x+=offsetX ;
            break ;
          }
        }else {
          blackCount = 0 ;
        }
      }
      x++ ;
    }
    return false ;
  }

  /**
   * Binarizes the given image in place, so the caller's Mat is changed. It then makes that same
   * Mat the debug image, converted to RGBA after the grid is read. The returned grid therefore
   * holds binary values, while debugImage and bgrImage end up as the same four-channel Mat.
   */
  public int[][] binarizeToMatrix(
          Mat bgrImage,
          int blurSize,
          int blockSize,
          double c)
  {

    // Only color input is converted; an image that is already single-channel is used as is.
    if (bgrImage.channels() != 1) {
      Imgproc.cvtColor(bgrImage, bgrImage, Imgproc.COLOR_BGR2GRAY, 1);
    }
    if (blurSize>0){
      CardImageProcessor.blurImage(bgrImage,blurSize) ;
    }

    CardImageProcessor.adaptiveBinarize(
            bgrImage,
            bgrImage,
            blockSize,
            c);

    int[][] mat = CardImageProcessor.toGridXY(bgrImage) ;
    // No copy is made here, unlike preprocess, so drawing on debugImage also draws on bgrImage.
    debugImage = bgrImage ;
    Imgproc.cvtColor(bgrImage, bgrImage, Imgproc.COLOR_GRAY2RGBA, 4);
    return mat ;
  }

  /**
   * Works on a clone, leaving crop untouched. It returns the single-channel binary image and
   * stores a separate RGBA copy of it as debugImage for drawing.
   */
  public Mat preprocess(
          Mat crop,
          int blurSize,
          int blockSize,
          double c)
  {
    Mat binary = crop.clone() ;

    if (binary.channels() != 1) {
      Imgproc.cvtColor(binary, binary, Imgproc.COLOR_BGR2GRAY, 1);
    }
    if (blurSize>0){
      CardImageProcessor.blurImage(binary,blurSize) ;
    }

    CardImageProcessor.adaptiveBinarize(
            binary,
            binary,
            blockSize,
            c);

    // The debug copy is converted to RGBA while binary stays single-channel, because toGridXY is
    // applied to the returned binary Mat.
    Mat debug = binary.clone() ;

    debugImage = debug ;

    Imgproc.cvtColor(debug, debug, Imgproc.COLOR_GRAY2RGBA, 4);

    // Callers turn this into a grid with toGridXY, where zero pixels count as black in the block
    // searches.
    return binary ;
  }

  /**
   * Runs the whole recognition for one region. It returns status 13 when the locator blocks cannot
   * be matched to optionCount. Otherwise it fills exerciseAnswers for orderType 1, 2 or 3; any
   * other orderType leaves exerciseAnswers as the ExerciseResult constructor set it.
   */
  public ExerciseResult recognize(Mat img, Choice choice)
  {
    ExerciseResult result = new ExerciseResult();

    image = img ;

    this.choice = choice ;

    // The crop is blurred in place before preprocess clones it, so the binary grids below are
    // built from an image blurred twice.
    Mat cropImg = CardImageProcessor.cropToRect(image, choice.rect);
    if (cropImg.channels() != 1) {
      Imgproc.cvtColor(cropImg, cropImg, Imgproc.COLOR_BGR2GRAY, 1);
    }
    CardImageProcessor.blurImage(cropImg,2) ;
    // This grayscale grid is passed on as questionMat; the other two grids are binary.
    int[][] mat =CardImageProcessor.toGridXY(cropImg);

    // Locator grid with offset 12; choiceMat below uses offset 9 on the same crop.
    int[][] optionMat =CardImageProcessor.toGridXY(preprocess(cropImg,2,45,12));

    Imgproc.rectangle (debugImage, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), redColor, 1);

    List<Point> points = locateOptions(optionMat, choice) ;

    // Retry path: a fresh crop from the page gets its locator area darkened by strongBlackRegion
    // and is binarized in place. debugImage then switches to that crop.
    if (points.size()!=choice.optionCount){
      System.out.println("recognizeChoice "+points.size()) ;
      //黑块识别失败 加强黑块区域后重新识别
      Mat strongImg = CardImageProcessor.cropToRect(this.image, choice.rect);

      CardImageProcessor.strongBlackRegion(strongImg,choice.blockPiecesRect ,60) ;

      optionMat =binarizeToMatrix(strongImg,2,45,12);

      points = locateOptions(optionMat, choice) ;
    }

    // If the count is still wrong after the retry, the region is rejected and no option positions
    // are computed.
    if(points.size()!=choice.optionCount){
      result.status = 13;
      result.msg = "黑块识别异常";
      return result;
    }

    int[][] choiceMat = CardImageProcessor.toGridXY(preprocess(cropImg,2,45,9));

    // Shifts each locator center down to the first option row. With optionHeight 12 and
    // blockPieceOptionSpace 8 this is 6+8+6 = 20 pixels.
    int addY = choice.optionHeight/2
            +choice.blockPieceOptionSpace
            +choice.optionHeight/2 ;

    // tPoints holds the same Point objects as the list, so their y values are changed in place.
    Point[] tPoints = new Point[choice.optionCount] ;
    for (int i=0; i<points.size(); i++){
      tPoints[i]=points.get(i) ;
      tPoints[i].y=points.get(i).y+addY ;
    }

    // Type 1 reads items down column bands; types 2 and 3 use each item's col and row fields.
    switch (choice.orderType){

      case 1:
        result.exerciseAnswers = recognizeVerticalChoice(choice,tPoints,mat,optionMat,choiceMat);
        result.isReflect = reflected ;
        break ;
      case 2:
      case 3:
        result.exerciseAnswers = recognizeMixedChoice(choice,tPoints,mat,optionMat,choiceMat);
        result.isReflect = reflected ;
        break ;
    }

    return result;
  }

  /**
   * Compares only x values pairwise, over basePoints' length; newPoints must be at least as long.
   * A gap above 25 pixels at any index fails the whole set.
   */
  private boolean pointsMatch(List<Point> basePoints, List<Point> newPoints) {
    for (int i = 0; i < basePoints.size(); i++) {
      if (Math.abs(basePoints.get(i).x - newPoints.get(i).x) > 25) {
        return false ;
      }
    }
    return true ;
  }

  /**
   * Accepts a found point when its spacing to a neighbour matches the reference spacing within 6
   * pixels horizontally and its y is within 4 pixels of that neighbour's. The first point checks
   * the next one, the last point checks the previous one, and middle points pass if either
   * neighbour matches. found must have at least two entries.
   */
  private boolean isConsistentPoint(Point[] found, List<Point> base, int idx) {
    Point sPoint = base.get(idx) ;
    // A zero x or y is the marker refinePoints stores when no block of enough area was found, so
    // such points are rejected outright.
    Point fPoint = found[idx] ;


    //有一个坐标是0 直接false
    if (fPoint.x==0||fPoint.y==0){
      return false ;
    }

    boolean isMatch = false ;

    //第一个位置的点

    if (idx==0){
      sPoint = base.get(idx+1);
      fPoint = found[idx+1];

      // Example: reference x values 100 and 140, found 103 and 144. The gaps are 41 and 40, which
      // differ by 1, under 6, so the point passes if the y values are within 4.
      if (Math.abs(Math.abs(fPoint.x - found[idx].x) - (sPoint.x - base.get(idx).x)) < 6
              && Math.abs(fPoint.y - found[idx].y) < 4) {
        isMatch = true  ;
      }else {
        isMatch = false ;
      }

    }else if (idx==found.length-1){
      // The previous point's gap is measured from the reference as base[idx] - base[idx-1], so
      // reference x values must increase with the index.
      sPoint = base.get(idx-1);
      fPoint = found[idx-1];

      if (Math.abs(Math.abs(fPoint.x - found[idx].x)-(base.get(idx).x - sPoint.x)) < 6
              && Math.abs(fPoint.y - found[idx].y) < 4) {
        isMatch = true  ;
      }else {
        isMatch = false ;
      }

    }else {
      // A neighbour that holds the zero marker gives a large gap and fails this test, so the other
      // neighbour decides.
      sPoint = base.get(idx+1);
      fPoint = found[idx+1];

      Point sPoint1 = base.get(idx - 1);
      Point fPoint1 = found[idx - 1];

      if (Math.abs(Math.abs(fPoint.x - found[idx].x) - (sPoint.x - base.get(idx).x)) < 6
              && Math.abs(fPoint.y - found[idx].y) < 4) {
        isMatch = true  ;
      } else if (Math.abs(Math.abs(fPoint1.x - found[idx].x) - (base.get(idx).x - sPoint1.x)) < 6
              && Math.abs(fPoint1.y - found[idx].y) < 4) {
        isMatch = true ;
      }else {
        isMatch = false ;
      }

    }

    return isMatch ;

  }

  /**
   * 按偏移量批量重新定位中心点
   */
  private void refinePoints(
          int[][] optionMat, int offsetY,
          int offsetX, Point[] found, List<Point> base,
          int minIndex, int maxIndex, int bWidth, int bHeight)
  {

    System.out.println("dX="+ offsetX) ;

    Point offsetPoint ;

    Rect offsetRect ;

    List<Point> tPoints ;


    // Every point in [minIndex, maxIndex) is searched on the single row offsetY, starting from the
    // reference x shifted by offsetX.
    int offsetMinHeight = bHeight+6 ;
    int offsetMinWidth = bWidth+6 ;
    // For a 20x12 block the result must exceed 192 points; otherwise (0,0) is stored as a
    // not-found marker.
    int optionBlockMinArea = (int)(bWidth*bHeight*0.8) ;

    for (int i=minIndex; i<maxIndex; i++){
      offsetPoint = base.get(i).clone() ;
      offsetPoint.x = offsetPoint.x+offsetX;
      // Seed rectangle bWidth+2 by bHeight+4 centered on the shifted reference point; integer
      // division rounds bWidth/2 and bHeight/2 down.
      offsetRect = new Rect(
              (int)(offsetPoint.x-bWidth/2-1),
              offsetY-bHeight/2-2,
              bWidth+2,
              bHeight+4) ;
      // The first pass only moves the center, and the second pass, seeded at this centroid, gives
      // the stored result and the area check.
      offsetPoint = CardImageProcessor.centroid(CardImageProcessor.growRegionRowsExact(optionMat, 0, offsetRect, offsetMinWidth, offsetMinHeight, 2)) ;

      offsetRect = new Rect(
              (int)(offsetPoint.x-bWidth/2-1),
              (int)(offsetPoint.y-bHeight/2-2),
              bWidth+2,
              bHeight+4) ;

      tPoints = CardImageProcessor.growRegionRowsExact(optionMat, 0, offsetRect, offsetMinWidth, offsetMinHeight, 2) ;
      found[i] = tPoints.size()>optionBlockMinArea
              ?CardImageProcessor.centroid(tPoints)
              :new Point(0.0,0.0) ;
    }

  }

  /**
   * Moves the option centers of one item onto an evenly spaced horizontal line. The Point objects
   * inside options are changed in place, which also changes the centers held by the Option
   * objects. options must not be empty.
   */
  private void adjustOptionCenters(Option[] options, Choice choice) {

    // Here the pitch between option centers is option width plus horizontal spacing.
    int bWidth = choice.optionHSpace+choice.optionWidth ;

    //调整下,前面定位不一定准 整体Y
    double meanY = 0;
    double meanStartX = 0 ;
    //找到所有选项矩形最适合的位置 即所有的中心点都在一条直线上, X 向前移动 bWidth 的整数倍后所在的位置
    for (int x=0; x<options.length; x++){
      meanY+=options[x].center.y ;
      // Each center minus its index times the pitch estimates the first option's x. The average of
      // these is the fitted start.
      meanStartX+= options[x].center.x-(x*bWidth) ;
    }

    meanY/=options.length;
    meanStartX/=options.length;

    //对整体向“正确”位移进行校正 X Y
    Point point ;
    for (int x=0; x<options.length; x++) {
      point = options[x].center ;
      // Shifts are cut to whole pixels and applied only for a gap of at least 1. Example: y values
      // 50, 52 and 51 give mean 51, so 50 becomes 51, 52 becomes 51 and 51 stays.
      int offsetY =
              (int)(meanY - point.y);

      if ( meanY - point.y>=1){
        point.y = point.y+offsetY;
      }else if (point.y - meanY>=1){
        point.y = point.y - (int)(point.y-meanY) ;
      }

      // Example with pitch 30: x values 100, 131 and 159 give starts 100, 101 and 99, whose mean
      // is 100. The targets are 100, 130 and 160, so 131 moves to 130 and 159 to 160.
      double x2 = meanStartX+x*bWidth ;
      if (x2-point.x>=1){
        point.x = point.x + (int)(x2-point.x) ;
      }else if (point.x - x2 >=1){
        point.x = point.x - (int)(point.x-x2) ;
      }

      // The dot and both rectangles are drawn on the debug image only; they do not change the
      // result.
      Imgproc.circle(debugImage, point, 1, greenColor, 1);

      Rect rect2 = new Rect(point, new Size(choice.optionWidth+6,
              choice.optionHeight+6));
      rect2.x = rect2.x - rect2.width / 2;
      rect2.y = rect2.y - rect2.height / 2;
      Imgproc.rectangle(debugImage, rect2.tl(), rect2.br(), new Scalar(0, 255, 0), 1);

      Rect boxRect = new Rect(point, new Size(choice.optionWidth/10*6,choice.optionHeight/5*4));
      boxRect.x = boxRect.x - boxRect.width / 2;
      boxRect.y = boxRect.y - boxRect.height / 2;
      Imgproc.rectangle(debugImage, boxRect.tl(), boxRect.br(), new Scalar(0, 255, 0), 1);

    }
  }

  private int[][] cropOptionRegion(Mat src, Point point,
                                   int bWidth,
                                   int bHeight)
  {
    Rect optionAreaRect = new Rect(point, new Size(bWidth/2
            , bHeight));
    optionAreaRect.x = optionAreaRect.x+optionAreaRect.width+5;
    optionAreaRect.y = optionAreaRect.y-optionAreaRect.height/2;

    Mat optionQuestionMat = CardImageProcessor.cropToRect(src, optionAreaRect);
    Imgproc.rectangle (debugImage, optionAreaRect.tl(),optionAreaRect.br(), new Scalar(0, 255, 0),1);
    return CardImageProcessor.toGridXY(optionQuestionMat) ;
  }

  /**
   * Picks a reliable index to rebuild an unreliable one. Index 0 maps to the first reliable index
   * and the last index to the last. Otherwise it chooses the nearer of the two reliable neighbours
   * around index, and a tie goes to the higher one. mayRightIndex must be non-empty and ascending,
   * as locateOptionsFromBase builds it.
   */
  private int findNearestIndex(List<Integer> mayRightIndex, int index, int count) {
    if (index==0){
      return mayRightIndex.get(0) ;
    }

    if (index ==count-1){
      return mayRightIndex.get(mayRightIndex.size()-1) ;
    }

    // Example: reliable [0, 3, 5] and index 2 give 3, since 2-0 is not less than 3-2. Index 1
    // gives 0, since 1-0 < 3-1.
    for (int x=0; x<mayRightIndex.size(); x++){
      int value = mayRightIndex.get(x) ;
      if (value>index){
        if (x>0){
          int lowCount = mayRightIndex.get(x-1) ;
          if (index-lowCount<value-index){
            return lowCount ;
          }
        }
        return value ;
      }
    }

    // Reached only when no reliable index lies above index.
    return mayRightIndex.get(mayRightIndex.size()-1) ;
  }

  private int[][] cropAnswerRegion(Mat src, Point point,
                                   int bWidth, int bHeight)
  {
    Rect answerAreaRect = new Rect(point, new Size(bWidth+4, bHeight+4));
    answerAreaRect .x = answerAreaRect .x - answerAreaRect .width / 2;

    answerAreaRect .y = answerAreaRect .y - answerAreaRect .height / 2;

    Imgproc.rectangle(debugImage, answerAreaRect .tl(), answerAreaRect .br(), new Scalar(0, 255, 0), 1);

    Rect centerAreaRect  = new Rect(point, new Size(bWidth/5*1.5, bHeight/5*4));
    centerAreaRect .x = centerAreaRect .x - centerAreaRect .width / 2;

    centerAreaRect .y = centerAreaRect .y - centerAreaRect .height / 2;

    Imgproc.rectangle(debugImage, centerAreaRect .tl(), centerAreaRect .br(), new Scalar(0, 255, 0), 1);

    return CardImageProcessor.toGridXY(CardImageProcessor.cropToRect(src, answerAreaRect));
  }

  /**
   * Scores one item. Centers are aligned first, then ChoiceResults receives the three grids and
   * picks indexes. Each index is mapped to an option ID in the item's optionsIDs.
   */
  private void fillItemAnswer(
          Choice choice,
          Option[] options,
          Exam.ItemAnswer itemAnswer,
          int[][] questionMat,
          int[][] optionMat,
          int[][] choiceMat)
  {
    adjustOptionCenters(options,choice);
    ChoiceResults choiceResults = new ChoiceResults(choice.optionWidth,choice.optionHeight
            ,questionMat, optionMat, choiceMat);
    choiceResults.id = itemAnswer.exerciseItemID ;
    choiceResults.num = itemAnswer.num ;
    choiceResults.options = options ;
    List<Integer> chooseIndex ;
    // 作答情况 类型6和9按多选处理
    if (itemAnswer.type != 6 && itemAnswer.type != 9) {
      // Types 6 and 9 may yield several indexes; all other types use the single-choice result.
      chooseIndex = choiceResults.getSingleChoiceResult();
    } else {
      chooseIndex = choiceResults.getMultipleIndex();
    }


    if (choiceResults.isReflect){
      reflected = true ;
    }

    for (int index = 0; index < chooseIndex.size(); index++)
    {
      int cIndex = chooseIndex.get(index);
      // Indexes beyond the item's option ID list are dropped without error.
      if (cIndex<itemAnswer.optionsIDs.size()){
        itemAnswer.option.add(itemAnswer.optionsIDs.get(cIndex));
      }
    }
  }

  /**
   * Used for orderType 2 and 3. Each choice item's options start at locator column col-1.
   * Predicted centers in points are moved down one row after each use, so later items in the same
   * columns start from the updated positions.
   */
  private List<Exam.ExerciseAnswer> recognizeMixedChoice(
          Choice choice,
          Point[] points,
          int[][] questionMat,
          int[][] optionMat,
          int[][] choiceMat)
  {
    System.out.println(".............recognizeMixChoiceItem..................");

    // Horizontal pitch X is option width plus horizontal spacing, and vertical step Y is option
    // height plus vertical spacing.
    int bWidth = choice.optionHSpace+choice.optionWidth ;
    int optionWidth = choice.optionWidth ;
    int bHeight = choice.optionHeight ;
    int vSpace = choice.optionVSpace ;

    double X = bWidth ;
    double Y = bHeight+vSpace ;

    List<Exercise> exercises = choice.exercise ;

    int eCount = exercises.size();
    System.out.println("size=" + eCount);
    List<Exercise> tempExercises = new ArrayList<>() ;
    List<Exam.ExerciseAnswer> exerciseResults = new ArrayList<>() ;
    List<Exam.ItemAnswer> itemAnswers = new ArrayList<>() ;
    List<Item> choiceItems = new ArrayList<>() ;
    List<Item> items ;

    //所有选择题合集
    List<Item> allChoiceList = new ArrayList<>() ;

    //先把 各项信息就绪
    for (int i = 0; i <eCount ; i++) {
      Exercise exercise = exercises.get(i);
      items = exercise.item;

      Exam.ExerciseAnswer answerExercise = new Exam.ExerciseAnswer(
              exercise.id, exercise.type,
              exercise.num, exercise.itemCount);

      int iCount = items.size();
      for (int j =0; j<iCount; j++){
        //所有的 item 答案
        Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer() ;
        Item item = items.get(j) ;

        // Only types 1, 6, 7 and 9 count as choice items to locate; every item still gets an
        // ItemAnswer.
        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9){
          choiceItems.add(item);
          allChoiceList.add(item);
        }

        // An item without option IDs aborts the whole region with a RuntimeException.
        if (item.optionsIDs.size()<=0){
          throw new RuntimeException() ;
        }else {
          itemAnswer.optionsIDs = item.optionsIDs ;
        }
        itemAnswer.num = item.num ;
        itemAnswer.exerciseItemID = item.id ;
        itemAnswer.type = item.type ;
        itemAnswer.optionsnum=item.optionsnum ;
        itemAnswers.add(itemAnswer) ;
        answerExercise.items.add(itemAnswer) ;
      }

      exerciseResults.add(answerExercise) ;
    }

    int choiceCount = allChoiceList.size() ;

    // allChoiceList must not be empty here; on an empty list get(-1) throws.
    int endRow = allChoiceList.get(allChoiceList.size()-1).row ;

    //开始识别选项
    for (int x=0; x<choiceCount; x++){
      Item item = allChoiceList.get(x);

      int col = item.col;
      int row = item.row ;

      int optionCount = item.optionsnum ;

      Option[] itemOptions = new Option[optionCount] ;

      //选项中心位置点
      Point[] optionCenter = new Point[optionCount] ;

      // col is 1-based; values of 0 or below fall back to the first locator column.
      int startIndex = col-1;
      startIndex = startIndex<0?0:startIndex ;

      Point tPoint = points[startIndex].clone() ;

      double originY = tPoint.y;

      // The item covers locator columns startIndex to endIndex-1, so col-1+optionsnum must not
      // exceed points.length.
      int endIndex = startIndex + item.optionsnum ;

      Rect tRect ;
      List<Point> pointList ;

      int k=0;
      for (int i = startIndex; i< endIndex; i++){

        tPoint = points[i].clone() ;
        Point foundPoint = tPoint.clone() ;
        // A prediction more than 5 pixels off the item's first column is replaced by the previous
        // column's x plus one pitch, on the first column's row.
        if (Math.abs(tPoint.y-originY)>5){
          tPoint = new Point(points[i-1].x+X, originY) ;
          System.out.println("手动计算");
        }

        double centerY = tPoint.y ;
        double centerX = tPoint.x ;

        tPoint.x = centerX-(optionWidth*1.2)/2 ;
        tPoint.y = centerY-(bHeight*0.8)/2 ;

        // The search rectangle is 1.2 option widths by 0.8 option heights, centered on the
        // prediction.
        tRect = new Rect(tPoint, new Size(optionWidth*1.2, bHeight*0.8)) ;

        pointList = CardImageProcessor.growRegionRowsExact(optionMat, 0, tRect, optionWidth+6, bHeight+4, 1) ;
        // With no region found, foundPoint keeps the unmodified prediction taken before the manual
        // replacement.
        if (pointList.size()>0){
          foundPoint = CardImageProcessor.centroid(pointList) ;
        }

        points[i] = foundPoint ;

        // A zero coordinate counts as not found, and the prediction center is kept instead.
        if (points[i].x!=0&&points[i].y!=0){
          //偏移过大时只向识别方向移动一点
          if (Math.abs(points[i].x-centerX)>=2){
            if (points[i].x<centerX){
              points[i].x = centerX -2;
            }else {
              points[i].x = centerX +2;
            }
          }

          if (Math.abs(points[i].y-centerY)>=2){
            if (points[i].y<centerY){
              points[i].y = centerY -1;
            }else {
              points[i].y = centerY +1;
            }
          }

          // optionCenter holds this item's centers, while points[i] moves on by Y to predict the
          // same column one row lower.
          optionCenter[k] = new Point(points[i].x, points[i].y) ;
          //下一行了
          points[i] = new Point(points[i].x, points[i].y+Y) ;
        }else {
          System.out.println("保留原中心点");
          points[i] = new Point(centerX, centerY+Y) ;
          optionCenter[k] = new Point(centerX, centerY) ;
        }

        // The option records the grown point count and the search rectangle along with the center.
        itemOptions[k] = new Option(pointList.size(), tRect, optionCenter[k]) ;

        k++;

        // (x+1) % groupItemCount == 0 marks the last item of a group, so the next prediction in
        // each of its columns also skips the extra group gap.
        if (x>0){
          //一组结束
          if ((x+1)%choice.groupItemCount==0){
            points[i] = new Point(points[i].x, points[i].y + (choice.groupVSpace-choice.optionVSpace));
            //线性计算后面列的中心点 [前提是当前题目行 跟下一题是不同行的 (防止跨行计算)]
            if (item.row< endRow){
              // Runs only on the item's last column when a later row exists and more locator
              // columns lie to the right.
              if (i==endIndex-1&& i!=points.length-1){
                // maxCol is the next item's 1-based column. A value below i means the next item
                // starts a new row, so the fill reaches to the end of the row.
                int maxCol = allChoiceList.get(x+1).col ;

                //下一题的列在前面 表示当前行到底了
                if (maxCol < i){
                  maxCol = points.length+1 ;
                }

                //线性排序 中心点定位点 begin
                int firstColEndIndex = i+1 ;
                // Columns from i+1 up to maxCol-2 get their next-row predictions refilled.
                int lastColEndIndex = maxCol-1 ;
                double xOffset ;
                for (int f= firstColEndIndex; f<lastColEndIndex; f++){
                  if (f==firstColEndIndex){

                    // xOffset is the current gap between this column's prediction and the last
                    // updated one.
                    xOffset = points[f].x-points[f-1].x ;

                    // Each new x averages two estimates built from the item's last option center
                    // and from points[i]. With the gap more than 3 pixels off the pitch, both
                    // estimates use xOffset; otherwise the second uses X. The new y averages the
                    // last center moved down by option height plus group gap with points[i].y.
                    if (Math.abs(xOffset - X)>3){
                      //第一个列偏移的值与间距相差较大
                      points[f] = new Point(
                              (optionCenter[optionCount-1].x+xOffset+points[i].x+xOffset*(f-i))/2,
                              ((optionCenter[optionCount-1].y+choice.optionHeight+choice.groupVSpace)+points[i].y)/2) ;
                    }else {
                      points[f] = new Point(
                              (optionCenter[optionCount-1].x+xOffset*(f-i)+points[i].x+X*(f-i))/2,
                              ((optionCenter[optionCount-1].y+choice.optionHeight+choice.groupVSpace)+points[i].y)/2) ;

                      Imgproc.circle(debugImage, points[f], 1, greenColor, 1);
                    }

                  }else {
                    // Later columns keep their x and copy the previous column's y, so the refilled
                    // row stays level.
                    points[f] = new Point(points[f].x , points[f-1].y) ;
                  }
                }
                //线性排序 中心点定位点 end
              }
            }

          }
        }

        // k equals optionsnum only on the item's last column, so each item is scored once, after
        // all its centers are set.
        if (k==item.optionsnum){
          System.out.println("第"+(x+1)+"题") ;

          fillItemAnswer(choice, itemOptions, itemAnswers.get(x), questionMat, optionMat, choiceMat);

        }
      }

    }

    return exerciseResults;
  }

  /**
   * Used for orderType 1. The locator columns form bands of columnCount options, one item per row
   * of a band. One group of groupItemCount rows is read in a band before moving to the next band
   * to the right. After the last band it wraps to the first band, whose predictions have moved
   * down past that group.
   */
  private List<Exam.ExerciseAnswer> recognizeVerticalChoice(
          Choice choice,
          Point[] points,
          int[][] questionMat,
          int[][] optionMat,
          int[][] choiceMat)
  {
    System.out.println("recognizeVChoiceItem");
    // Options per item is optionCount / itemCount; integer division drops any remainder.
    int col = choice.optionCount/choice.itemCount;
    columnCount = col ;
    Point[] optionCenter = new Point[choice.optionCount] ;
    Option[] itemOptions = new Option[choice.optionCount] ;
    List<Exam.ExerciseAnswer> exerciseResults = new ArrayList<Exam.ExerciseAnswer>() ;
    int currentColIndex = 0;
    //循环判断图片中的选择矩阵
    int bWidth = choice.optionWidth;
    int bHeight = choice.optionHeight ;
    int vSpace = choice.optionVSpace;

    double Y = bHeight+vSpace ;

    col = (int)Math.ceil(choice.total*columnCount*1.0/choice.optionCount);
    // One outer pass per group: ceil(total / groupItemCount) passes, each reading one group in one
    // band.
    int itemRowC = (int) Math.ceil(choice.total*1.0/choice.groupItemCount) ;

    Point point ;
    Rect rect ;
    List<Point> pointList ;
    List<Exam.ItemAnswer> itemAnswers = new ArrayList<Exam.ItemAnswer>() ;
    List<Item> items ;
    //所有选择题合集
    List<Item> allChoiceList = new ArrayList<Item>() ;

    //先把 各项信息就绪
    for (int i = 0; i <choice.exercise.size() ; i++) {
      Exercise exercise = choice.exercise.get(i);
      items = exercise.item;

      Exam.ExerciseAnswer answerExercise = new Exam.ExerciseAnswer(
              exercise.id, exercise.type,
              exercise.num, exercise.itemCount);

      int iCount = items.size();
      for (int j =0; j<iCount; j++){
        //所有的 item 答案
        Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer() ;
        Item item = items.get(j) ;

        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9){
          allChoiceList.add(item);
        }

        if (item.optionsIDs.size()<=0){
          throw new RuntimeException() ;
        }else {
          itemAnswer.optionsIDs = item.optionsIDs ;
        }
        itemAnswer.num = item.num ;
        itemAnswer.exerciseItemID = item.id ;
        itemAnswer.type = item.type ;
        itemAnswer.optionsnum=item.optionsnum ;
        itemAnswers.add(itemAnswer) ;
        answerExercise.items.add(itemAnswer) ;
      }

      exerciseResults.add(answerExercise) ;
    }

    //中心点 竖着排序
    int maxLoopCount = choice.total*columnCount;
    int tempColumnCount = columnCount ;
    int loopCount = 1;
    int doneCount = 0;

    int r= 0 ;

    for (int i = 0; i< itemRowC; i++){
      //一组内逐行识别
      exp1:
      for (int groupRow = 0; groupRow < choice.groupItemCount; groupRow++){
        // j covers the current band [r, r+columnCount).
        for (int j=r; j<tempColumnCount; j++){
          point = points[j].clone() ;
          double finalPointY = point.y ;
          double finalPointX = point.x ;

          point.x = finalPointX-(bWidth*1.2)/2 ;
          point.y = finalPointY-(bHeight*0.8)/2 ;

          rect = new Rect(point, new Size(bWidth*1.2, bHeight*0.8)) ;

          // The search box and the ±2/±1 clamp below work the same way as in recognizeMixedChoice.
          pointList = CardImageProcessor.growRegionRowsExact(optionMat, 0, rect, bWidth+6, bHeight+4, 1) ;

          // A centroid with a zero coordinate is treated as not found, and the prediction is kept
          // below.
          points[j] = CardImageProcessor.centroid(pointList) ;

          if (points[j].x!=0&&points[j].y!=0){
            if (Math.abs(points[j].x-finalPointX)>=2){
              //偏左右 表示 偏移了
              if (points[j].x<finalPointX){
                points[j].x = finalPointX-2 ;
              }else {
                points[j].x = finalPointX+2 ;
              }
            }

            if (Math.abs(points[j].y-finalPointY)>=2){
              //偏上下
              if (points[j].y<finalPointY){
                points[j].y = finalPointY-1 ;
              }else {
                points[j].y = finalPointY+1 ;
              }
            }

            optionCenter[j] = new Point(points[j].x , points[j].y) ;
            points[j] = new Point(points[j].x , points[j].y+Y) ;
          }else {
            points[j] = new Point(finalPointX, Y+finalPointY) ;
            optionCenter[j] = new Point(finalPointX, finalPointY) ;
          }

          itemOptions[j] = new Option(pointList.size(), rect, optionCenter[j]) ;

          Imgproc.circle(debugImage, optionCenter[j], 1, greenColor, 1);

          if (groupRow==choice.groupItemCount-1){
            // After a group's last row the next prediction also skips the gap between groups.
            points[j] = new Point(points[j].x, points[j].y + (choice.groupVSpace-choice.optionVSpace));
          }

          Imgproc.rectangle(debugImage, rect.tl(), rect.br(), greenColor, 1);

          doneCount++ ;

          // loopCount counts cells from 1, so each multiple of columnCount ends one row of the
          // band, which is one item.
          if (loopCount%columnCount==0){
            System.out.println("第"+(currentColIndex+1)+"题") ;

            // The item's options are the band's entries in itemOptions for this row, which
            // overwrites the previous row's entries in place.
            Option[] answerOptions = new Option[columnCount] ;
            for (int n=0; n<columnCount; n++){
              answerOptions[n] = itemOptions[n+r] ;
            }

            fillItemAnswer(choice, answerOptions, itemAnswers.get(currentColIndex), questionMat, optionMat, choiceMat);

            currentColIndex++ ;
          }

          loopCount++ ;

          // The labeled break ends only the current group once every cell has been read; the outer
          // loop still advances r.
          if (doneCount ==maxLoopCount){
            break exp1;
          }
        }
      }

      //更新循环范围
      r+=columnCount;
      // Wrapping to band 0 starts the next group from the left.
      if (r==choice.optionCount){
        r=0 ;
      }
      tempColumnCount=r+columnCount ;
    }

    return exerciseResults;
  }

  /**
   * Finds the locator blocks and, in mode 3 with reference points in choice.bPoints, checks or
   * rebuilds them.
   */
  private List<Point> locateOptions(int[][] mat, Choice choice){
    List<Point> points = findBlocks(mat, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
    if (points.size()==choice.optionCount){
      // In mode 3 a found set whose x values stray more than 25 pixels from the references is
      // rebuilt from them by locateOptionsFromBase.
      if (choice.bPoints!=null&&choice.bPoints.size()>0&&recognizeMode == 3){
        if(!pointsMatch(points, choice.bPoints)){
          System.out.println("定位点校验不通过,重新识别");
          points = locateOptionsFromBase(mat, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount, choice.bPoints);
        }else {
          points.clear() ;
        }
      }
    }

    // A count other than optionCount falls back to positions rebuilt from the references in mode
    // 3. Otherwise the list is returned as is, and recognize treats the wrong count as a failure.
    if (points.size()!=choice.optionCount){
      if (choice.bPoints!=null&&choice.bPoints.size()>0&&recognizeMode == 3){
        points = locateOptionsFromBase(mat, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount, choice.bPoints);
      }
    }

    return points;
  }

  /**
   * 在定位区域内从左到右查找定位黑块
   */
  public List<Point> findBlocks(
          int[][]mat,
          Rect choiceRectBase,
          int bWidth,
          int bHeight,
          int optionCount){
    // Columns are scanned left to right, each one top to bottom, looking for vertical runs of zero
    // pixels of at least two thirds of the block height. Each run seeds a region whose area must
    // fit the block size. The first block must have a matching block to its right, and later
    // blocks must keep their spacing and row; it returns as soon as optionCount blocks are found.
    // maxTilt allows bHeight/2 of vertical drift in mode 3 and bHeight otherwise.
    List<Point> blockCenters = new ArrayList<Point>();

    Rect rectBase = choiceRectBase.clone() ;
    int startX = rectBase.x;
    int endX = rectBase.x+rectBase.width;

    // Both bounds are cut to the grid size because the rectangle may reach past the crop.
    endX = Math.min(endX, mat.length);

    int startY = rectBase.y;
    int endY = rectBase.y+rectBase.height;

    endY = Math.min(endY, mat[0].length);

    int x=startX;
    Point point ;

    int offsetX = 4, offsetY =4 ;
    // Same size window as hasParallelBlackPair: more than 0.85 and less than 1.6 times
    // bWidth*bHeight.
    int maxCount = (int)(bWidth*bHeight*1.6) ;
    int minCount = (int)(bWidth*bHeight*0.85) ;

    //连续黑点的个数达到这个值才检测黑块
    int minLine =  (int)Math.ceil((bHeight*2.0/3)) ;

    //相邻黑块允许的最大Y差
    int maxTilt = recognizeMode == 3 ? bHeight/2 : bHeight ;

    int blackCount ;

    for (; x< endX; x++){

      // After the first block the row window follows the last block. With bHeight 12 it spans last
      // y ±19.2, with the start cut to zero.
      if (blockCenters.size()>0){
        //按上一个黑块缩小竖向查找范围
        Point lastPoint = blockCenters.get(blockCenters.size()-1) ;
        double offset = bHeight*1.6;
        startY = Math.max((int) (lastPoint.y - offset), 0);
        endY = (int) (lastPoint.y + offset);
      }

      blackCount = 0 ;
      for (int y=startY; y<endY; y++){
        //遇到黑色后,如果还能延续（差不多2/3）黑色,并且这连续的黑色够个黑块
        //以上就会找到个竖着的黑块
        if (mat[x][y]==0){
          blackCount++ ;
          //识别点的矩形
          if (blackCount==minLine){

            // The seed rectangle is built the same way as in hasParallelBlackPair.
            point = new Point(x+bWidth/2, y) ;
            point.x = point.x - bWidth/2/2 ;
            point.y = point.y -(bHeight/2)*2.0/3 ;

            Size recSize = new Size(bWidth/2, bHeight/2) ;

            Rect rect = new Rect(point, recSize) ;

            Imgproc.rectangle(debugImage, rect.tl(), rect.br(), redColor, 1);

            List<Point> points = CardImageProcessor.growRegionRowsExact(mat, 0, rect, bWidth+offsetX, bHeight+offsetY, 2) ;
            //可能是个定位点
            if (points.size()>minCount && points.size()<maxCount){
              Point blockCenterPoint = CardImageProcessor.centroid(points) ;
              // A centroid on or outside the row window is ignored, and the column scan goes on.
              if (!(blockCenterPoint.y>startY) || !(blockCenterPoint.y<endY)) {
                System.out.println("太靠边:"+blockCenterPoint );
                continue;
              }
              //判断它到前个点的间隔和上升距离
              if (blockCenters.size()>0){
                Point lastPoint = blockCenters.get(blockCenters.size()-1) ;
                // A later block must lie more than 1.3 block widths right of the previous one and
                // within maxTilt of its y.
                if (blockCenterPoint.x-lastPoint.x>bWidth*1.3){
                  // On acceptance x is moved three pixels past the seed rectangle's right edge.
                  if (!(Math.abs(blockCenterPoint.y-lastPoint.y)>maxTilt)){
                    blockCenters.add(blockCenterPoint);
                    Imgproc.circle(debugImage, blockCenterPoint, 1, greenColor, 2) ;

                    System.out.println("黑块" + (blockCenters.size()-1)+"="+blockCenters.get(blockCenters.size()-1)) ;
                    //跳到这个黑块的右侧继续
                    x=rect.x+rect.width+3 ;
                    continue ;
                  }
                  //偏离过大 放弃该块
                  System.out.println("倾斜黑块" + (blockCenters.size())+"="+blockCenterPoint) ;
                  // A block that is too tilted or too close is dropped, and the scan of this
                  // column goes on.
                  System.out.println("倾斜太厉害了,放弃了");
                }else {
                  System.out.println("间隔太短了");
                }
                continue ;
              }

              //第一个黑块 需要右侧有平行且挨着的黑块
              if (hasParallelBlackPair(mat, choiceRectBase, bWidth, bHeight, blockCenterPoint)) {
                // The first block is accepted only with a matching neighbour; x then jumps one
                // block width.
                blockCenters.add(blockCenterPoint);
                x+=bWidth ;
                continue;
              }
              // Without a neighbour the candidate is skipped: y passes the block and x moves 2
              // columns.
              y+=bHeight+2 ;
              x+=2;
            }else {
              // A run whose region has the wrong size ends this column once blocks exist; before
              // the first block only the rows are skipped.
              if (blockCenters.size()!=0){
                x+=4 ;
                break ;
              }
              y+=bHeight ;
            }

            blackCount=0 ;
          }
        }else {
          blackCount = 0 ;
        }
      }

      // If optionCount is never reached, the shorter list is returned.
      if (blockCenters.size() == optionCount) {
        return blockCenters;
      }
    }

    return blockCenters;
  }
  /**
   * Rebuilds locator positions from reference points. It searches all references on the first
   * reference's row, averages the y and x drift of the first half, and searches again with that
   * drift, applying it first to the first half and then, from the refined first half, to the
   * second half. Points whose spacing does not match the references are rebuilt from the nearest
   * reliable point.
   */
  public List<Point> locateOptionsFromBase(
          int[][] optionMat,
          Rect blockPiecesRect,
          int bWidth,
          int bHeight,
          int optionCount, List<Point> basePoints)
  {
    List<Point> dstPoints = new ArrayList<>() ;

    Point[] tPoints = new Point[optionCount];

    //把第一个点细Y给重新定位一遍
    int offsetY = (int) basePoints.get(0).y;
    // The first pass uses no x shift. Points without enough area get the (0,0) marker.
    refinePoints(optionMat, offsetY, 0, tPoints, basePoints, 0, optionCount, bWidth, bHeight);

    //前一半参考Y和X偏移
    int halfCount = optionCount/2 ;

    // Only first-half points within 15 pixels of their reference y count toward the row average.
    // Only x offsets between 3 and 12 pixels count toward the x shift; a point off by 3 or less
    // adds nothing.
    int offsetCount = 0;
    int xOffset = 0 ;

    int yOffset = 0 ;
    int yoffsetC = 0 ;

    //修正Y
    for (int i=0; i<halfCount; i++){
      Point point = basePoints.get(i);
      Point point1 = tPoints[i];
      if (Math.abs(point1.y - point.y)<15){
        yOffset+=point1.y ;
        yoffsetC++;
      }
      //计算X偏移
      if (Math.abs(point1.x - point.x)>3){
        if (Math.abs(point1.x - point.x)<12){
          xOffset+=point1.x - point.x  ;
          offsetCount++;
        }
      }
    }

    // Integer division: offsets 5, 6 and 8 give 19/3 = 6.
    xOffset = offsetCount>0?xOffset/offsetCount:0 ;

    //批量移动后校准Y
    refinePoints(optionMat, yoffsetC>0?yOffset/yoffsetC:offsetY, xOffset, tPoints, basePoints, 0, halfCount, bWidth, bHeight);

    // The drift is measured again on the refined first half before the second half is searched.
    xOffset = 0 ;
    offsetCount = 0;
    yOffset = 0 ;
    yoffsetC = 0 ;
    for (int i=0; i<halfCount; i++){
      Point point = basePoints.get(i);
      Point point1 = tPoints[i];
      if (Math.abs(point1.y - point.y)<15){
        yOffset+=point1.y ;
        yoffsetC++;
      }
      //计算X偏移
      if (Math.abs(point1.x - point.x)>3) {
        if (Math.abs(point1.x - point.x) < 12) {
          xOffset += point1.x - point.x;
          offsetCount++;
        }
      }
    }

    xOffset = offsetCount>0?xOffset/offsetCount:0 ;

    //校准余下Y X
    refinePoints(optionMat, yoffsetC>0?yOffset/yoffsetC:offsetY, xOffset, tPoints, basePoints, halfCount, optionCount, bWidth, bHeight);

    //第3轮 查询非准确值
    List<Integer> unRightIndex = new ArrayList<>() ;
    List<Integer> mayRightIndex = new ArrayList<>() ;

    // Points failing the spacing check are rebuilt; the others are used as anchors.
    for (int i = 0; i< optionCount; i++){
      if (!isConsistentPoint(tPoints, basePoints,i)){
        unRightIndex.add(i) ;
        System.out.println("unRightIndex:"+i) ;
      }else {
        mayRightIndex.add(i) ;
      }
    }

    // With no anchor nothing can be rebuilt, and the empty list makes the caller treat the region
    // as failed.
    if (mayRightIndex.size()==0){
      //没有可信值 丢弃这个矩阵吧
      return dstPoints ;
    }

    //按可信点和基准点的距离推算不准确的点
    for (int i = 0; i< unRightIndex.size(); i++){
      int index = unRightIndex.get(i);

      int nearIndex = findNearestIndex(mayRightIndex, index,optionCount) ;

      Point closePoint = tPoints[nearIndex];
      // Keeps the anchor's y and shifts its x by the reference gap. Example: references at 100 and
      // 140 with the anchor found at 143 rebuild the first point at x 103.
      Point mapPoint = new Point(closePoint.x-(basePoints.get(nearIndex).x-basePoints.get(index).x),
              closePoint.y) ;
      tPoints[index] = mapPoint ;
    }

    for (int i = 0; i < optionCount; i++) {
      Point point1 = tPoints[i];
      Point point = basePoints.get(i);

      System.out.println((i+1)+".原点:"+point+" 新点:"+point1) ;

      // In mode 3 a point more than 25 pixels from its reference stops the loop, and only the
      // points collected so far are returned, so the count check fails.
      if (recognizeMode==3 && (Math.abs(point1.x-point.x)>25)){
        return dstPoints ;
      }

      dstPoints.add(point1);
    }

    return dstPoints ;
  }

  /**
   * Mode 3 turns on the reference-point checks in locateOptions and locateOptionsFromBase and
   * halves the allowed tilt in findBlocks.
   */
  public void setRecognizeMode(int recognizeMode) {
    this.recognizeMode = recognizeMode ;
  }

}

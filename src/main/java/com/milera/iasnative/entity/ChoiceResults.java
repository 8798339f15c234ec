/*
 * Decides which bubbles of one answer-sheet question were marked, working from per-option pixel
 * maps. The caller sets options, each with a center, and passes the option size plus the source,
 * light and dark maps to the constructor. getOptionArea then counts points around each center,
 * checkFill flags options whose dark-map lines pass checkAnswer, and checkReflect flags options
 * whose middle region counted low, which the code treats as glare. The four getMultipleIndex and
 * getSingleChoiceResult methods turn these counts and flags into a list of option indices, logging
 * a letter summary built by num2ABCDE; the two ending in 2 start from whatever counts and flags
 * earlier calls left in the Option objects.
 */
package com.milera.iasnative.entity;

import com.hw.hanvonpentech.CardImageProcessor;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Holds one question's geometry, maps and options; methods write into the Option objects and the
 * instance-wide isReflect flag, so state carries over between calls on the same instance.
 */
public class ChoiceResults {


    /**
     * 第几题
     */
    public String  num;
    /**
     * 选项的完整宽度
     */
    public int optionWidth;
    /**
     * 选项的完整高度
     */
    public int optionHeight;
    /**
     * 选项的完整面积
     */
    public int area;
    /**
     * 选项的完整尺寸
     */
    public Size optionSize;
    /**
     * 选项中间区域尺寸()
     */
    public Size centerSize;
    /**
     * 选项中间区域尺寸(大块检测)
     */
    public Size bigCenterSize;

    /**
     * 背景像素亮度
     */
    public int[][] backgroundPix = null;

    /**
     * 背景均值
     */
    public int backgroundMean = 0;

    /**
     * 原始像素亮度
     */
    public int[][] srcPix = null;

    /**
     * 白色像素亮度
     */
    public int[][] lightPix = null;
    /**
     * 黑色像素亮度
     */
    public int[][] darkPix = null;
    /**
     * 是否反光
     */
    public boolean isReflect  =false;


    /**
     * Index i is reported as letter num2ABCDE(i), so 0 is A. Must be set before any detection
     * method runs; each Option needs its center, and the methods here write lightArea, darkArea,
     * centerArea, bigCenterArea, isFill, isReflect and the two black-line minimums into it.
     */
    public Option[] options;
    /**
     * 第几题
     */
    public int id;


    /**
     * Stores the three maps by reference and derives every size from the option width and height;
     * num, id, options and backgroundPix are left for the caller to set.
     */
    public ChoiceResults( int optionWidth, int optionHeight, int[][] srcPix, int[][] lightPix, int[][] darkPix) {
        this.optionHeight =optionHeight;
        this.optionWidth =optionWidth;
        this.srcPix = srcPix;
        this.lightPix = lightPix;
        this.darkPix = darkPix;

        // Unpadded option area, the base for the fraction thresholds in the result methods and in
        // getMinArea and getMultipleMinArea.
        this.area = optionHeight * optionWidth;
        // Search box for the whole bubble: three pixels of margin on each side once getOptionArea
        // or getOptionMean centers it.
        optionSize = new Size(optionWidth+6, optionHeight+6);
        // Integer division runs before the double multiply: for a 30x20 option, 30/5=6 gives width
        // 9.0 and 20/5=4 gives height 16.0, area 144; a width of 34 also gives 9.0 because 34/5 is
        // 6.
        centerSize = new Size(optionWidth / 5 * 1.5, optionHeight / 5 * 4);
        // Wider middle box with the same height rule: 30/10=3 times 6 gives 18.0, so a 30x20
        // option gets 18x16, area 288.
        bigCenterSize = new Size(optionWidth /10 *6, optionHeight / 5 * 4);

    }


    /**
     * Returns false when the pixel at (row, clow) is at least 1.1 times any of its four direct
     * neighbours, i.e. a lone bright spike, and true when it is below that against all four. The
     * caller must keep row and clow at least one away from every edge. Because current is a
     * double, a zero neighbour under a positive pixel gives Infinity and so false. Example: 110
     * next to a 100 gives exactly 1.1 and false; next to 101 it gives about 1.089 and the next
     * neighbour is tested.
     */
    private boolean checkReflect2(int[][] arr,int row,int clow){
        double current =  arr[row][clow]*1.0;
        if (( current/arr[row-1][clow] )>= 1.1){
            return false;
        }
        if (( current/arr[row][clow-1] )>= 1.1){
            return false;
        }
        if (( current/arr[row][clow+1] )>= 1.1){
            return false;
        }
        if (( current/arr[row+1][clow] )>= 1.1){
            return false;
        }
        return true;
    }

    /**
     * Counts pixels brighter than 1.02 times backgroundMean that are not isolated spikes per
     * checkReflect2, and reports glare once there are at least ten. backgroundMean must already be
     * set by getBackgroundMean. The scan skips two rows and columns at the start and four at the
     * end, which also keeps checkReflect2's neighbour reads inside the array.
     */
    private boolean checkReflect(int[][] lightMap){
        // Bounds are exclusive, so a 20-row map is scanned over rows 2 to 15.
        int rows = lightMap.length-4;
        int clows = lightMap[0].length-4;
        int reflectSize = 0;
        for(int row=2;row<rows;row++){
            for(int clow=2;clow<clows;clow++){
                if (((lightMap[row][clow]*1.0/backgroundMean) >1.02)&&checkReflect2(lightMap,row,clow)){
                    reflectSize++;
                }
            }

        }
        System.out.println("checkReflect:"+reflectSize);
        // Ten qualifying pixels is the cut-off; nine returns false.
        if(reflectSize >= 10){
            return true;
        }else{
            return false;
        }

    }


    /**
     * Two-pass background level: a plain integer mean, then the mean of only the pixels strictly
     * within 15 percent of it, so a few very bright or dark pixels don't move the result. Example:
     * 100, 100, 100, 140 give 440/4=110; 140/110 is about 1.27 and is dropped while 100/110 is
     * about 0.91 and kept, so backgroundMean becomes 300/3=100. backgroundPix must be set and
     * non-empty.
     */
    private void getBackgroundMean() {
        int[][] lightMap  =backgroundPix; // 定义 rows 行、clows 列的二维数组
        int rows = lightMap.length;//行
        int clows = lightMap[0].length;//列

        // This local shadows the field; the field is written only at the end.
        int backgroundMean = 0;//总均值
        for(int row=0;row<rows;row++){
            for(int clow=0;clow<clows;clow++){
                backgroundMean = backgroundMean +backgroundPix[row][clow];
            }

        }

        // Dividing by rows and then by clows truncates twice, which for a non-negative sum equals
        // integer division by the pixel count.
        backgroundMean = backgroundMean/rows/clows;

        int backgroundMean1 = 0;//接近均值的像素之和
        int backgroundMean2 = 0;//接近均值的像素个数
        for(int row=0;row<rows;row++){
            for(int clow=0;clow<clows;clow++){
                if(backgroundPix[row][clow]*1.0/backgroundMean>0.85
                        &&backgroundPix[row][clow]*1.0/backgroundMean<1.15){
                    backgroundMean1 = backgroundMean1 +backgroundPix[row][clow];
                    backgroundMean2++;
                }
            }

        }
        // Mean of the kept pixels, again truncated.
        backgroundMean =backgroundMean1/backgroundMean2;

        this.backgroundMean = backgroundMean;
        System.out.println("backgroundMean="+backgroundMean);


    }

    /**
     * The argument area is a case selector, not the field: it picks a fraction of the full option
     * area, 0.88 for 0 and 1, and 0.9 for 2 to 4 and any other value, truncated. Example: a
     * 600-pixel option gives 528 for 0 and 540 for 3.
     */
    private int getMinArea(int area) {
        switch (area){
            case 0:
                return (int) (this.area *0.88);
            case 1:
                return (int) (this.area *0.88);
            case 2:
                return (int) (this.area *0.9);
            case 3:
                return (int) (this.area *0.9);
            case 4:
                return (int) (this.area *0.9);
        }

        return (int) (this.area *0.9);
    }

    /**
     * Same scheme with lower fractions: 0.75 for 0 to 2 and 0.8 for 3, 4 or anything else, so a
     * 600-pixel option gives 450 or 480.
     */
    private int getMultipleMinArea(int area) {
        switch (area){
            case 0:
                return (int) (this.area *0.75);
            case 1:
                return (int) (this.area *0.75);
            case 2:
                return (int) (this.area *0.75);
            case 3:
                return (int) (this.area *0.8);
            case 4:
                return (int) (this.area *0.8);
        }

        return (int) (this.area *0.8);
    }

    /**
     * Fills the count fields of every option from one map: type 1 reads lightPix and sets
     * lightArea, any other value reads darkPix and sets darkArea. centerArea and bigCenterArea are
     * rewritten on every call from the chosen map, so after getOptionArea(2) they describe the
     * dark map. Each count is the size of the list CardImageProcessor.growRegionRowsExact returns
     * for a box centered on the option.
     */
    private void getOptionArea(int type) {
        int[][] currentPix  = null;
        if(type== 1){
            currentPix= lightPix;
        }else{
            currentPix= darkPix;
        }

        for(int i=0;i<options.length;i++){
            Option option = options[i];
            Point center = option.center;
            // OpenCV's Rect(Point, Size) puts the top-left corner at the point, so the next two
            // lines shift it back by half the size to center the box; center (100,50) with size
            // 36x26 gives a box starting at (82,37).
            Rect base = new Rect(center,optionSize);
            base.x = base.x-base.width/2;
            base.y = base.y-base.height/2;

            List<Point> list2 = CardImageProcessor.growRegionRowsExact(currentPix,0,base,base.width,base.height,1);

            Rect center2 = new Rect(center,centerSize);
            center2.x = center2.x-center2.width/2;
            center2.y = center2.y-center2.height/2;
            List<Point> list3 = CardImageProcessor.growRegionRowsExact(currentPix,0,center2,center2.width,center2.height,1);
            // Middle-box count; checkReflect and getReflect treat a low value here as glare.
            option.centerArea = list3.size();



            Rect bigCenter = new Rect(center,bigCenterSize);
            bigCenter.x = bigCenter.x-bigCenter.width/2;
            bigCenter.y = bigCenter.y-bigCenter.height/2;
            // The height passed here is two larger than the box itself.
            List<Point> list4 = CardImageProcessor.growRegionRowsExact(currentPix,0,bigCenter,bigCenter.width,bigCenter.height+2,1);
            option.bigCenterArea = list4.size();

            int size1 = list2.size();
            // The map choice also picks which field gets the full-box count; the other keeps its
            // previous value.
            if(type==1){
                option.lightArea = size1;
            }else{
                option.darkArea = size1;
            }
        }
    }

    /**
     * Mean source brightness of the ring between each option's full box and its middle box: sum
     * over optionSize minus sum over centerSize, divided by the difference of their pixel counts.
     * srcPix is indexed [x][y] here, the first index running along the Rect's x. Example: a 30x20
     * option gives a 36x26 box (936 pixels) and a 9x16 middle (144), so the sum is divided by 792.
     * The subtraction holds because both boxes share a center and centerSize is smaller on both
     * axes.
     */
    private void getOptionMean(){
        System.out.println(srcPix[0].length);
        System.out.println(srcPix.length);
        for(int i=0;i<options.length;i++){
            int count  =0;
            Option option = options[i];
            Point center = option.center;
            Rect base = new Rect(center,optionSize);
            base.x = base.x-base.width/2;
            base.y = base.y-base.height/2;
            int x = base.x;
            int y = base.y;
            int x1 = base.x+base.width;
            int y1 = base.y+base.height;
            System.out.println(base);
            for(int j=x;j<x1;j++){
                for(int z=y;z<y1;z++){
                    count    = count +srcPix[j][z];
                }
            }

            Rect center2 = new Rect(center,centerSize);
            center2.x = center2.x-center2.width/2;
            center2.y = center2.y-center2.height/2;
            int x2 = center2.x;
            int y2 = center2.y;
            int x3 = center2.x+center2.width;
            int y3 = center2.y+center2.height;
            for(int j=x2;j<x3;j++){
                for(int z=y2;z<y3;z++){
                    count    = count - srcPix[j][z];
                }

            }

           // Integer division truncates the ring mean.
           option.pixMean = count/(base.width*base.height-center2.width*center2.height);
            System.out.println("pixMean:"+option.pixMean);

        }
    }



    /**
     * Tests whether a bubble is solidly marked in darkPix by counting zero pixels in each line of
     * a window around the center, then looking for thin lines in the first and second half of the
     * window. The window spans optionWidth/10*9 along center.x, used as darkPix's first index, and
     * optionHeight+4 along center.y. Writes leftBlackMin and rightBlackMin, the smallest per-line
     * counts of each half, which getSingleChoiceResult reads afterwards.
     */
    public boolean checkAnswer(Option currentOption) {
        Point center = currentOption.center;

        // For optionWidth 30 this is 27; for 25 it is 18, because 25/10 truncates to 2.
        int garrowWeight = optionWidth/10*9;
        int garrowHeight = optionHeight+4;
        // Despite the names, garrowTop and garrowRight bound the first array index (from center.x)
        // and garrowLeft and garrowBottom bound the second (from center.y).
        int garrowTop  = (int) (center.x-garrowWeight/2);//上
        int garrowLeft  = (int) (center.y-garrowHeight/2);//左
        int garrowRight = (int) (center.x+garrowWeight/2);//下
        int garrowBottom = (int) (center.y+garrowHeight/2);//右
        List<Integer> xList = new ArrayList<>();

        // 统计每一行中黑色像素(值为0)的个数
        for(int row=garrowTop;row<garrowRight;row++) {
            // Only pixels exactly equal to 0 are counted; any other value, however dark, is
            // ignored.
            int number = 0;
            for (int clow = garrowLeft; clow < garrowBottom; clow++) {

                if (darkPix[row][clow] == 0) {
                    number++;
                }
            }
            xList.add(number);
        }


        // Both minimums start at the window height so the real per-line counts replace them.
        final int radioMustArea  =  garrowHeight;
        int fillLeftCount = radioMustArea;
        int fillRightCount = radioMustArea;
        int xListSize = xList.size();

        boolean leftIsZero=false;
        boolean rightIsZero=false;
        boolean leftIsSparse=false;
        boolean rightIsSparse=false;
        // Lines with index below xListSize/2 form the left half; for 27 lines that is 0 to 12, and
        // 13 to 26 form the right half.
        for(int x=0;x<xListSize;x++) {
            int countInt = xList.get(x);
            // Fewer than two black pixels makes a line sparse; an empty line, tested next, is
            // therefore sparse as well.
            if (countInt < 2) {
                if(x<xListSize/2){
                    leftIsSparse = true;
                }else{
                    rightIsSparse = true;
                }

            }
            if (countInt == 0) {
            if(x<xListSize/2){
                    leftIsZero = true;
                }else{
                    rightIsZero = true;
                }

            }
            if(x<xListSize/2){
                fillLeftCount = Math.min(fillLeftCount, countInt);
            }else{
                fillRightCount = Math.min(fillRightCount, countInt);
            }

        }

        currentOption.leftBlackMin =fillLeftCount;
        currentOption.rightBlackMin=fillRightCount;


        // Passes when no line in either half is empty, or when one half has no sparse line at all.
        // It fails only when both halves have a line with fewer than two black pixels and at least
        // one half has a fully empty line. Example: a 0 at index 3 and a 1 at index 20 fail; the
        // same with every right-half line at 2 or more passes.
        if(leftIsZero==false&&rightIsZero==false){
            return true;
        }else if(leftIsSparse==false|| rightIsSparse==false){
            return true;
        }else{
            return false;
        }

    }



    /**
     * Marks isFill on options that pass checkAnswer; it only sets the flag, so an option flagged
     * by an earlier call stays flagged.
     */
    public void checkFill(){
        //干掉答案是0的情况
        for(int j=0;j<options.length;j++) {
            if (checkAnswer(options[j])) {
                this.options[j].isFill = true;
            }
        }
    }




    /**
     * Flags options as reflective from centerArea, which getOptionArea must have filled. Limits
     * are fractions of centerSize's area: 30 percent, 25 percent for the option at index 2, and a
     * looser 45 percent for filled options still unflagged. For a 144-pixel middle that is 43, 36
     * and 64. Like checkFill it never clears a flag.
     */
    public void checkReflect(){
        int reflectArea = (int) (centerSize.area()*0.3);//反光区间
        for(int j=0;j<options.length;j++) {
            Option currentOption = this.options[j];
            if(j==2){
                if(currentOption.centerArea<=(int)(centerSize.area()*0.25)){
                    currentOption.isReflect= true;
                }
            }else{
                if(currentOption.centerArea<=reflectArea){
                    currentOption.isReflect= true;
                }
            }
            // Run after checkFill, this lets a filled bubble with a partly empty middle count as
            // reflective above the general limit.
            if(!currentOption.isReflect){
                if(currentOption.isFill&&currentOption.centerArea<=(int)(centerSize.area()*0.45)){
                    currentOption.isReflect= true;
                }
            }

        }



    }


    /**
     * Multiple-choice decision from scratch: recounts the light map, refreshes the fill and glare
     * flags, then picks options in stages and returns their indices, possibly none. Stages: one
     * filled option that stands out, several filled options filtered against their mean, a
     * dark-map fallback when nothing is filled or reflective, and finally every reflective option.
     * The log line holds num, a dot, each letter with its lightArea, then the chosen letters.
     */
    public  List<Integer> getMultipleIndex() {
        System.out.println("getMultipleIndex");
        List<Integer> fillList = new ArrayList<>();//填充题
        List<Integer> result = new ArrayList<>();//返回填充题
        StringBuilder str = new StringBuilder();
        List<Integer> reflectList = new ArrayList<>();//反光题

        str.append(this.num);
        str.append(".");

        // Order matters: checkFill and checkReflect read darkPix and the centerArea just written,
        // and checkReflect's 45 percent rule needs isFill already set.
        getOptionArea(1);
        checkFill();
        checkReflect();
        if(null!=options) {
            int len = options.length;

            int totalArea = 0;
            int leart = 0;
            int maxIndex = 0;
            int area = 0;

            StringBuilder fillMessage = new StringBuilder();
            StringBuilder reflectMessage = new StringBuilder();
            for (int i = 0; i < options.length; i++) {
                if(options[i].isFill){
                    fillList.add(i);
                    if(options[i].lightArea>leart){
                        leart = options[i].lightArea;
                        maxIndex = i;
                    }
                    area = area +options[i].lightArea;
                    fillMessage.append(num2ABCDE(i));
                }
                if(options[i].isReflect){
                    reflectList.add(i);
                    reflectMessage.append(num2ABCDE(i));
                }
                totalArea = totalArea + options[i].lightArea;
                str.append(num2ABCDE(i));
                str.append("=");
                str.append(options[i].lightArea);
                str.append(" ");
            }

            if(reflectList.size()>0){
                System.out.println("发现反光"+ reflectMessage);
            }
            if(fillList.size()>0){
                System.out.println("可能涂了"+ fillMessage);

            }

            int averageArea = totalArea / len;

            str.append("选了:");
            Option currentOption = options[maxIndex];
            if(fillList.size()==1){
                int target = options[fillList.get(0)].lightArea;
                // A single filled option must beat the integer mean of the others by more than 10
                // percent. Example: 500, 300, 300, 300 give (1400-500)/3=300 and a ratio near
                // 1.67, so A is returned; with 320 instead of 500 the ratio is about 1.07 and
                // control moves on to the reflective stage.
                if(target*1.0/(((totalArea-target)/(len-1))) >1.1 ){
                    str.append(num2ABCDE(fillList.get(0)));
                    System.out.println(str);
                    return fillList;

                }
            }

            if(fillList.size()>1){
                // area now holds the mean lightArea of the filled options.
                area = area /fillList.size();
                //无法涂得比较淡
                for (int i = 0; i < fillList.size(); i++) {
                    Option option = options[fillList.get(i)];
                    // Keeps an option whose lightArea exceeds the full option area, or 75 percent
                    // of the filled mean, or that is reflective. Example: filled A=600 and B=200
                    // give a mean of 400; A passes at 1.5, B at 0.5 only if reflective. If none
                    // pass, control falls through to the reflective stage.
                    if(option.lightArea>this.area||option.lightArea*1.0f/area>0.75 ||option.isReflect ){
                        str.append(num2ABCDE(fillList.get(i)));
                        result.add(fillList.get(i));
                    }

                }
                System.out.println(str);
                if(result.size()>0){
                    return result;
                }
            }else if(fillList.size()==0&&reflectList.size()==0 ){
                // Nothing filled or reflective: recount on the dark map, which also replaces
                // centerArea and bigCenterArea, and take the option with the largest darkArea, the
                // earlier one on ties.
                getOptionArea(2);
                int totalArea2 = 0;
                int leart2 = 0;
                int maxIndex2 = 0;
                for (int i = 0; i < options.length; i++) {

                    totalArea2 = totalArea2 + options[i].darkArea;

                    if(options[i].darkArea>leart2){
                        leart2 = options[i].darkArea;
                        maxIndex2 = i;
                    }
                }

                // The winner must be more than 1.3 times the others' mean darkArea. Example: 260
                // against 200, 200, 200 gives exactly 1.3 and is rejected; 270 gives 1.35 and is
                // returned.
                int averageArea2 = (totalArea2-options[maxIndex2].darkArea) / (options.length-1);
                if(options[maxIndex2].darkArea *1.0/averageArea2>1.3){
                    System.out.println("选了个最大的:"+this.num2ABCDE(maxIndex2));
                    str.append(num2ABCDE(maxIndex2));
                    System.out.println(str);
                    result.add(maxIndex2);
                    return  result;
                }

            }

            // Last stage: every reflective option is returned and the question is marked
            // reflective; with none, the result stays empty.
            if(reflectList.size()>0){
                this.isReflect = true;
                for (int i = 0; i < reflectList.size(); i++) {

                    str.append(num2ABCDE(reflectList.get(i)));
                    result.add(reflectList.get(i));
                }
                System.out.println(str);
                return result;
            }

            System.out.println(str);
        }

        return  result;

    }


    /*有可能几个都是相同的,或者另外几个比正常的高些了*/
    public  List<Integer> getMultipleIndex2() {

        // Works from counts already stored in the options and does not call getOptionArea(1),
        // checkFill or checkReflect, so lightArea and centerArea must come from an earlier pass.
        // Candidates have lightArea at least 65 percent of the unpadded option area, 390 for
        // 30x20. Picks are confirmed with checkAnswer, which also rewrites leftBlackMin and
        // rightBlackMin.
        int target = (int) (this.optionHeight*this.optionWidth*0.65);//定义目标区域
        List<Integer> horizontalList = new ArrayList<>();//填充题

        List<Integer> result = new ArrayList<>();//返回填充题


        StringBuilder str = new StringBuilder();
        str.append(this.num);
        str.append(".");

        if(null!=options) {
            int area = 0;
            int leart = 0;
            int maxIndex = 0;

            for(int i=0;i<options.length;i++){
                if(options[i].lightArea>=target){
                    horizontalList.add(i);
                    area = area +options[i].lightArea;
                }
                str.append(num2ABCDE(i));
                str.append("=");
                str.append(options[i].lightArea);
                str.append(" ");

                // Tracks the largest lightArea over all options; ties keep the earlier index.
                if(options[i].lightArea>leart){
                    leart = options[i].lightArea;
                    maxIndex = i;
                }
            }

            str.append("选了:");

            // With one candidate every other option is below the target, so maxIndex is that
            // candidate and checkAnswer tests the option that is returned.
            if(horizontalList.size()==1&&checkAnswer(options[maxIndex])) {
                str.append(num2ABCDE(horizontalList.get(0)));
                System.out.println(str);
                return  horizontalList;

            }
            // Reached with two or more candidates, or one that failed checkAnswer; whatever is
            // collected here is returned, even empty, with no further fallback.
            if(horizontalList.size()>=1){

                area = area /horizontalList.size();
                //无法涂得比较淡

                for (int i = 0; i < horizontalList.size(); i++) {

                    Option option = options[horizontalList.get(i)];
                    System.out.println((option.lightArea * 1.f/ area));
                    // Keeps a candidate above 90 percent of the full option area or of the
                    // candidates' mean, and then only if checkAnswer passes. Example: candidates
                    // 500 and 420 give a mean of 460; 420/460 is about 0.91 and passes the ratio
                    // test.
                    if(option.lightArea>this.area*0.9||option.lightArea*1.f/area>0.9){
                        if(checkAnswer(option) ){
                            str.append(num2ABCDE(horizontalList.get(i)));
                            result.add(horizontalList.get(i));
                        }else{
                            System.out.println("没涂好");
                        }

                    }

                }
                System.out.println(str);
                return result;
            }else if(horizontalList.size()==0){

                int totalArea2 = 0;
                for(int i=0 ;i<options.length;i++){
                    if(i==maxIndex){
                        continue;
                    }
                    totalArea2 = totalArea2 + options[i].lightArea;


                }
                // Mean lightArea of every option except the largest; for 300, 200, 220, 240 it is
                // 660/3=220, making the largest about 1.36 times it.
                int averageArea2 = totalArea2 / (options.length-1);


                // First tier: the largest covers at least half the option area and is at least 1.2
                // times the others' mean; for a 600-pixel option the 300 versus 220 example passes
                // both and is taken if checkAnswer agrees.
                if(leart*1.0>=this.area*0.5&&leart*1.f/averageArea2>=1.2){
                    if(checkAnswer(options[maxIndex]) ){
                        str.append(num2ABCDE(maxIndex));
                        result.add(maxIndex);

                    }else{
                        System.out.println("没涂好");
                    }

                }else if(leart*1.0>=this.area*0.45){
                    Option currentOption = options[maxIndex];
                    double centerNumber = leart*1.f/averageArea2;

                    float radioTarget = 1.4f;

                    // A ratio above 1.4 is accepted after checkAnswer; failing that, a middle
                    // count under 35 percent of centerSize's area with a ratio of at least 1.2 is
                    // taken as glare without checkAnswer.
                    if(centerNumber>radioTarget){
                        if(checkAnswer(currentOption) ){
                            str.append(num2ABCDE(maxIndex));
                            result.add(maxIndex);

                        }else{
                            System.out.println("没涂好");
                        }
                    }else if(currentOption.centerArea<this.centerSize.area()*0.35&&centerNumber>=1.2){
                        System.out.println("反光比较厉害");
                        str.append(num2ABCDE(maxIndex));
                        result.add(maxIndex);
                    }else{
                        // A single low-middle option is taken if its lightArea is at least 1.05
                        // times the mean computed above or its middle count is under 10 percent of
                        // centerSize's area; several such options leave the result empty.
                        List<Integer> reflectList = this.getReflect();


                        if(reflectList.size()>0){
                            if(reflectList.size()==1){
                                if(options[reflectList.get(0)].lightArea*1.f/averageArea2>=1.05){
                                    System.out.println("反光很厉害");
                                    str.append(num2ABCDE(reflectList.get(0)));
                                    result.add(reflectList.get(0));

                                }else if(options[reflectList.get(0)].centerArea<this.centerSize.area()*0.1 ){
                                    System.out.println("反光超级厉害");
                                    str.append(num2ABCDE(reflectList.get(0)));
                                    result.add(reflectList.get(0));
                                }
                            }else{
                                System.out.println("多个反光");
                            }

                        }else{
                            System.out.println("没发现反光");
                            // No glare found: recount on the dark map, which rewrites darkArea,
                            // centerArea and bigCenterArea, then compare the largest bigCenterArea
                            // with the mean of the rest.
                            getOptionArea(2);
                            //检查|v|
                            System.out.println("最后的一招");
                            int totalArea3 = 0;
                            int leart2 = 0;
                            int maxIndex2 = maxIndex;
                            for (int i = 0; i < options.length; i++) {
                                if(options[i].bigCenterArea>leart2){
                                    leart2 = options[i].bigCenterArea;
                                    maxIndex2 = i;
                                }

                            }
                            for (int i = 0; i < options.length; i++) {
                                if(i==maxIndex2){
                                    continue;
                                }
                                totalArea3 = totalArea3 + options[i].bigCenterArea;


                            }
                            int averageArea3 = totalArea3 / (options.length-1);
                            Option option2 = options[maxIndex2];
                            double centerNumber2 = option2.bigCenterArea*1.0/averageArea3;
                            System.out.println(centerNumber2);
                            System.out.println(option2.bigCenterArea>bigCenterSize.area()*0.95);
                            // Accepted when the wide middle is over 95 percent covered, or over 75
                            // percent and above 1.2 times the others' mean, and checkAnswer
                            // passes; for an 18x16 bigCenterSize (288) the limits are 273.6 and
                            // 216.
                            if(option2.bigCenterArea>bigCenterSize.area()*0.95||(option2.bigCenterArea>bigCenterSize.area()*0.75 &&centerNumber2>1.2   )){
                                if(checkAnswer(option2) ){
                                    System.out.println("拍得淡");
                                    str.append(num2ABCDE(maxIndex2));
                                    result.add(maxIndex2);

                                }else{
                                    System.out.println("没涂好");
                                }
                            }

                        }
                    }


                }else{
                    // Third tier for a largest lightArea under 45 percent of the option area: the
                    // same dark-map check with a 70 percent coverage limit, 201.6 of 288.
                    int totalArea3 = 0;
                    getOptionArea(2);
                    //检查|v|
                    System.out.println("最后的一招");
                    int leart2 = 0;
                    int maxIndex2 = maxIndex;
                    for (int i = 0; i < options.length; i++) {
                        if(options[i].bigCenterArea>leart2){
                            leart2 = options[i].bigCenterArea;
                            maxIndex2 = i;
                        }

                    }
                    for (int i = 0; i < options.length; i++) {
                        if(i==maxIndex2){
                            continue;
                        }
                        totalArea3 = totalArea3 + options[i].bigCenterArea;


                    }
                    int averageArea3 = totalArea3 / (options.length-1);
                    Option option2 = options[maxIndex2];
                    System.out.println(option2.bigCenterArea*1.0/bigCenterSize.area());
                    System.out.println(averageArea3);
                    if(option2.bigCenterArea>bigCenterSize.area()*0.95||(option2.bigCenterArea>bigCenterSize.area()*0.7 &&(option2.bigCenterArea*1.0/averageArea3)>1.2   )){
                        if(checkAnswer(option2) ){
                            System.out.println("拍得淡");
                            str.append(num2ABCDE(maxIndex2));
                            result.add(maxIndex2);

                        }else{
                            System.out.println("没涂好");
                        }
                    }

                }

            }

            System.out.println(str);
        }

        return  result;

    }



    /*
     * 有反光
     * */
    public List<Integer> getReflect(){

        // Lists options whose middle count is at most 30 percent of centerSize's area, truncated
        // (43 for a 144-pixel middle). It reads centerArea from whichever map getOptionArea last
        // used and sets no flags; unlike checkReflect() it has no index-2 limit and no
        // filled-option rule.
        int reflectArea = (int) (this.centerSize.area()*0.3);//反光区间
        List<Integer> reflectList = new ArrayList<>();//反光题
        for(int i=0;i<options.length;i++){
            if(options[i].centerArea<=reflectArea){
                reflectList.add(i);
            }
        }


        return reflectList;

    }



    /**
     * Single-choice counterpart of getMultipleIndex with the same recount and flag passes, plus
     * tests on leftBlackMin and rightBlackMin and a rule preferring one reflective, filled option
     * with an almost empty middle. It can still return several indices when several options pass
     * one test, and returns an empty list when no stage decides.
     */
    public List<Integer> getSingleChoiceResult() {

        List<Integer> fillList = new ArrayList<>();//填充题
        List<Integer> result = new ArrayList<>();//返回填充题

        StringBuilder str = new StringBuilder("单选 ");
        List<Integer> reflectList = new ArrayList<>();//反光题

        str.append(this.num);
        str.append(".");

        // Order matters as in getMultipleIndex; checkFill also leaves leftBlackMin and
        // rightBlackMin on every option for the tests below.
        getOptionArea(1);
        checkFill();
        checkReflect();

        if(null!=options) {
            int len = options.length;

            int totalArea = 0;
            int leart = 0;
            int maxIndex = 0;

            StringBuilder fillMessage = new StringBuilder();
            StringBuilder reflectMessage = new StringBuilder();
            for (int i = 0; i < options.length; i++) {
                if(options[i].isFill){
                    fillList.add(i);
                    if(options[i].lightArea>leart){
                        leart = options[i].lightArea;
                        maxIndex = i;
                    }
                    fillMessage.append(num2ABCDE(i));

                }
                if(options[i].isReflect){
                    reflectList.add(i);
                    reflectMessage.append(num2ABCDE(i));
                }
                totalArea = totalArea + options[i].lightArea;
                str.append(num2ABCDE(i));
                str.append("=");
                str.append(options[i].lightArea);
                str.append(" ");
            }

            int averageArea = totalArea / len;
            if(reflectList.size()>0){
                System.out.println("发现反光"+ reflectMessage);
            }
            if(fillList.size()>0){
                str.append("可能涂了"+ fillMessage+" ");

            }

            str.append("选了:");
            // One reflective option among several filled ones wins outright when it is filled and
            // its middle count is under 5 percent of centerSize's area, at most 7 for a 144-pixel
            // middle.
            if(reflectList.size()==1&&fillList.size()>1&&options[reflectList.get(0)].isFill&&options[reflectList.get(0)].centerArea<this.centerSize.area()*0.05){//反光唯一且中间区域最小
                str.append(num2ABCDE(reflectList.get(0)));
                result.add(reflectList.get(0));
                System.out.println(str);
                return result;
            }

            Option currentOption = options[maxIndex];
            if(fillList.size()==1){
                Option option = options[fillList.get(0)];
                int target = option.lightArea;
                // Same 10 percent margin over the others' integer mean as in getMultipleIndex.
                if(target*1.0/(((totalArea-target)/(len-1))) >1.1 ){
                    str.append(num2ABCDE(fillList.get(0)));
                    System.out.println(str);
                    return fillList;

                }
                // Otherwise a single filled option is still taken when every line in at least one
                // half of its checkAnswer window has three or more black pixels.
                if(option.leftBlackMin>2||option.rightBlackMin>2){
                    System.out.println("拍得比较淡--");
                    str.append(num2ABCDE(fillList.get(0)));
                    System.out.println(str);
                    return fillList;
                }
            }

            if(fillList.size()>1){

                // maxIndex is the filled option with the largest lightArea; if it is also
                // reflective it is returned alone.
                if(currentOption.isReflect&&currentOption.isFill){
                    str.append(num2ABCDE(maxIndex));
                    result.add(maxIndex);
                    System.out.println(str);
                    return result;
                }

                for (int i = 0; i < fillList.size(); i++) {
                    Option option = options[fillList.get(i)];

                    // Keeps filled options within 90 percent of that largest lightArea whose
                    // window lines in both halves all have at least two black pixels. Example: 500
                    // as largest sets the limit at 450, so 460 passes and 440 does not.
                    if(option.lightArea*1.0f/leart>0.9){
                        if( option.rightBlackMin>1&&option.leftBlackMin>1 ) {
                            str.append(num2ABCDE(fillList.get(i)));
                            result.add(fillList.get(i));
                        }

                    }
                }
                // If none qualified, any filled option with three or more black pixels in every
                // line of either half is taken; if still empty, control falls through to the
                // reflective stage.
                if(result.size()==0){
                    for (int i = 0; i < fillList.size(); i++) {
                        Option option = options[fillList.get(i)];

                        if(option.leftBlackMin>2||option.rightBlackMin>2){
                            str.append(num2ABCDE(fillList.get(i)));
                            result.add(fillList.get(i));
                        }
                    }
                }

                System.out.println(str);
                if(result.size()>0){
                    return result;
                }
            }else if(fillList.size()==0&&reflectList.size()==0 ){
                // Same dark-map fallback as getMultipleIndex, needing more than 1.3 times the
                // others' mean darkArea.
                getOptionArea(2);
                int totalArea2 = 0;
                int leart2 = 0;
                int maxIndex2 = 0;
                for (int i = 0; i < options.length; i++) {

                    totalArea2 = totalArea2 + options[i].darkArea;

                    if(options[i].darkArea>leart2){
                        leart2 = options[i].darkArea;
                        maxIndex2 = i;
                    }
                }

                int averageArea2 = (totalArea2-options[maxIndex2].darkArea) / (options.length-1);
                if(options[maxIndex2].darkArea *1.0/averageArea2>1.3){
                    System.out.println("选了个最大的:"+this.num2ABCDE(maxIndex2));
                    str.append(num2ABCDE(maxIndex2));
                    System.out.println(str);
                    result.add(maxIndex2);
                    return  result;
                }

            }

            // Every reflective option is returned and the question flagged, even when that is more
            // than one.
            if(reflectList.size()>0){
                this.isReflect = true;
                for (int i = 0; i < reflectList.size(); i++) {
                    System.out.println("反光的");
                    str.append(num2ABCDE(reflectList.get(i)));
                    result.add(reflectList.get(i));
                }
                System.out.println(str);
                return result;
            }

            System.out.println(str);
        }


        return  result;

    }


    /*有可能几个都是相同的,或者另外几个比正常的高些了*/
    public  List<Integer> getSingleChoiceResult2() {

        // Single-choice version of getMultipleIndex2 that uses the isFill and isReflect flags in
        // place of most checkAnswer calls, so those flags and lightArea must already be set by
        // checkFill, checkReflect and getOptionArea. Candidates again need lightArea at least 65
        // percent of the option area.
        System.out.println("getSingleChoiceResult");
        int target = (int) (this.optionHeight*this.optionWidth*0.65);//定义目标区域
        List<Integer> horizontalList = new ArrayList<>();//填充题

        List<Integer> result = new ArrayList<>();//返回填充题


        StringBuilder str = new StringBuilder();
        str.append(this.num);
        str.append(".");

        if(null!=options) {
            int leart = 0;
            int maxIndex = 0;

            for(int i=0;i<options.length;i++){
                if(options[i].lightArea>=target){
                    horizontalList.add(i);
                }
                str.append(num2ABCDE(i));
                str.append("=");
                str.append(options[i].lightArea);
                str.append(" ");

                if(options[i].lightArea>leart){
                    leart = options[i].lightArea;
                    maxIndex = i;
                }
            }

            str.append("选了:");
            // Computed up front from the stored centerArea; used only in the second tier.
            List<Integer> reflectList = this.getReflect();

            Option currentOption = options[maxIndex];
            // One candidate, which must be maxIndex, is returned when it is flagged filled or
            // reflective; if it is neither, no later test applies and the method returns an empty
            // list.
            if(horizontalList.size()==1&&(currentOption.isFill ||  currentOption.isReflect )) {
                str.append(num2ABCDE(horizontalList.get(0)));
                System.out.println(str);
                return  horizontalList;

            }
            // Several candidates: keep those within 90 percent of the largest lightArea that are
            // filled or reflective; if none, the zero-candidate test below does not apply and the
            // result is empty.
            if(horizontalList.size()>1){

                for (int i = 0; i < horizontalList.size(); i++) {

                    Option option = options[horizontalList.get(i)];
                    if((option.lightArea * 1.f/ leart)>0.9){
                        if( option.isFill || option.isReflect ) {
                            str.append(num2ABCDE(horizontalList.get(i)));
                            result.add(horizontalList.get(i));
                        }else{
                            System.out.println("没涂好");
                        }
                    }

                }
                System.out.println(str);
                if(result.size()>0){
                    return  result;
                }

            }if(horizontalList.size()==0){

                int totalArea2 = 0;
                for(int i=0 ;i<options.length;i++){
                    if(i==maxIndex){
                        continue;
                    }
                    totalArea2 = totalArea2 + options[i].lightArea;


                }
                // Mean of every option except the largest, as in getMultipleIndex2.
                int averageArea2 = totalArea2 / (options.length-1);


                // Same tiers as getMultipleIndex2, but the largest option is accepted by its
                // isFill or isReflect flag instead of checkAnswer.
                if(leart*1.0>=this.area*0.5&&leart*1.f/averageArea2>=1.2){
                    if( currentOption.isFill ||  currentOption.isReflect  ){
                        str.append(num2ABCDE(maxIndex));
                        result.add(maxIndex);

                    }else{
                        System.out.println("没涂好");
                    }

                }else if(leart*1.0>=this.area*0.45){
                    Option currentOption2 = options[maxIndex];
                    double centerNumber = leart*1.f/averageArea2;

                    float radioTarget = 1.4f;

                    if(centerNumber>radioTarget){
                        if(currentOption2.isFill ||  currentOption2.isReflect  ){
                            str.append(num2ABCDE(maxIndex));
                            result.add(maxIndex);

                        }else{
                            System.out.println("没涂好");
                        }
                    }else if(currentOption2.isReflect &&centerNumber>=1.2){
                        System.out.println("反光比较厉害");
                        str.append(num2ABCDE(maxIndex));
                        result.add(maxIndex);
                    }else{

                        if(reflectList.size()>0){
                            // Any low-middle option sets the question-level isReflect, even when
                            // none ends up chosen.
                            isReflect=true;
                            if(reflectList.size()==1){
                                if(options[reflectList.get(0)].lightArea*1.f/averageArea2>=1.05){
                                    System.out.println("反光很厉害");
                                    str.append(num2ABCDE(reflectList.get(0)));
                                    result.add(reflectList.get(0));

                                }else if(options[reflectList.get(0)].centerArea<this.centerSize.area()*0.1 ){
                                    System.out.println("反光超级厉害");
                                    str.append(num2ABCDE(reflectList.get(0)));
                                    result.add(reflectList.get(0));
                                }
                            }else{
                                System.out.println("多个反光");
                            }

                        }else{
                            System.out.println("没发现反光");
                            getOptionArea(2);
                            //检查|v|
                            System.out.println("最后的一招");
                            int totalArea3 = 0;
                            int leart2 = 0;
                            int maxIndex2 = maxIndex;
                            for (int i = 0; i < options.length; i++) {
                                if(options[i].bigCenterArea>leart2){
                                    leart2 = options[i].bigCenterArea;
                                    maxIndex2 = i;
                                }

                            }
                            for (int i = 0; i < options.length; i++) {
                                if(i==maxIndex2){
                                    continue;
                                }
                                totalArea3 = totalArea3 + options[i].bigCenterArea;


                            }
                            int averageArea3 = totalArea3 / (options.length-1);
                            Option option2 = options[maxIndex2];
                            double centerNumber2 = option2.bigCenterArea*1.0/averageArea3;
                            System.out.println(centerNumber2);
                            // Dark-map fallback with a 70 percent coverage limit, confirmed by
                            // checkAnswer as in getMultipleIndex2.
                            if(option2.bigCenterArea>bigCenterSize.area()*0.95||(option2.bigCenterArea>bigCenterSize.area()*0.7 &&centerNumber2>1.2   )){
                                if(checkAnswer(option2) ){
                                    System.out.println("拍得淡");
                                    str.append(num2ABCDE(maxIndex2));
                                    result.add(maxIndex2);

                                }else{
                                    System.out.println("没涂好");
                                }
                            }

                        }
                    }


                }else{
                    // Largest lightArea under 45 percent of the option area: go straight to the
                    // dark-map fallback.
                    int totalArea3 = 0;
                    getOptionArea(2);
                    //检查|v|
                    System.out.println("最后的一招");
                    int leart2 = 0;
                    int maxIndex2 = maxIndex;
                    for (int i = 0; i < options.length; i++) {
                        if(options[i].bigCenterArea>leart2){
                            leart2 = options[i].bigCenterArea;
                            maxIndex2 = i;
                        }

                    }
                    for (int i = 0; i < options.length; i++) {
                        if(i==maxIndex2){
                            continue;
                        }
                        totalArea3 = totalArea3 + options[i].bigCenterArea;


                    }
                    int averageArea3 = totalArea3 / (options.length-1);
                    Option option2 = options[maxIndex2];
                    System.out.println(option2.bigCenterArea*1.0/bigCenterSize.area());
                    System.out.println(averageArea3);
                    if(option2.bigCenterArea>bigCenterSize.area()*0.95||(option2.bigCenterArea>bigCenterSize.area()*0.7 &&(option2.bigCenterArea*1.0/averageArea3)>1.2   )){
                        if(checkAnswer(option2) ){
                            System.out.println("拍得淡");
                            str.append(num2ABCDE(maxIndex2));
                            result.add(maxIndex2);

                        }else{
                            System.out.println("没涂好");
                        }
                    }

                }

            }

            System.out.println(str);
        }


        return  result;

    }


    /**
     * Maps indices 0 to 9 to letters A to J for log output; any other index, negatives included,
     * gives a dash.
     */
    private String num2ABCDE(int index){
        switch (index){
            case 0:
                return "A";
            case 1:
                return "B";
            case 2:
                return "C";
            case 3:
                return "D";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "G";
            case 7:
                return "H";
            case 8:
                return "I";
            case 9:
                return "J";
        }

        return  "-";

    }

}

/*
 * Works out which optional question a student chose on a scanned answer card, then builds the
 * answer records for it. detectChosenOption crops each option box with a margin. countMarkers
 * cleans and binarizes each crop, and findMarkerPoints returns the points of the first filled
 * region of the right size. selectBestOption compares those counts with the option area and
 * returns one index or -1. buildExerciseAnswers creates empty answers for every exercise; for the
 * chosen one it queues every answer crop to be saved on the owner's executor and records a
 * subjective answer that points to the file.
 */
package com.hw.hanvonpentech;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.SubjectItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerDetector {
    private SheetRecognizer owner;
    public AnswerDetector(SheetRecognizer owner){
        this.owner = owner;
    }
    /**
     * Returns the index of the option judged filled, or -1. Options whose count reaches 85% of the
     * option area (width*height) are candidates. If there are none, the largest count can still
     * win under looser tests below.
     */
    public int selectBestOption(int[] optionBlackCounts, int width, int height) {//每一个选项中黑块总数的像素值
        int maxCount =(int)(width * height * 0.85);
        List<Integer> biggerThanMax = new ArrayList<Integer>();
        List<Integer> excellent = new ArrayList<Integer>();
        int bestCount = 0, maxIndex = 0;
        int min = 0;
        for(int i=0;i<optionBlackCounts.length;i++){
            System.out.println("选项:"+optionBlackCounts[i]);
            if(optionBlackCounts[i]>=maxCount){
                biggerThanMax.add(i);
            }
            // The strict comparison keeps the first index on ties, so counts {90, 90} give
            // maxIndex 0.
            if(optionBlackCounts[i]>bestCount){
                bestCount = optionBlackCounts[i];
                maxIndex = i;
            }
            if(optionBlackCounts[i]<min || min==0){
                min = optionBlackCounts[i];
            }
        }
        System.out.println("min="+min);
        // A single candidate is necessarily the largest count, so maxIndex is that candidate.
        if(biggerThanMax.size()==1){
            return maxIndex;
        }else if(biggerThanMax.size()>=1){
            for(int i=0;i<biggerThanMax.size();i++){
                // A candidate must reach 80% of the best count and exceed the smallest count by
                // 10%. On a 10x10 option with counts {90, 20, 88}, both 0 and 2 pass, and the
                // first, 0, is returned.
                if((optionBlackCounts[biggerThanMax.get(i)]*1f/bestCount)>0.80 && optionBlackCounts[biggerThanMax.get(i)]>min*1.1){
                    excellent.add(biggerThanMax.get(i));
                }
            }
            if(excellent.size()>0){
                return excellent.get(0);
            }else{//第一条满足，但后面不满足
                return biggerThanMax.get(0);
            }
        }else if(biggerThanMax.size()==0){
            //存在没有一个选项又大于最大值的
            if(bestCount>=(width * height * 0.75)){
                // With no candidate, the top count must still reach 75% of the area. With several
                // options it must also be more than 1.4 times the average of the others: {80, 40,
                // 50} on a 10x10 option averages 45, and 80/45 ≈ 1.78, so 0 is chosen.
                if(optionBlackCounts.length>1){
                    int otherCount=0;
                    for(int i=0;i<optionBlackCounts.length;i++){
                        if(i==maxIndex) continue;
                        otherCount += optionBlackCounts[i];
                    }
                    otherCount = otherCount / (optionBlackCounts.length-1);
                    if(bestCount*1f/otherCount>1.4){
                        excellent.add(maxIndex);
                    }
                }else
                    excellent.add(maxIndex);
            }
            if(excellent.size()>0){
                return excellent.get(0);
            }
        }
        // -1 means no option counted as chosen.
        return -1;
    }
    /**
     * Scans columns left to right and rows top down, starting at index 1 in both, counting
     * consecutive 0 cells. When a run reaches maxHeight, it grows a region of 0 cells from a seed
     * near that spot. It returns the first region whose point count lies strictly between 0.8 and
     * 1.6 times the option area. For a 20x12 option that is between 192 and 384 points; otherwise
     * it returns an empty list.
     */
    public List<Point> findMarkerPoints(int[][]
                                                gridData,int width, int height) {
        ArrayList<Point> marksPoints = new ArrayList<Point>();
        int cols= gridData[0].length;//列
        int rows= gridData.length;//行
        int paddedHeight = height + 4;
        int paddedWidth = width + 4;
        double onePointSize = height*width;
        int maxCount = (int)(onePointSize * 1.6);
        int minCount = (int)(onePointSize * 0.8);
        // For height 12 a run of ceil(8.0) = 8 black cells triggers a check.
        int maxHeight = (int) Math.ceil(height * 2.0 / 3);
        for(int x = 1; x < cols; x++){
            int black_count = 0;
            for(int y = 1; y < rows; y++) {
                if (gridData[y][x]==0) {
                    black_count++;//连续黑点向下数
                    if (black_count != maxHeight) {
                        continue;
                    }
                    Point p1 = new Point(x + width / 2, y);
                    // height / 2 is integer division before the 2/3 factor: height 12 moves the
                    // seed up by 4 rows.
                    p1.y = p1.y - height / 2 * 2.0 / 3;
                    Size s1 = new Size(width / 2, height / 2);
                    Rect rect = new Rect(p1, s1);
                    List<Point> markPoints = CardImageProcessor.growRegionColsExactStep(gridData, 0, rect, paddedWidth, paddedHeight,2);
                    if (markPoints.size() > minCount && markPoints.size() < maxCount) {//判断轮廓内黑色是否大于一定的面积
                        System.out.println(rect);
                        return markPoints;
                    }
                    // After a rejected region, the scan skips half an option height down the
                    // column before counting again.
                    y += (height * 0.5);
                }
                // Any white cell, or a rejected region, restarts the run count.
                black_count=0;
            }
        }

        return marksPoints;
    }
    /**
     * Always returns one ExerciseAnswer per exercise, each holding an empty ItemAnswer per item.
     * Only the exercise picked by detectChosenOption gets scoring and subjective answers added.
     */
    public List<Exam.ExerciseAnswer> buildExerciseAnswers(Mat cardImage,OptionTopic optionTopic){

        String destinationPath = null;
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<Exam.ExerciseAnswer>();
        List<Exercise> exercises = optionTopic.exercise;
        int chooseid=-1;
        for(int i=0 ;i<exercises.size();i++){
            Exercise oneExercise = exercises.get(i);
            Exam.ExerciseAnswer oneexerciseAnswer = new Exam.ExerciseAnswer(oneExercise.id,oneExercise.type,oneExercise.num,oneExercise.itemCount);
            List<Item> oneItems = oneExercise.item;
            for(int j=0;j<oneItems.size();j++){
                Item oneItem = oneItems.get(j);
                Exam.ItemAnswer oneitemAnswer = new Exam.ItemAnswer(oneItem.id, oneItem.type,oneItem.num,null,oneItem.score);
                oneexerciseAnswer.items.add(oneitemAnswer);
            }
            exerciseAnswers.add(oneexerciseAnswer);
        }
        chooseid = detectChosenOption(cardImage, optionTopic);
        if(chooseid < 0) {
            // With nothing chosen, the caller gets the empty answers and no image is saved.
            return exerciseAnswers;
        }

        if(owner.getImageDir() != null) {

            destinationPath = owner.getImageDir();
        } else {

            destinationPath = AppConfig.tempDir;
        }

        // File names are appended straight to this path, so the directory string must end with a
        // separator for the files to land inside it.
        File file = new File(destinationPath);
        if (!file.exists()) {

            file.mkdirs();
        }

        // chooseid indexes exercises, so optionRects must be in the same order as the exercises.
        Exercise oneExercise = exercises.get(chooseid);
        List<Item> oneItems = oneExercise.item;
        Exam.ExerciseAnswer oneexerciseAnswer = exerciseAnswers.get(chooseid);
        for(int j=0;j<oneItems.size();j++){
            Item oneItem = oneItems.get(j);
            Exam.ItemAnswer oneitemAnswer = oneexerciseAnswer.items.get(j);
            Mark mark = optionTopic.mark;
            if(mark != null && mark.total > 0 && AppConfig.maxFileSize>5000000){//有标记且文件上限大于 5000000 时评分
                owner.scoreAnswer(cardImage, oneExercise, oneitemAnswer, mark);
            }
            List<Rect> allanswerRects = optionTopic.rects;
            List<Integer> subjectiveObjects = oneItem.subjectives;//主观题信息
            // Every topic-wide rect is cropped for each item. Two items and three rects save six
            // images, three per item.
            if(allanswerRects.size()>0){
                for(int i=0;i<allanswerRects.size();i++){
                    Mat croppedImage = CardImageProcessor.cropToRect(cardImage, allanswerRects.get(i));
                    // Millisecond time, 4 random characters, exercise number, item number and rect
                    // index keep names distinct.
                    String fileName = System.currentTimeMillis() + RandomStrings.randomString(4) + "-" + oneExercise.num + "-" + oneItem.num + "-" + i + ".jpg";
                    String filePathStr = destinationPath + fileName;
                    ImageSaveTask task = null;
                    if(owner.sheetType==3){
                        task = new ImageSaveTask(owner.converter, croppedImage, filePathStr, 70);
                    }
                    else{
                        task = new ImageSaveTask(owner.converter, croppedImage, filePathStr, 80);
                    }
                    // The save runs asynchronously, so the path recorded below may not exist until
                    // the futures in owner.saveTasks complete.
                    owner.saveTasks.add(owner.executor.submit(task));
                    Exam.SubjectiveAnswer oneSubAnswer = new Exam.SubjectiveAnswer();
                    if (owner.getUrlPrefix() != null) {

                        oneSubAnswer.answer = owner.getUrlPrefix() + destinationPath + fileName;
                    } else {

                        oneSubAnswer.answer = "file://" + (new File(destinationPath + fileName)).getAbsolutePath();
                    }
                    // Each crop gets the item's first subjective ID, so the list must not be
                    // empty.
                    oneSubAnswer.subjectiveID = subjectiveObjects.get(0);
                    oneitemAnswer.answers.add(oneSubAnswer);

                    List<SubjectItem> subjectiveItemArrays = oneItem.subjectivesInfo;//主观题小题信息
                    // With subjective item info, total and order come from its entry i, and
                    // only while i is within its size. Without that info, both default to 1.
                    if(subjectiveItemArrays != null) {
                        if(i < subjectiveItemArrays.size()) {
                            oneSubAnswer.total = oneItem.subjectivesInfo.get(i).total;
                            oneSubAnswer.order = oneItem.subjectivesInfo.get(i).order;
                        }
                    } else {
                        oneSubAnswer.total = 1;
                        oneSubAnswer.order = 1;
                    }
                }
            }else if(oneItem.rect != null){
                // An item that has its own rect while the topic has no answer rects stops
                // processing with an exception.
                throw new RuntimeException();
            }
        }
        System.out.println("exerciseAnswers:" + exerciseAnswers.size());
        return exerciseAnswers;
    }
    /**
     * Works on a clone so the caller's crop stays unchanged. A 2x2 erode followed by a dilate
     * removes specks smaller than the kernel before binarizing. Returns the number of points in
     * the found mark region, or 0.
     */
    public int countMarkers(Mat optionPic, int width, int height) {
        Mat optionPicClone = optionPic.clone();
        if (optionPicClone.channels() != 1){
            Imgproc.cvtColor(optionPicClone,optionPicClone, Imgproc.COLOR_BGR2GRAY, 1);
        }
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
        Imgproc.erode(optionPicClone, optionPicClone, kernel);
        Imgproc.dilate(optionPicClone, optionPicClone, kernel);
        kernel.release();
        int[][] gridData = owner.toBinaryGrid(optionPicClone, null, 0x2,45, 0, 6.0, false);
        List<Point> markPoints = findMarkerPoints(gridData, width, height);
        return markPoints.size();
    }
    /**
     * The crops are enlarged, but selectBestOption is given the topic's nominal option size, so
     * the area thresholds follow the option itself.
     */
    public int detectChosenOption(Mat cardImage, OptionTopic optionTopic) {
        List<Rect> optionsArray = optionTopic.optionRects;
        int optionWidth = optionTopic.optionWidth;
        int optionHeight = optionTopic.optionHeight;
        int[] optionBlackCounts = new int[optionsArray.size()];
        Rect option = null;
        Mat optionRect = null;
        for(int i=0;i<optionsArray.size();i++){
            Rect rect = optionsArray.get(i);
            option = rect.clone();
            // The margin is 20 px left and right and 10 px top and bottom: rect (100,50,30,20)
            // becomes (80,40,70,40).
            option.y -= 10;
            option.height += 20;
            option.x -= 20;
            option.width += 40;

            optionRect = CardImageProcessor.cropToRect(cardImage, option);
            //optionRect就是选项矩形 对矩形定位 计算黑点
            int markerNumbers = countMarkers(optionRect, optionWidth, optionHeight);
            optionBlackCounts[i] = markerNumbers;
        }
        int chosen = selectBestOption(optionBlackCounts, optionWidth, optionHeight);
        if(chosen >= 0) {
            System.out.println("选考题选了第" + (chosen+1) + "题");
        } else {
            System.out.println("选考题没选");
        }
        return chosen;
    }
}

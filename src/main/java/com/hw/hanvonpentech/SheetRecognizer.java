package com.hw.hanvonpentech;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.CallableAnsyTask;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.Option;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;
import com.milera.iasnative.entity.SubjectItem;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SheetRecognizer {
    private Choice currentChoice;
    //每题的选项个数
    int itemOptionCount;
    /**
     * Layout code for the card. Type 3 changes the crop padding in recognizeOptions, skips the
     * glare checks in recognizeSelectedOptions and lowers the JPEG quality of subjective crops
     * from 80 to 70; it is also passed to DigitExtractor.
     */
    public int sheetType = 1;
    private String urlPrefix = null;
    /**
     * Turns processed Mats into int grids through toGrayMatrix, and is also handed to digit
     * extraction and to image-save tasks.
     */
    public final GridConverter converter;
    /**
     * Target directory for subjective crops. When null, recognizeTopic falls back to
     * AppConfig.tempDir.
     */
    private String imageDir = null;
    // Score tasks run in parallel and add their records here.
    public List<ItemNumber> itemNumbers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set to true whenever any box looks washed out by glare. No method here sets it back to
     * false, so it stays true for the rest of this instance's use.
     */
    public boolean hasReflection = false;
    /**
     * Sum of the scores this recognizer decoded; parallel score tasks add to it.
     */
    public final AtomicInteger totalScore = new AtomicInteger();
    /**
     * Holds the most recent processed crop, usually converted to 4-channel BGRA. Debug circles and
     * rectangles are drawn on it in that crop's coordinates, so a drawing lands on whichever image
     * was processed last.
     */
    public Mat workImage;
    /**
     * Colours are in OpenCV's BGR order, so (255,0,0) is blue and (0,255,0) is green.
     */
    public static Scalar blueColor = new Scalar(255, 0, 0);
    public static Scalar greenColor = new Scalar(0, 255, 0);
    public long lastTime;
    /**
     * Digit decoder used by scoreAnswer. When it is null, score regions are always archived as
     * images instead of being decoded.
     */
    private final FrameDecoder scorer;
    /**
     * Futures of the subjective image writes submitted by recognizeTopic. This class never waits
     * on them or clears the list, so a caller that needs the files on disk must get() them.
     */
    public List<Future<String>> saveTasks = new ArrayList<>();
    /**
     * Runs only the image-save tasks. Score tasks go to ConfigManager's executor instead.
     */
    public ExecutorService executor;

    /**
     * Stores the three collaborators as given. A null scorer is accepted and routes every score
     * region to image archiving.
     */
    public SheetRecognizer(GridConverter converter, FrameDecoder scorer, ExecutorService executor) {
        this.converter = converter;
        this.scorer = scorer;
        this.executor = executor;
    }

    /**
     * 单题二次识别（按起始选项位置）
     * @param startIndex 本题第一个选项的位置
     * @param itemIndex 题目顺序
     * @param pPoints 选项中心点
     * @param itemAnswer 答案结果反填
     * @param ratio  二值化方式
     * @param resultOptions  第一次识别的选项
     */
    private void recognizeRowItemOptions(Choice choice, int startIndex, int itemIndex, Point[] pPoints, Exam.ItemAnswer itemAnswer, Item item, int ratio, Option[] resultOptions) {
        // Second pass for one item whose options are pPoints[startIndex ..
        // startIndex+itemOptionCount-1]. It re-crops just that item's strip from sheetImage,
        // binarizes it again and recounts each option. If this pass reads anything, its result
        // replaces the first-pass answer.
        System.out.println("第" + itemAnswer.num + "题二次识别");
        Point firstPoint;
        Point endPoint;
        // Requires startIndex + itemOptionCount <= pPoints.length. The first and last option
        // centres of the item bound the strip.
        firstPoint = pPoints[startIndex].clone();
        endPoint = pPoints[startIndex + itemOptionCount - 1].clone();
        double offsetX = choice.optionWidth / 2;
        // The strip is padded 6 px left and 8 px up beyond half an option, and the rect below adds
        // the same 6 and 8 back to its width and height. Example: first centre (40,30),
        // optionWidth 20, optionHeight 16 gives x = 40-10-6 = 24 and y = 30-8-8 = 14.
        double x = firstPoint.x - offsetX - 6;
        double offsetY = choice.optionHeight / 2;
        double y = firstPoint.y - offsetY - 8;
        double right = endPoint.x + offsetX;
        double bottom = endPoint.y + offsetY;
        int[][] output = null;
        //换算到原图坐标
        Rect blockIntervalRect = new Rect((int) (choice.rect.x + x), (int) (choice.rect.y + y), (int) (right - x) + 6, (int) (bottom - y) + 8);
        // Ratio 1 uses blur 3, block 35 and C 9; ratio 2 uses blur 2, block 35 and the larger C of
        // 17. The threshold of 150 has no effect because useMinMax is false. Callers pass only 1
        // or 2.
        if (ratio == 1) {
            output = toBinaryGrid(sheetImage, blockIntervalRect, 3, 35, 150, 9, false);
        } else if (ratio == 2) {
            output = toBinaryGrid(sheetImage, blockIntervalRect, 2, 35, 150, 17, false);
        }

        Option[] newOptions = new Option[itemOptionCount];
        for (int i = 0; i < itemOptionCount; i++) {//一行选项
            // Each centre is shifted into the strip's own coordinates by subtracting the strip
            // origin (x, y).
            Point currentPoint = pPoints[startIndex + i].clone();
            currentPoint.y -= y;
            currentPoint.x -= x;
            Point startPoint = currentPoint.clone();
            Imgproc.circle(workImage, startPoint, 1, greenColor, 1);
            // The sampling box depends only on option height: it is one height tall and 0.6
            // heights wide. For example, optionHeight 16 gives a 9.6 x 16 box centred on the
            // option, which Rect truncates to whole pixels.
            double optionHeight = choice.optionHeight * 1.0;
            double optionWidth = 0.6 * choice.optionHeight;
            startPoint.x -= optionWidth / 2;
            startPoint.y -= optionHeight / 2;

            Size size = null;
            // Only the fourth option (index 3) gets a box one pixel narrower.
            if (i == 3) {
                size = new Size(optionWidth - 1, optionHeight);
            } else {
                size = new Size(optionWidth, optionHeight);
            }
            Rect rect = new Rect(startPoint, size);
            // The grow call receives limits 4 px larger than an option. The size of the returned
            // point list is used as the option's dark-pixel area.
            int ewidth = choice.optionWidth + 4;
            int eheight = choice.optionHeight + 4;
            List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, ewidth, eheight, 1);
            newOptions[i] = new Option(select.size(), rect, new Point(currentPoint.x, currentPoint.y));//记录
            // A box that is less than 55% dark is tested for glare. The test uses a centre strip
            // 0.3 option widths wide and 0.8 option heights tall.
            if (select.size() < rect.area() * 0.55) {
                //判断是否反光,取中间窄条
                double dx = choice.optionWidth * 0.3;
                double dy = choice.optionHeight * 0.8;
                size = new Size(dx, dy);
                startPoint.x += (optionWidth - dx) / 2;
                rect = new Rect(startPoint, size);
                int ex = (int) dx;
                int ey = (int) dy;
                List<Point> select2 = CardImageProcessor.growRegionColsExactStep(output, 0, rect, ex, ey, 0);

                // The strip's light pixels are added to the area: area + (int)(dx*dy) - dark
                // pixels in the strip. Example: optionWidth 20 and optionHeight 16 give a 6 x 12.8
                // strip, so (int)76.8 = 76; with 60 dark in the box and 10 in the strip, the area
                // becomes 60 + 76 - 10 = 126.
                newOptions[i].area = newOptions[i].area + (int) (dx * dy) - select2.size();//记录
                // A strip that is less than 35% dark flags both the option and the recognizer as
                // reflective. rect.area() is a double, so the logged value is a fraction.
                if (select2.size() < rect.area() * 0.35) {
                    newOptions[i].isReflect = true;
                    hasReflection = true;
                    System.out.println("黑点数很少,可能反光了" + select2.size() / rect.area());
                }
            }
        }
        //识别选项
        ChoiceResult cr = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        // The id is the 1-based position of the item in the choice list.
        cr.id = itemIndex + 1;
        cr.options = newOptions;
        cr.num = itemAnswer.num;
        List<Integer> resultIndex = null;
        // Types 6 and 9 collect every marked option. All other types ask ChoiceResult for a single
        // answer.
        switch (item.type) {
            case 6://多选
            case 9://多选不定项
                resultIndex = cr.getMultipleIndex();
                break;
            default:
                resultIndex = cr.getSingleChoiceResult();
                break;
        }
        // When the second pass reads nothing, the answers already in itemAnswer.option from the
        // first pass are kept. Otherwise they are cleared and refilled.
        if (resultIndex.size() == 0) {//未识别出来
            System.out.println("..............................第二次识别失败");
        } else {
            itemAnswer.option.clear();
            for (int j = 0; j < resultIndex.size(); j++) {
                int c = resultIndex.get(j);
                // Indices beyond the item's option IDs are dropped silently.
                if (c < itemAnswer.optionsIDs.size()) {//找到答案
                    itemAnswer.option.add(itemAnswer.optionsIDs.get(c));
                }
            }
            System.out.println("第二次识别成功");
        }
    }

    /**
     * 识别单题选项
     * @param choice  个数、高、宽
     * @param topicPoints 选项
     * @param optionsPerItem 每题多少个选点
     * @param itemAnswers 题目答案
     * @param savedItems  选择类题目
     * @param itemIndex  题目顺序
     * @param pPoints  选项中心点
     */
    private void recognizeSingleItem(Choice choice, Option[] topicPoints, int optionsPerItem, List<Exam.ItemAnswer> itemAnswers, List<Item> savedItems, int itemIndex, Point[] pPoints) {
        // First pass for one item in a mixed layout. topicPoints holds exactly this item's options
        // from index 0, and pPoints holds their centres for a possible second pass.
        Item item = savedItems.get(itemIndex);
        Exam.ItemAnswer answer = itemAnswers.get(itemIndex);
        ChoiceResult cr = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        cr.id = answer.exerciseItemID;
        cr.num = answer.num;
        // Only the first optionsPerItem entries are copied. The caller sizes both arrays to the
        // item's option count.
        Option[] o = new Option[optionsPerItem];
        for (int k = 0; k < optionsPerItem; k++) {
            o[k] = topicPoints[k];
        }
        cr.options = o;
        List<Integer> resultIndex = null;
        switch (item.type) {
            case 6://多选题
            case 9://多选不定项
                resultIndex = cr.getMultipleIndex();//返回多选选项集合
                break;
            default:
                resultIndex = cr.getSingleChoiceResult();
                break;
        }
        // Mapped IDs are appended to answer.option without clearing it first; a later second pass
        // clears the list if it reads something.
        for (int j = 0; j < resultIndex.size(); j++) {
            int c = resultIndex.get(j);
            if (c < answer.optionsIDs.size()) {//找到答案
                answer.option.add(answer.optionsIDs.get(c));
            }
        }
        // A second pass runs in three cases. Nothing read uses ratio 1; more than one mark on a
        // single-answer item uses ratio 2; any read on type 6 or 9 uses ratio 1. So only a
        // single-answer item with exactly one mark skips the second pass.
        if (resultIndex.size() == 0) {//未识别出来
            recognizeItemOptions(choice, itemIndex, pPoints, answer, item, 1, cr.options);
        } else if (resultIndex.size() > 1 && item.type != 6 && item.type != 9) {//大于1个答案,且不是多选
            recognizeItemOptions(choice, itemIndex, pPoints, answer, item, 2, cr.options);
        } else if (resultIndex.size() > 0 && (item.type == 6 || item.type == 9)) {//多选再次分析
            recognizeItemOptions(choice, itemIndex, pPoints, answer, item, 1, cr.options);
        }
    }

    /**
     * 单题二次识别
     * @param pPoints 本题选项中心点
     * @param itemAnswer 答案结果反填
     * @param resultOptions  第一次识别的选项
     * @param ratio  二值化方式
     */
    private void recognizeItemOptions(Choice choice, int itemIndex, Point[] pPoints, Exam.ItemAnswer itemAnswer, Item item, int ratio, Option[] resultOptions) {
        // Second pass like recognizeRowItemOptions, but over every point in pPoints, which here
        // holds just this item's centres. Its sampling box is 0.8 option heights tall instead of
        // one full height.
        System.out.println("第" + itemAnswer.num + "题二次识别");
        Point firstPoint;
        Point endPoint;
        // pPoints must be non-empty. Its first and last centres bound the strip.
        firstPoint = pPoints[0].clone();
        endPoint = pPoints[pPoints.length - 1].clone();
        double offsetX = choice.optionWidth / 2;
        double x = firstPoint.x - offsetX - 6;
        double offsetY = choice.optionHeight / 2;
        double y = firstPoint.y - offsetY - 8;
        double right = endPoint.x + offsetX;
        double bottom = endPoint.y + offsetY;
        int[][] output = null;
        //换算到原图坐标
        Rect blockIntervalRect = new Rect((int) (choice.rect.x + x), (int) (y + choice.rect.y), (int) (right - x) + 6, (int) (bottom - y) + 8);
        if (ratio == 1) {
            output = toBinaryGrid(sheetImage, blockIntervalRect, 3, 35, 150, 9, false);
        } else if (ratio == 2) {
            output = toBinaryGrid(sheetImage, blockIntervalRect, 2, 35, 150, 17, false);
        }

        Option[] newOptions = new Option[pPoints.length];
        for (int i = 0; i < pPoints.length; i++) {//一行选项
            Point currentPoint = pPoints[0 + i].clone();
            currentPoint.y -= y;
            currentPoint.x -= x;
            Point startPoint = currentPoint.clone();
            // Example: optionHeight 16 gives a 9.6 x 12.8 box centred on the shifted option
            // centre.
            double optionHeight = choice.optionHeight * 0.8;
            double optionWidth = choice.optionHeight * 0.6;
            startPoint.x -= optionWidth / 2;
            startPoint.y -= optionHeight / 2;
            // Index 3 loses a pixel of width after its origin is placed, so only its right edge
            // moves in.
            if (i == 3) {
                optionWidth -= 1;
            }
            Size size = new Size(optionWidth, optionHeight);
            Rect rect = new Rect(startPoint, size);
            int ewidth = choice.optionWidth + 4;
            int eheight = choice.optionHeight + 4;
            List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, ewidth, eheight, 1);
            // Each sampling box is drawn on workImage, which is now the strip just binarized.
            Imgproc.rectangle(workImage, rect.tl(), rect.br(), blueColor, 1);
            newOptions[i] = new Option(select.size(), rect, new Point(currentPoint.x, currentPoint.y));//记录
            if (select.size() < rect.area() * 0.55) {
                //判断是否反光,取中间窄条
                double dx = choice.optionWidth * 0.3;
                // Here the glare strip is as tall as the sampling box, 0.8 option heights, rather
                // than 0.8 of the full box in the row variant.
                double dy = optionHeight;
                size = new Size(dx, dy);
                startPoint.x += (optionWidth - dx) / 2;
                rect = new Rect(startPoint, size);
                int ex = (int) dx;
                int ey = (int) dy;
                List<Point> select2 = CardImageProcessor.growRegionColsExactStep(output, 0, rect, ex, ey, 0);

                // Example: optionWidth 20 and optionHeight 16 give a 6 x 12.8 strip, and the area
                // rises by 76 minus the dark pixels found in it.
                newOptions[i].area = newOptions[i].area + (int) (dx * dy) - select2.size();//记录
                if (select2.size() < rect.area() * 0.35) {
                    newOptions[i].isReflect = true;
                    hasReflection = true;
                    System.out.println("黑点数很少,可能反光了" + select2.size() / rect.area());
                }
            }
        }
        //识别选项
        ChoiceResult cr = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        // The id is the 1-based item position; num is carried over from the answer.
        cr.id = itemIndex + 1;
        cr.options = newOptions;
        cr.num = itemAnswer.num;
        List<Integer> resultIndex = null;
        switch (item.type) {
            case 6://多选
            case 9://多选不定项
                resultIndex = cr.getMultipleIndex();
                break;
            default:
                resultIndex = cr.getSingleChoiceResult();
                break;
        }
        // An empty result keeps the first-pass answer. Otherwise it replaces that answer, again
        // dropping indices that have no option ID.
        if (resultIndex.size() == 0) {//未识别出来
            System.out.println("..............................第二次识别失败");
        } else {
            itemAnswer.option.clear();
            for (int j = 0; j < resultIndex.size(); j++) {
                int c = resultIndex.get(j);
                if (c < itemAnswer.optionsIDs.size()) {//找到答案
                    itemAnswer.option.add(itemAnswer.optionsIDs.get(c));
                }
            }
            System.out.println("第二次识别成功");
        }
    }

    /**
     * 检测第一个定位黑块右侧是否有平行且挨着的黑块
     * @param output 二维黑白图
     * @param area   检测区域
     * @param rectW  黑块宽
     * @param rectH  黑块高
     * @param cellCenter  第一个黑块中心点
     * @return
     */
    private boolean checkParallelBlocks(int[][] output, Rect area, int rectW, int rectH, Point cellCenter) {
        // Confirms a first block candidate by searching for a second dark block to its right. The
        // search runs from one to two block widths right of its centre, within rectH+2 above and
        // below, and is clipped to the grid.
        Rect region = area.clone();
        Point center = cellCenter;
        int regionLeft = (int) center.x;
        int regionRight = regionLeft + rectW * 2;
        int regionTop = Math.max((int) center.y - rectH - 2, region.y);
        int regionBottom = (int) center.y + rectH + 2;

        regionRight = Math.min(regionRight, output[0].length);
        regionBottom = Math.min(regionBottom, output.length);

        int maxTerm = rectH + 4;
        int minTerm = rectW + 4;

        int maxNumPoints = (int) (1.6 * (rectW * rectH));
        int minNumPoints = (int) (0.85 * (rectW * rectH));

        // A vertical run of this many dark pixels starts a blob probe. For example, rectH 12 gives
        // ceil(8.0) = 8.
        int lengthc = (int) Math.ceil(rectH * 2 / 3.);

        for (int x = regionLeft + rectW; x < regionRight; x++) {
            int len = 0;
            for (int y = regionTop; y < regionBottom; y++) {
                // The grid is indexed [row][column], so y comes first.
                if (output[y][x] == 0) {
                    len++;
                    if (len == lengthc) {
                        int halfW = rectW / 2;
                        int halfH = rectH / 2;
                        // The probe box is half a block in size. It starts halfW - halfW/2 right
                        // of the run's column and two-thirds of half a block above the run's end,
                        // so it lies inside the block found.
                        Point j = new Point(x + halfW, y);
                        j.x -= halfW / 2;
                        j.y -= halfH * 2. / 3;
                        Size size = new Size(halfW, halfH);
                        Rect rect = new Rect(j, size);
                        List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, minTerm, maxTerm, 2);

                        // The grown blob must have between 85% and 160% of a block's area. A 20 x
                        // 12 block therefore needs 205 to 383 points.
                        if (select.size() > minNumPoints && select.size() < maxNumPoints) {
                            Point currentPoint = CardImageProcessor.centroid(select);
                            // The blob's centroid must lie inside the band and more than one block
                            // width right of the first centre.
                            if (currentPoint.y > regionTop && currentPoint.y < regionBottom && currentPoint.x - center.x > rectW) {//x方向
                                double disH = Math.abs(currentPoint.y - center.y);
                                // A vertical offset over 1.5 block heights, or a horizontal gap
                                // over two widths, rejects the pair at once instead of scanning
                                // further.
                                if (disH > (int) (1.5 * rectH) || Math.abs(currentPoint.x - center.x) > 2 * rectW) {
                                    System.out.println("不是平行且挨着的两个黑块");
                                    return false;
                                }
                                return true;
                            }
                        }
                        // After any probe in a column, the column is abandoned and four extra
                        // columns are skipped, on top of the loop's own step.
                        x += 4;
                        break;
                    }
                } else {
                    len = 0;
                }
            }
        }

        return false;
    }

    /**
     * 检查下方是否有下一个黑块
     * @param output 二维黑白图
     * @param rect   检测区域
     * @param optionWidth  黑块宽
     * @param optionHeight  黑块高
     * @param x  当前黑块中心点
     * @return
     */
    private boolean checkNextBlock(int[][] output, Rect rect, int optionWidth, int optionHeight, Point x) {
        // Vertical counterpart of checkParallelBlocks. It confirms a first block by finding
        // another one below it, scanning rows from one to three block heights under its centre,
        // within one width either side.
        Rect region = rect.clone();
        int regionLeft = Math.max(region.x, (int) x.x - optionWidth);
        int regionRight = Math.min((int) x.x + optionWidth, output[0].length);
        int regionTop = (int) x.y + optionHeight;
        int regionBottom = Math.min((int) x.y + optionHeight * 3, output.length);

        int maxTerm = optionHeight + 2;
        int minTerm = optionWidth + 4;

        int maxNumPoints = (int) (1.6 * (optionWidth * optionHeight));
        int minNumPoints = (int) (0.85 * (optionWidth * optionHeight));

        // A horizontal run of a third of the block width starts a probe. For example, width 20
        // gives ceil(6.67) = 7.
        int lengthc = (int) Math.ceil(optionWidth * 1. / 3);
        for (int y = regionTop; y < regionBottom; y++) {
            int len = 0;
            for (int currentX = regionLeft; currentX < regionRight; currentX++) {
                if (output[y][currentX] == 0) {
                    len++;
                    if (len == lengthc) {
                        Point j = new Point(currentX, y);
                        int halfW = optionWidth / 2;
                        int halfH = optionHeight / 2;
                        // The probe starts at the run's end and drops a quarter block, so it sits
                        // inside the block being tested.
                        j.y += halfH / 2;//中点下移
                        Size size = new Size(halfW, halfH);
                        Rect rect1 = new Rect(j, size);
                        List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect1, minTerm, maxTerm, 2);
                        if (select.size() > minNumPoints && select.size() < maxNumPoints) {
                            Point currentPoint = CardImageProcessor.centroid(select);
                            if (currentPoint.x > regionLeft && currentPoint.x < regionRight) {
                                // The next block must lie more than one height lower, within half
                                // a width horizontally, and between 1.55 and 2.25 heights below.
                                // With height 12, the truncated distance must be 19 to 27.
                                if (currentPoint.y - x.y > optionHeight) {
                                    int disH = (int) Math.abs(currentPoint.y - x.y);
                                    if (Math.abs(currentPoint.x - x.x) > halfW || disH > 2.25 * optionHeight || disH < optionHeight * 1.55) {
                                        Imgproc.rectangle(workImage, rect1.tl(), rect1.br(), blueColor, 1);
                                        System.out.println("检查黑块=" + x);
                                        System.out.println("下个黑块=" + currentPoint);
                                        System.out.println("倾斜太厉害了,不是黑块");
                                        return false;
                                    }
                                    return true;
                                }
                            } else {
                                // A centroid outside the column range is only logged; the row is
                                // then left and scanning moves on.
                                System.out.println("太靠边了");
                            }
                        }
                        // After a probe, three extra rows are skipped before the next row scan.
                        y += 3;
                        break;
                    }
                } else {
                    len = 0;
                }
            }
        }
        return false;
    }

    /**
     * @param ops  全部选项
     * @param size 每题多少个选项
     * @param tempAnswerList  答案集合
     * @param c   选择类题目
     * @param i    题目顺序
     * @param lastIndex   本题第一个选项的位置
     * @param pPoints   选项中心点
     */
    private void recognizeRowItem(Choice choice, Option[] ops, int size, List<Exam.ItemAnswer> tempAnswerList, List<Item> c, int i, int lastIndex, Point[] pPoints) {
        // First pass for one item in a row or column layout. Its options are ops[lastIndex ..
        // lastIndex+size-1], read with the same type switch as recognizeSingleItem. The
        // second-pass conditions match too, applied to the same slice of pPoints.
        Item item = c.get(i);
        Exam.ItemAnswer answer = tempAnswerList.get(i);
        ChoiceResult cr = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        cr.id = i + 1;
        // num here is the 1-based index as text, not the item's own number.
        cr.num = "" + cr.id;
        Option[] o = new Option[size];
        for (int k = 0; k < size; k++) {
            // Requires lastIndex + size <= ops.length.
            o[k] = ops[lastIndex + k];
        }
        cr.options = o;

        List<Integer> resultIndex = null;
        switch (item.type) {
            case 6://多选
            case 9://多选不定项
                resultIndex = cr.getMultipleIndex();
                break;
            default:
                resultIndex = cr.getSingleChoiceResult();
                break;
        }
        for (int j = 0; j < resultIndex.size(); j++) {
            int c2 = resultIndex.get(j);
            if (c2 < answer.optionsIDs.size()) {//找到答案
                answer.option.add(answer.optionsIDs.get(c2));
            }
        }
        // Ratio 1 is used when nothing was read and for multiple-choice items. Ratio 2 is used
        // when a single-answer item shows several marks.
        if (resultIndex.size() == 0) {//未识别出来
            recognizeRowItemOptions(choice, lastIndex, i, pPoints, answer, item, 1, cr.options);
        } else if (resultIndex.size() > 1 && item.type != 6 && item.type != 9) {//大于1个答案,且不是多选
            recognizeRowItemOptions(choice, lastIndex, i, pPoints, answer, item, 2, cr.options);
        } else if (resultIndex.size() > 0 && (item.type == 6 || item.type == 9)) {//多选再次分析
            recognizeRowItemOptions(choice, lastIndex, i, pPoints, answer, item, 1, cr.options);
        }
    }

    /**
     * 按行识别选择题：每轮扫描一行全部选项，凑够一题的选项后识别该题
     */
    private List<Exam.ExerciseAnswer> recognizeHorizontalChoices(int[][] output, Choice choice, Point[] pPoints, int[][] grayGrid, Mat cropedMat) {
        // Each outer round reads one printed row across every block column. Each run of
        // itemOptionCount consecutive columns forms an item, so items run left to right and then
        // down. pPoints starts at the first option row and is moved down one rowStep per round.
        System.out.println("recognizeHChoiceItem");
        Point[] lastPoints = new Point[pPoints.length];
        Option[] options = new Option[choice.optionCount];
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        int rowStep = choice.optionHeight + choice.optionVSpace;
        int optionCount = choice.optionCount;
        // Sets the shared itemOptionCount that the second-pass methods read. Integer division:
        // optionCount 20 with itemCount 5 gives 4.
        int perItem = this.itemOptionCount = optionCount / choice.itemCount;
        // Example: 23 items of 4 options over 20 columns gives ceil(4.6) = 5 rows.
        int rows = (int) Math.ceil(choice.total * perItem * 1.0 / optionCount);
        List<Exam.ItemAnswer> answers = new ArrayList<>();
        List<Item> choiceItems = new ArrayList<>();
        List<Exercise> exercises = choice.exercise;
        int size = exercises.size();
        // Builds one ExerciseAnswer per exercise and one ItemAnswer per item. answers gets every
        // item, while choiceItems keeps only types 1, 6, 7 and 9; both are later read with the
        // same itemIndex.
        for (int i = 0; i < size; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num,
                    exercise.itemCount);
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = items.get(j);
                int type = item.type;
                if (type == 1 || type == 6 || type == 7 || type == 9) {
                    choiceItems.add(item);
                }
                // An item with no option IDs aborts the whole read with a RuntimeException.
                if (item.optionsIDs.size() <= 0) {
                    throw new RuntimeException();
                }
                itemAnswer.optionsIDs = item.optionsIDs;
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                answers.add(itemAnswer);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        // counter starts at 1, so counter % perItem reaches 0 on the last option of each item.
        int counter = 1;
        int scanned = 0;
        int itemIndex = 0;
        int lastIndex = 0;
        for (int row = 0; row < rows; row++) {
            for (int k = 0; k < pPoints.length; k++) {
                Point point = pPoints[k].clone();
                Imgproc.circle(workImage, pPoints[k], 1, greenColor, 2);
                double y = point.y;
                double x = point.x;
                double height = choice.optionHeight * 0.8;
                double width = choice.optionHeight * 0.6;
                point.x = x - width / 2.0;
                point.y = y - height / 2.0;
                Size optionSize = new Size(width, height);
                Rect rect = new Rect(point, optionSize);
                List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, choice.optionWidth + 4, choice.optionHeight + 4, 2);
                // When almost no dark pixels are found and the box stayed within 2 px of its
                // starting size after the grow call, glare is assumed. The box is stretched 2 px
                // up and made 3 px taller, grown again, and the nominal box area is added to the
                // new count.
                if (select.size() <= 5 && (rect.height <= optionSize.height + 2.0 && rect.width <= optionSize.width + 2.0)) {
                    System.out.println("可能反光了");
                    rect.y -= 2;
                    rect.height += 3;
                    select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, choice.optionWidth + 4, choice.optionHeight + 4, 2);
                    options[k] = new Option((int) (select.size() + optionSize.width * optionSize.height), rect, new Point(x, y));
                } else {
                    options[k] = new Option(select.size(), rect, new Point(x, y));
                }
                // lastPoints keeps this row's centres for the item's second pass, because pPoints
                // is moved to the next row just below.
                lastPoints[k] = pPoints[k];
                //用黑点中心修正下一行的位置，每次最多偏移1像素
                pPoints[k] = CardImageProcessor.centroid(select);
                // A zero coordinate from centroid is taken to mean no blob, and the centre just
                // moves down one rowStep.
                if (pPoints[k].x != 0.0 && pPoints[k].y != 0.0) {
                    if (Math.abs(pPoints[k].x - x) >= 2.0) {
                        if (pPoints[k].x < x) {
                            pPoints[k].x = x - 1.0;
                        } else {
                            pPoints[k].x = x + 1.0;
                        }
                    }
                    if (Math.abs(pPoints[k].y - y) >= 2.0) {
                        if (pPoints[k].y < y) {
                            pPoints[k].y = y - 1.0;
                        } else {
                            pPoints[k].y = y + 1.0;
                        }
                    }
                    pPoints[k] = new Point(pPoints[k].x, pPoints[k].y + rowStep);
                } else {
                    pPoints[k] = new Point(x, y + rowStep);
                }
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), blueColor, 1);
                scanned++;
                int currentPerItem = this.itemOptionCount;
                if (counter % currentPerItem == 0) {
                    // Reads the item whose options end at column k, using the pre-move centres in
                    // lastPoints for any second pass.
                    recognizeRowItem(choice, options, currentPerItem, answers, choiceItems, itemIndex, lastIndex, lastPoints);
                    lastIndex += this.itemOptionCount;
                    // lastIndex wraps to 0 after the row's last item, so it always points into the
                    // current row's options.
                    if (lastIndex == choice.optionCount) {
                        lastIndex = 0;
                    }
                    itemIndex++;
                }
                counter++;
                // Stops once total*itemOptionCount options have been scanned, leaving the rest of
                // the last row unread. The break leaves only the inner loop, but rows was sized so
                // that this is the final round.
                if (scanned == choice.total * this.itemOptionCount) {
                    break;
                }
            }
        }
        return exerciseAnswers;
    }

    /**
     * 混合排列的选择题：每题按所在列与选项数定位
     */
    private List<Exam.ExerciseAnswer> recognizeMixedChoices(int[][] output, Choice choice, Point[] pPoints, int[][] grayGrid, Mat cropedMat) {
        // Used for layouts where each item sits at its own column. An item with col c reads
        // optionsnum block columns starting at c-1, moves those centres down one rowStep, and adds
        // the group gap after every groupItemCount items.
        System.out.println(".............recognizeMixChoiceItem..................");
        // colStep is the centre-to-centre distance between adjacent option columns.
        double colStep = choice.optionHSpace + choice.optionWidth;
        int rowStep = choice.optionHeight + choice.optionVSpace;
        List<Exercise> exercises = choice.exercise;
        int size = exercises.size();
        System.out.println("size=" + size);
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        List<Exam.ItemAnswer> answers = new ArrayList<>();
        List<Item> choiceItems = new ArrayList<>();
        // Holds the same choice-type items as choiceItems; it drives the loop, and choiceItems is
        // passed to recognizeSingleItem.
        List<Item> mixedItems = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num,
                    exercise.itemCount);
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = items.get(j);
                int type = item.type;
                if (type == 1 || type == 6 || type == 7 || type == 9) {
                    choiceItems.add(item);
                    mixedItems.add(item);
                }
                if (item.optionsIDs.size() <= 0) {
                    throw new RuntimeException();
                }
                itemAnswer.optionsIDs = item.optionsIDs;
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                answers.add(itemAnswer);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        // lastRow is taken from the final choice item, so at least one choice item is required.
        int lastRow = mixedItems.get(mixedItems.size() - 1).row;
        for (int itemIndex = 0; itemIndex < mixedItems.size(); itemIndex++) {
            Item item = mixedItems.get(itemIndex);
            int col = item.col;
            int optionsnum = item.optionsnum;
            Option[] options = new Option[optionsnum];
            Point[] itemPoints = new Point[optionsnum];
            // col is 1-based; zero or negative values clamp to the first column.
            int start = col - 1;
            if (start < 0) {
                start = 0;
            }
            // baseY is the row height taken from the item's first column.
            double baseY = pPoints[start].clone().y;
            int optionIndex = 0;
            for (int k = start; k < item.optionsnum + start; k++) {
                Point point = pPoints[k].clone();
                Point centerPoint = point.clone();
                // Because the item's first point defines baseY, it never triggers this branch, so
                // the neighbour k-1 used here always exists.
                if (Math.abs(point.y - baseY) > 5.0) {
                    //偏离本行太多，按前一个选项推算
                    point = new Point(pPoints[k - 1].x + colStep, baseY);
                    System.out.println("手动计算");
                }
                double y = point.y;
                double x = point.x;
                double height = choice.optionHeight * 0.8;
                double width = choice.optionHeight * 0.6;
                point.x = x - width / 2.0;
                point.y = y - height / 2.0;
                Size optionSize = new Size(width, height);
                Rect rect = new Rect(point, optionSize);
                // Each box is 0.6 x 0.8 option heights, grown with mode 1 rather than the mode 2
                // used by the row and column scans.
                List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, choice.optionWidth + 4, choice.optionHeight + 4, 1);
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), new Scalar(0.0, 255.0, 0.0), 1);
                Point topLeft = new Point(x - choice.optionWidth / 2, y - choice.optionHeight / 2);
                CardImageProcessor.replaceInRegion(grayGrid, 0, 255, new Rect(topLeft, new Size(choice.optionWidth, choice.optionHeight)),
                        choice.optionWidth, choice.optionHeight, 0);
                options[optionIndex] = new Option(select.size(), rect, new Point(x, y));
                // Only a non-empty blob moves the centre. Otherwise centerPoint stays the
                // unmodified input point.
                if (select.size() > 0) {
                    centerPoint = CardImageProcessor.centroid(select);
                }
                pPoints[k] = centerPoint;
                // Same at-most-1-px correction as the row scan. itemPoints receives the corrected
                // centre for this item's second pass before pPoints moves down.
                if (pPoints[k].x != 0.0 && pPoints[k].y != 0.0) {
                    if (Math.abs(pPoints[k].x - x) >= 2.0) {
                        if (pPoints[k].x < x) {
                            pPoints[k].x = x - 1.0;
                        } else {
                            pPoints[k].x = x + 1.0;
                        }
                    }
                    if (Math.abs(pPoints[k].y - y) >= 2.0) {
                        if (pPoints[k].y < y) {
                            pPoints[k].y = y - 1.0;
                        } else {
                            pPoints[k].y = y + 1.0;
                        }
                    }
                    itemPoints[optionIndex] = new Point(pPoints[k].x, pPoints[k].y);
                    pPoints[k] = new Point(pPoints[k].x, pPoints[k].y + rowStep);
                } else {
                    pPoints[k] = new Point(x, rowStep + y);
                    itemPoints[optionIndex] = new Point(x, y);
                }
                optionIndex++;
                // Gap handling is skipped for itemIndex 0, so the first item can add the gap only
                // when groupItemCount is 1.
                if (itemIndex > 0) {
                    int next = itemIndex + 1;
                    if (next % choice.groupItemCount == 0) {
                        //组末尾，跳过组间距
                        pPoints[k] = new Point(pPoints[k].x, pPoints[k].y + (choice.groupVSpace - choice.optionVSpace));
                        // Only on the item's last option, when more rows follow and this is not
                        // the last column, are the unused columns between this item and the next
                        // item's column re-estimated.
                        if (item.row < lastRow && (k == item.optionsnum + start - 1 && k != pPoints.length - 1)) {
                            //推算本行后面未用到的点
                            int nextCol = mixedItems.get(next).col;
                            // When the next item starts left of this column, the range runs to the
                            // end of the row: nextCol - 1 then equals pPoints.length.
                            if (nextCol < k) {
                                nextCol = pPoints.length + 1;
                            }
                            int first = k + 1;
                            for (int m = first; m < nextCol - 1; m++) {
                                if (m == first) {
                                    // dx is the current gap between the first unused point and
                                    // this item's last, already moved, point. A gap within 3 px of
                                    // colStep is used as is; otherwise colStep replaces it in the
                                    // second estimate.
                                    double dx = pPoints[m].x - pPoints[m - 1].x;
                                    if (Math.abs(dx - colStep) > 3.0) {
                                        int last = optionsnum - 1;
                                        double lastX = itemPoints[last].x;
                                        double shift = dx * (m - k);
                                        double nextY = itemPoints[last].y + choice.optionHeight + choice.groupVSpace;
                                        double currentY = pPoints[k].y;
                                        double shiftedX = pPoints[k].x + shift;
                                        // x is the mean of two guesses, one shifted from the
                                        // item's last centre and one from its moved point; y is
                                        // the mean of last centre + optionHeight + groupVSpace and
                                        // the moved point's y.
                                        pPoints[m] = new Point((lastX + shift + shiftedX) / 2.0, (nextY + currentY) / 2.0);
                                    } else {
                                        int last = optionsnum - 1;
                                        double lastX = itemPoints[last].x;
                                        double steps = m - k;
                                        double nextY = itemPoints[last].y + choice.optionHeight + choice.groupVSpace;
                                        double currentY = pPoints[k].y;
                                        double shiftedX = pPoints[k].x + steps * colStep;
                                        // Example: colStep 30, dx 30, m = k+1, last centre
                                        // (100,200), moved point (100,240), optionHeight 16,
                                        // groupVSpace 24. x = (100+30+130)/2 = 130 and y =
                                        // (240+240)/2 = 240.
                                        pPoints[m] = new Point((lastX + dx * steps + shiftedX) / 2.0, (nextY + currentY) / 2.0);
                                        Imgproc.circle(workImage, pPoints[m], 1, greenColor, 1);
                                    }
                                } else {
                                    // Later unused points keep their own x and take the y just set
                                    // for their left neighbour.
                                    double px = pPoints[m].x;
                                    pPoints[m] = new Point(px, pPoints[m - 1].y);
                                }
                            }
                        }
                    }
                }
                int itemOptions = item.optionsnum;
                // Once all of the item's options are read, it is recognized. options and
                // itemPoints are sized to the item, so recognizeSingleItem gets exactly its
                // centres.
                if (optionIndex == itemOptions) {
                    recognizeSingleItem(choice, options, itemOptions, answers, choiceItems, itemIndex, itemPoints);
                }
            }
        }
        return exerciseAnswers;
    }

    /**
     * 按列识别选择题：逐组逐行扫描，凑够一题的选项后识别该题
     */
    private List<Exam.ExerciseAnswer> recognizeVerticalChoices(int[][] output, Choice choice, Point[] pPoints, int[][] grayGrid, Mat cropedMat) {
        // Items run down a block of itemOptionCount columns. For each group, the method scans
        // groupItemCount rows over columns lastIndex..end-1, one item per row, then moves to the
        // next column block, wrapping back to the first block after the last.
        System.out.println("recognizeVChoiceItem");
        int optionCount = choice.optionCount;
        this.itemOptionCount = optionCount / choice.itemCount;
        Point[] lastPoints = new Point[optionCount];
        Option[] options = new Option[optionCount];
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        int rowStep = choice.optionHeight + choice.optionVSpace;
        // Example: 23 items in groups of 5 gives ceil(4.6) = 5 groups.
        int groups = (int) Math.ceil(choice.total * 1.0 / choice.groupItemCount);
        List<Exam.ItemAnswer> answers = new ArrayList<>();
        List<Item> choiceItems = new ArrayList<>();
        List<Exercise> exercises = choice.exercise;
        int size = exercises.size();
        for (int i = 0; i < size; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num,
                    exercise.itemCount);
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = items.get(j);
                int type = item.type;
                if (type == 1 || type == 6 || type == 7 || type == 9) {
                    choiceItems.add(item);
                }
                if (item.optionsIDs.size() <= 0) {
                    throw new RuntimeException();
                }
                itemAnswer.optionsIDs = item.optionsIDs;
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                answers.add(itemAnswer);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        // end is the exclusive column bound of the current block; it is recomputed after each
        // group from the updated lastIndex.
        int end = this.itemOptionCount;
        int counter = 1;
        int scanned = 0;
        int itemIndex = 0;
        int lastIndex = 0;
        for (int group = 0; group < groups; group++) {
            // The labelled break ends the group once all options are scanned. That happens in the
            // final group, so the outer loop then finishes.
            rows:
            for (int row = 0; row < choice.groupItemCount; row++) {
                for (int k = lastIndex; k < end; k++) {
                    Point point = pPoints[k].clone();
                    Imgproc.circle(workImage, pPoints[k], 1, greenColor, 2);
                    double y = point.y;
                    double x = point.x;
                    double height = choice.optionHeight * 0.8;
                    double width = choice.optionHeight * 0.6;
                    point.x = x - width / 2.0;
                    point.y = y - height / 2.0;
                    Size optionSize = new Size(width, height);
                    Rect rect = new Rect(point, optionSize);
                    List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, choice.optionWidth + 4, choice.optionHeight + 4, 2);
                    // options is indexed by column, so the slice lastIndex..lastIndex+perItem that
                    // recognizeRowItem reads is the item in this row.
                    options[k] = new Option(select.size(), rect, new Point(x, y));
                    //用黑点中心修正下一行的位置，每次最多偏移1像素
                    pPoints[k] = CardImageProcessor.centroid(select);
                    if (pPoints[k].x != 0.0 && pPoints[k].y != 0.0) {
                        if (Math.abs(pPoints[k].x - x) >= 2.0) {
                            if (pPoints[k].x < x) {
                                pPoints[k].x = x - 1.0;
                            } else {
                                pPoints[k].x = x + 1.0;
                            }
                        }
                        if (Math.abs(pPoints[k].y - y) >= 2.0) {
                            if (pPoints[k].y < y) {
                                pPoints[k].y = y - 1.0;
                            } else {
                                pPoints[k].y = y + 1.0;
                            }
                        }
                        // Unlike the row scan, lastPoints here receives the corrected centre
                        // rather than the pre-move one.
                        lastPoints[k] = new Point(pPoints[k].x, pPoints[k].y);
                        pPoints[k] = new Point(pPoints[k].x, pPoints[k].y + rowStep);
                    } else {
                        pPoints[k] = new Point(x, rowStep + y);
                        lastPoints[k] = new Point(x, y);
                    }
                    // After the group's last row, each column also skips the extra group gap.
                    // Because pPoints keeps this position, the block's next group, reached when
                    // lastIndex wraps, continues below it.
                    if (row == choice.groupItemCount - 1) {
                        //组末尾，跳过组间距
                        pPoints[k] = new Point(pPoints[k].x, pPoints[k].y + (choice.groupVSpace - choice.optionVSpace));
                    }
                    Imgproc.rectangle(workImage, rect.tl(), rect.br(), blueColor, 1);
                    scanned++;
                    int currentPerItem = this.itemOptionCount;
                    // Each row of the block is exactly one item, so this fires once per row.
                    if (counter % currentPerItem == 0) {
                        recognizeRowItem(choice, options, currentPerItem, answers, choiceItems, itemIndex, lastIndex, lastPoints);
                        itemIndex++;
                    }
                    counter++;
                    if (scanned == choice.total * this.itemOptionCount) {
                        break rows;
                    }
                }
            }
            lastIndex += this.itemOptionCount;
            if (lastIndex == choice.optionCount) {
                lastIndex = 0;
            }
            end = lastIndex + this.itemOptionCount;
        }
        return exerciseAnswers;
    }

    /**
     * 设置题卡类型
     * @param type 题卡类型
     */
    public void setSheetType(int type) {
        sheetType = type;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /**
     * A null imageDir clears the directory. Otherwise the path is imageDir + folder + a random
     * directory name + separator. No separator is inserted between imageDir and folder, and each
     * call picks a new random directory.
     */
    public void setImageDir(String imageDir, String folder) {
        this.imageDir = imageDir;
        if (imageDir != null) {
            this.imageDir = imageDir + folder + File.separator + RandomStrings.randomDirName() + File.separator;
        }
    }

    /**
     * Cuts the score region described by mark into per-digit images with DigitExtractor. Each
     * image is then either decoded by scorer and added to totalScore, or binarized and
     * Base64-encoded into an ItemNumber stored in itemNumbers. Its writes to shared fields go only
     * to the atomic total and the synchronized list.
     */
    public Exam.ItemAnswer scoreAnswer(Mat srcMat, Exercise ex, Exam.ItemAnswer itemAnswer, Mark mark) {
        long start;

        start = System.currentTimeMillis();
        List<Mat> mergedMats = DigitExtractor.extractDigits(srcMat, mark, converter, sheetType);

        // A null list, or one holding only nulls, leaves itemAnswer unchanged and adds nothing
        // anywhere.
        if (mergedMats != null) {
            boolean hasImage = false;
            for (Mat _m : mergedMats) {
                if (_m != null) {
                    hasImage = true;
                    break;
                }
            }
            // Local decoding needs a scorer, and runs with logging disabled or in mode 3.
            if (hasImage && (!AppConfig.enableLog || AppConfig.currentMode == 3) && scorer != null) {//本地识别分数
                List<Integer> scoreList = new ArrayList<>();
                for (int idx = 0; idx < mergedMats.size(); idx++) {
                    Mat _mat = mergedMats.get(idx);
                    if (_mat != null) {
                        int score = scorer.decode(_mat);
                        scoreList.add(score);
                        totalScore.addAndGet(score);
                    } else {
                        // Null slots stay in scoreList as null, so positions match the extracted
                        // regions.
                        scoreList.add(null);
                    }
                }
                System.out.println("识别第" + ex.num + "-" + itemAnswer.num + "题分数");
                System.out.println("numList = " + scoreList);
                System.out.println("分数处理耗时: " + (System.currentTimeMillis() - start));
                itemAnswer.numList = scoreList;
            } else if (hasImage) {//存档图片
                ItemNumber record = new ItemNumber(itemAnswer, ex.num);
                for (int idx = 0; idx < mergedMats.size(); idx++) {
                    Mat _mat = mergedMats.get(idx);
                    if (_mat != null) {
                        // Only the name and the Base64 data go into the record; nothing is written
                        // to disk here.
                        String fileName = RandomStrings.randomString(4) + RandomStrings.randomString(3) + ".png";
                        //二值化
                        Imgproc.adaptiveThreshold(_mat, _mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 45, 8);
                        String base64 = RandomStrings.encodeMat(_mat);
                        record.nameList.add(fileName);
                        record.imgList.add(base64);
                    } else {
                        record.nameList.add(null);
                        record.imgList.add(null);
                    }
                }
                itemNumbers.add(record);
            }
        }
        return itemAnswer;
    }

    /**
     * @param srcMat 原图
     * @param absentRect  缺考小框
     * @return  是否为缺考
     */
    public boolean isAbsent(Mat srcMat, Rect absentRect) {
        Rect rectOfOption = new Rect();
        rectOfOption.width = absentRect.width;
        rectOfOption.height = absentRect.height;

        Rect outer = new Rect();
        outer.width = rectOfOption.width + 20;
        outer.height = rectOfOption.height + 20;
        outer.x = absentRect.x - 10;
        outer.y = absentRect.y - 10;

        int[][] output = toBinaryGrid(srcMat, outer, 2, 39, 140, 12, false);
        //获取选项黑白块
        Rect outerOption = new Rect(10, 10, rectOfOption.width, rectOfOption.height);

        List<Point> rows = CardImageProcessor.growRegionColsExactStep(output, 0, outerOption, outer.width, outer.height, 2);

        System.out.println(outerOption + " " + rows.size());
        double round = (double) (rows.size()) / rectOfOption.width / rectOfOption.height;
        if (round >= 1) {
            //缩小范围再检测
            int newWidth1 = rectOfOption.width - 4;
            int newHeight1 = rectOfOption.height - 4;
            Point center = CardImageProcessor.centroid(rows);
            outerOption.x = (int) (center.x - newWidth1 / 2);
            outerOption.y = (int) (center.y - newHeight1 / 2);
            outerOption.width = newWidth1;
            outerOption.height = newHeight1;
            List<Point> rows2 = CardImageProcessor.growRegionColsExactStep(output, 0, outerOption, newWidth1, newHeight1, 0);
            System.out.println(outerOption + " " + rows2.size());
            double round2 = (double) (rows2.size()) / newWidth1 / newHeight1;

            if (round2 >= 0.6) {
                System.out.println("缺考了");
                return true;
            }
        }
        System.out.println("未缺考");
        return false;
    }

    /**
     * 按列扫描，找出横向排列的定位黑块
     * @param output  二维黑白图
     * @param intervalBlock 检测矩形框
     * @param optionWidth 黑块宽度
     * @param optionHeight 黑块高度
     * @param n 黑块数量
     * @return
     */
    public List<Point> findBlockCenters(int[][] output, Rect intervalBlock, int optionWidth, int optionHeight, int n) {
        // Scans columns left to right, looking down each one for a dark run of two-thirds block
        // height that starts a blob probe. Blobs of 85%-160% of the block area are candidates. The
        // first is kept only if checkParallelBlocks finds a neighbour to its right; later ones
        // must be more than 1.35 widths right of the previous and within 1.5 heights vertically.
        // Returns once n are found, or fewer when the region runs out.
        List<Point> bCenters = new ArrayList<>();
        Rect region = intervalBlock.clone();//区域块大小
        int regionLeft = region.x;
        int regionRight = region.x + region.width;
        int regionTop = region.y;
        int regionBottom = region.y + region.height;

        regionRight = Math.min(regionRight, output[0].length);
        regionBottom = Math.min(regionBottom, output.length);

        int maxTerm = optionHeight + 4;
        int minTerm = optionWidth + 4;
        //最大黑和最小黑
        int maxNumPoints = (int) (1.6 * (optionWidth * optionHeight));
        int minNumPoints = (int) (0.85 * (optionWidth * optionHeight));

        // Example: optionHeight 12 gives a trigger run of 8 dark pixels.
        int lengthc = (int) Math.ceil(optionHeight * 2 / 3.);

        int steps = 0;//已找到的个数
        for (int x = regionLeft; x < regionRight; x++) {
            if (steps > 0) {
                // After a block is found, columns are scanned from one block height plus 2 above
                // it. regionTop can only move down, never back up.
                regionTop = Math.max((int) bCenters.get(steps - 1).y - optionHeight - 2, regionTop);
            }
            int len = 0;
            for (int y = regionTop; y < regionBottom; y++) {
                if (output[y][x] == 0) {
                    len++;
                    if (len == lengthc) {
                        int halfW = optionWidth / 2;
                        Point j = new Point(x + halfW, y);
                        int halfH = optionHeight / 2;
                        j.x -= halfW / 2;
                        j.y -= halfH * 2. / 3;
                        Size size = new Size(halfW, halfH);
                        Rect rect = new Rect(j, size);
                        List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, minTerm, maxTerm, 2);
                        if (select.size() > minNumPoints && select.size() < maxNumPoints) {
                            Point currentPoint = CardImageProcessor.centroid(select);
                            // A centroid outside the vertical band is skipped, and the column scan
                            // goes on.
                            if (!(currentPoint.y > regionTop) || !(currentPoint.y < regionBottom)) {
                                System.out.println("太靠边");
                                continue;
                            }
                            if (steps > 0) {//已经存在前一个黑块
                                Point last = bCenters.get(steps - 1);
                                // Candidates that are not more than 1.35 widths right of the
                                // previous block are ignored.
                                if (currentPoint.x - last.x > optionWidth * 1.35) {//x方向
                                    if (!(Math.abs(currentPoint.y - last.y) > (int) (1.5 * optionHeight))) {
                                        bCenters.add(currentPoint);
                                        steps++;
                                        // x jumps past the probe box plus 2, so this block's
                                        // columns are not probed again; the loop step adds one
                                        // more.
                                        x = rect.x + rect.width + 2;
                                        continue;
                                    }
                                    System.out.println("倾斜黑块" + steps + "=" + currentPoint);
                                    System.out.println("倾斜太厉害了,放弃了");
                                }
                                continue;
                            }
                            //首次,需判断是否找的对
                            if (checkParallelBlocks(output, intervalBlock, optionWidth, optionHeight, currentPoint)) {
                                bCenters.add(currentPoint);
                                steps++;
                                // After the first confirmed block, x skips one block width.
                                x += optionWidth;
                                continue;
                            }
                            // A rejected first candidate skips one block height plus 2 down the
                            // same column, and x += 2 skips two extra columns once this column
                            // ends.
                            y += optionHeight + 2;
                            x += 2;
                        } else {
                            // A blob of the wrong size ends the column after blocks have been
                            // found, skipping 4 extra columns. Before any block is found, it skips
                            // one block height down the same column.
                            if (steps != 0) {
                                x += 4;
                                break;
                            }
                            y += optionHeight;//直接跳到下个区域
                        }
                        len = 0;
                    }
                } else {
                    len = 0;
                }
            }
            if (steps == n) {//找到所有的
                return bCenters;
            }
        }
        return bCenters;
    }

    /**
     * 按行扫描，找出竖向排列的定位黑块
     * @param output 二维黑白图
     * @param intervalBlock 检测矩形框
     * @param optionWidth 黑块宽
     * @param optionHeight 黑块高
     * @param n  黑块数量
     * @return
     */
    public List<Point> findBlockCentersVertical(int[][] output, Rect intervalBlock, int optionWidth, int optionHeight, int n) {
        // Scans rows top to bottom, looking across each row for a horizontal dark run of a third
        // of a block width. The first centre needs checkNextBlock to find a block below it. Each
        // later one must be more than one height below the previous and within one width
        // horizontally. Returns once n are found.
        List<Point> bCenters = new ArrayList<>();
        Rect region = intervalBlock.clone();//区域块大小
        int regionLeft = region.x;
        int regionRight = region.x + region.width;
        int regionTop = region.y;
        int regionBottom = region.y + region.height;

        regionRight = Math.min(regionRight, output[0].length);
        regionBottom = Math.min(regionBottom, output.length);

        int maxTerm = optionHeight + 2;
        int minTerm = optionWidth + 4;
        //最大黑和最小黑
        int maxNumPoints = (int) (1.6 * (optionWidth * optionHeight));
        int minNumPoints = (int) (0.85 * (optionWidth * optionHeight));

        int lengthc = (int) Math.ceil(1. * optionWidth / 3);

        int steps = 0;//已找到的个数

        for (int y = regionTop; y < regionBottom; y++) {
            if (steps > 0) {
                // After a block is found, each row is scanned from one width left of the last
                // block, never left of the region.
                regionLeft = Math.max((int) bCenters.get(steps - 1).x - optionWidth, region.x);
            }
            int len = 0;
            for (int x = regionLeft; x < regionRight; x++) {
                if (output[y][x] == 0) {
                    len++;
                    if (len != lengthc) {
                        continue;
                    }
                    Point j = new Point(x, y);
                    int halfW = optionWidth / 2;
                    int halfH = optionHeight / 2;
                    j.y += halfH / 2;//中点下移
                    Size size = new Size(halfW, halfH);
                    Rect rect = new Rect(j, size);
                    // Every probe box is drawn on workImage, which is the grid's crop.
                    Imgproc.rectangle(workImage, rect.tl(), rect.br(), blueColor, 1);
                    List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, minTerm, maxTerm, 2);
                    // A blob of the wrong size ends the row after the first block, skipping 3
                    // rows; before the first block it skips one width along the row.
                    if (select.size() <= minNumPoints || select.size() >= maxNumPoints) {
                        if (steps != 0) {
                            y += 3;
                            break;
                        }
                        x += optionWidth;//直接跳到下个区域
                        len = 0;
                        continue;
                    }
                    Point currentPoint = CardImageProcessor.centroid(select);//选中的中心
                    if (!(currentPoint.x > regionLeft) || !(currentPoint.x < regionRight)) {
                        continue;
                    }
                    if (steps <= 0) {//首次,需判断是否找的对
                        if (checkNextBlock(output, intervalBlock, optionWidth, optionHeight, currentPoint)) {
                            bCenters.add(currentPoint);
                            steps++;
                            // y moves one block height down, but the x loop carries on along that
                            // lower row. Later checks against the last centre filter out repeats.
                            y += optionHeight;
                            continue;
                        }
                        x += optionWidth + 2;
                        len = 0;
                        continue;
                    }
                    Point last = bCenters.get(steps - 1);
                    // Candidates that are not more than one height below the last block are
                    // ignored.
                    if (!(currentPoint.y - last.y > optionHeight)) {
                        continue;
                    }
                    if (!(Math.abs(currentPoint.x - last.x) > optionWidth)) {
                        bCenters.add(currentPoint);
                        steps++;
                        y += optionHeight;
                        continue;
                    }
                    System.out.println("倾斜黑块" + steps + "=" + currentPoint);
                    System.out.println("倾斜太厉害了,放弃这个");
                    // A centroid more than one width to the side rejects the candidate, skipping a
                    // width across and 3 rows down.
                    x += optionWidth;
                    y += 3;
                }
                len = 0;
            }
            if (steps == n) {//找到所有的
                return bCenters;
            }
        }
        return bCenters;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    /**
     * @param rect          矩形
     * @param blurSize 模糊化参数
     * @param blockSize 分区参数
     * @return
     */
    public int[][] binarize(Mat srcMat, Rect rect, int blurSize, int blockSize) {
        // Uses threshold 140, which has no effect without min-max, and C 8.
        return toBinaryGrid(srcMat, rect, blurSize, blockSize, 140, 8, false);
    }

    /**
     *
     * @param srcMat 原始图片
     * @param rect  矩形
     * @param blurSize  模糊化参数
     * @param blockSize  分区参数
     * @param threshold  归一化下限
     * @param C
     * @return  返回二值化后的二维黑白图
     */
    public int[][] toBinaryGrid(Mat srcMat, Rect rect, int blurSize, int blockSize, int threshold, double C, boolean useMinMax) {
        // Crops when rect is given, converts to gray, blurs, optionally stretches contrast to
        // [threshold, 255], binarizes adaptively, and copies the result into an int grid. With
        // rect null, the caller's own Mat is processed in place and left as BGRA.
        Mat resultMat = srcMat;
        if (rect != null) {
            resultMat = CardImageProcessor.cropToRect(resultMat, rect);
        }
        if (resultMat.channels() != 1) {
            // Colour input is reduced to one channel before blurring and thresholding.
            Imgproc.cvtColor(resultMat, resultMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        if (blurSize > 0) {
            CardImageProcessor.blurImage(resultMat, blurSize);
        }
        if (useMinMax) {
            Core.normalize(resultMat, resultMat, threshold, 255, Core.NORM_MINMAX);
        }

        CardImageProcessor.adaptiveBinarize(resultMat, resultMat, blockSize, C);
        // The grid is taken before the BGRA conversion, so it holds the binary values rather than
        // colours.
        int[][] output = converter.toGrayMatrix(resultMat);//二维图片
        this.workImage = resultMat;
        // The crop becomes workImage and is then made 4-channel, so the debug drawings can use
        // colour.
        Imgproc.cvtColor(resultMat, resultMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return output;
    }

    /**
     * Like toBinaryGrid, but blur always runs. When useThresh is false, blockSize is used as a
     * fixed global threshold level instead of a block size.
     */
    public int[][] toBinaryGridFixed(Mat srcMat, Rect rect, int blurSize, int blockSize, boolean useThresh) {
        Mat resultMat = srcMat;
        if (rect != null) {
            resultMat = CardImageProcessor.cropToRect(resultMat, rect);
        }
        int height = resultMat.rows();
        int width = resultMat.cols();
        System.out.println("rows:" + height + "--cols:" + width);
        if (resultMat.channels() != 1) {
            Imgproc.cvtColor(resultMat, resultMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        CardImageProcessor.blurImage(resultMat, blurSize);

        if (useThresh) {
            CardImageProcessor.adaptiveBinarizeBlock(resultMat, resultMat, blockSize);
        } else {
            Imgproc.threshold(resultMat, resultMat, blockSize, 255, Imgproc.THRESH_BINARY);
        }
        int[][] output = converter.toGrayMatrix(resultMat);//二维图片
        this.workImage = resultMat;
        Imgproc.cvtColor(resultMat, resultMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return output;
    }

    public String getImageDir() {
        return imageDir;
    }

    /**
     * Full sheet image kept by recognizeChoices. The second-pass methods re-crop single items from
     * it, adding choice.rect's origin to reach sheet coordinates.
     */
    private Mat sheetImage;

    /**
     * 识别答题
     * @param srcMat
     * @param choice
     * @return
     */
    public List<Exam.ExerciseAnswer> recognizeChoices(Mat srcMat, Choice choice) {
        // Entry point for block-located choice areas. It binarizes choice.rect, finds the timing
        // blocks inside blockPiecesRect, retries once on a processed copy, moves each block centre
        // down to the first option row, and dispatches on orderType.
        sheetImage = srcMat;
        currentChoice = choice;
        Mat cropedMat = CardImageProcessor.cropToRect(srcMat, choice.rect);

        if (cropedMat.channels() != 1) {
            Imgproc.cvtColor(cropedMat, cropedMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // grayGrid is taken from the unbinarized gray crop, before any thresholding.
        int[][] grayGrid = converter.toGrayMatrix(cropedMat.clone());//二维图片
        int[][] output = null;
        // Binarizes with blur 3, block 45 and C 12. workImage becomes this crop, so
        // blockPiecesRect is drawn in choice.rect coordinates.
        output = toBinaryGrid(srcMat, choice.rect, 3, 45, 0, 12, false);

        Imgproc.rectangle(workImage, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), blueColor, 1);

        List<Point> bCenters = findBlockCenters(output, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
        switch (choice.orderType) {//排序方式
            case 0://行排列
            case 1://列排列
                // Row and column layouts need exactly optionCount blocks; mixed layouts accept
                // extra blocks.
                if (bCenters.size() != choice.optionCount) {
                    System.out.println("recognizeChoice " + bCenters.size());
                    // The retry uses a fresh crop that strongBlackRegion processes over the block
                    // area with 60, binarized with blur 2. If the count still fails, a
                    // RuntimeException aborts the read.
                    Mat grayMat = CardImageProcessor.cropToRect(srcMat, choice.rect);
                    CardImageProcessor.strongBlackRegion(grayMat, choice.blockPiecesRect, 60);
                    System.out.println("type:" + grayMat.type());
                    output = toBinaryGrid(grayMat, null, 2, 45, 140, 12, false);
                    bCenters = findBlockCenters(output, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
                    if (bCenters.size() != choice.optionCount) {
                        throw new RuntimeException();
                    }
                }
                break;
            default:
                if (bCenters.size() < choice.optionCount) {
                    Mat grayMat = CardImageProcessor.cropToRect(srcMat, choice.rect);
                    CardImageProcessor.strongBlackRegion(grayMat, choice.blockPiecesRect, 60);
                    System.out.println("type:" + grayMat.type());
                    output = toBinaryGrid(grayMat, null, 2, 45, 140, 12, false);
                    bCenters = findBlockCenters(output, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
                    if (bCenters.size() < choice.optionCount) {
                        throw new RuntimeException();
                    }
                }
                break;
        }

        //从黑块中心移到第一行选项中心
        int offsetY = (choice.optionHeight / 2) + choice.blockPieceOptionSpace + (choice.optionHeight / 2);
        Point[] pPoints = new Point[bCenters.size()];
        for (int i = 0; i < bCenters.size(); i++) {
            pPoints[i] = bCenters.get(i);
            // The Points from bCenters are changed in place and shared with pPoints; the scans
            // below keep changing pPoints as they move down.
            pPoints[i].y = bCenters.get(i).y + offsetY;
        }
        List<Exam.ExerciseAnswer> answers = null;
        switch (choice.orderType) {
            case 0://行排列
                answers = recognizeHorizontalChoices(output, choice, pPoints, grayGrid, cropedMat);
                break;
            case 1://列排列
                answers = recognizeVerticalChoices(output, choice, pPoints, grayGrid, cropedMat);
                break;
            default:
                answers = recognizeMixedChoices(output, choice, pPoints, grayGrid, cropedMat);
                break;
        }
        return answers;
    }

    /**
     * 识别选项框中被选中的选项
     * @return 选中选项的索引，没有表示未选
     */
    public List<Integer> recognizeSelectedOptions(Mat cellMat, int optionWidth, int optionHeight, int optionCount, int orderType) {

        // Reads a strip of optionCount boxes in one cell. It first finds the strip's top-left
        // corner from the first column that holds a dark vertical edge at least optionHeight - 2
        // tall. It then binarizes again, counts each optionWidth box stepping right, checks a
        // centre window for glare, and lets ChoiceResult pick the marks. Returns an empty list
        // when no edge is found.
        List<Integer> resultIndex = new ArrayList<Integer>();

        // The first binarization works on a clone with C 4.
        int[][] output = toBinaryGrid(cellMat.clone(), null, 2, 45, 0, 4, false);

        int width = output[0].length;
        int height = output.length;
        Point startPoint = new Point();

        int threshold = optionHeight - 2;
        boolean found = false;
        //找选项框左边缘
        for (int x = 0; x < width; x++) {
            int len = 0;
            // Rows 0 and 1 are never tested in the edge search.
            for (int y = 2; y < height; y++) {
                if (output[y][x] == 0) {//黑色
                    len++;
                    // Two dark pixels in a row start an edge probe, which needs findEdgePoint's y
                    // at least threshold - 2 below. The corner is set 2 px above, one pixel above
                    // the run's first dark pixel. Example: optionHeight 16 needs op.y >= y + 12.
                    if (len == 2) {
                        Point op = CardImageProcessor.findEdgePoint(output, x, y);
                        if (op.y - y + 2 >= threshold) {
                            found = true;
                            y = y - 2;
                            startPoint = new Point(x, y);//选项框的顶点
                            break;
                        }
                        len = 0;
                    }
                } else if (height - y < threshold) {
                    //剩余高度不够，换下一列
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (found) {
            int[][] output2 = toBinaryGrid(cellMat, null, 2, 35, 0, 8.0, false);
            //选项结果
            ChoiceResult cr = new ChoiceResult(optionWidth, optionHeight);
            Option[] options = new Option[optionCount];

            int stripWidth = optionWidth * optionCount;
            // The strip is grown from 80% of its expected width. The width check below reads
            // opRect after that call, so any growth the call applies in place is what gets
            // measured.
            Rect opRect = new Rect((int) startPoint.x, (int) startPoint.y, (int) (stripWidth * 0.8), optionHeight);
            CardImageProcessor.growRegionColsExactStep(output2, 0, opRect, (int) (stripWidth * 1.2), optionHeight + 6, 1);
            // A strip wider than expected by more than optionCount pixels makes each box one pixel
            // wider. Example: 4 options of 20 expect 80, so a width over 84 switches to 21-px
            // boxes.
            if ((opRect.width - stripWidth) > optionCount) {
                optionWidth += 1;
            }
            for (int i = 0; i < optionCount; i++) {

                Point t = new Point(startPoint.x, startPoint.y);
                int offsetX = i * optionWidth;
                Rect rect = new Rect((int) t.x + offsetX, (int) t.y, optionWidth, optionHeight);
                //取小框  计算黑点个数
                List<Point> rectSelected = CardImageProcessor.growRegionColsExactStep(output2, 0, rect, optionWidth, optionHeight + 6, 1);
                Option option = new Option(rectSelected.size(), rect, new Point((int) t.x + offsetX + (optionWidth / 2), (int) t.y + (optionHeight / 2)));
                options[i] = option;

                Point center = new Point(rect.x + rect.width / 2, rect.y + rect.height / 2);//小框中点

                Rect rect2 = new Rect();
                // The centre window is optionHeight/2 + 2 tall and optionWidth/4 + 1 wide; for a
                // 20 x 16 option, that is 6 x 10.
                rect2.height = optionHeight / 2 + 2;
                rect2.width = (optionWidth / 4) + 1;
                rect2.x = (int) (center.x - (rect2.width / 2));
                rect2.y = (int) (center.y - (rect2.height / 2));
                //获取中点周围的黑点个数
                List<Point> rectSelected2 = CardImageProcessor.growRegionColsExactStep(output2, 0, rect2, (rect2.width), (rect2.height), 2);
                // Glare checks are skipped for sheetType 3. Options 0 and 2 flag glare under 30%
                // dark; the others flag it under 33%.
                if (sheetType != 3) {
                    //计算黑点占有率
                    double round2 = rectSelected2.size() * 1. / (rect2.height * rect2.width);
                    System.out.println("检测反光:" + round2);
                    if (i == 2 || i == 0) {
                        if (round2 < 0.3) {
                            System.out.println("选项反光了");
                            option.isReflect = true;
                            hasReflection = true;
                        }
                    } else {
                        if (round2 < 0.33) {
                            System.out.println("选项反光了");
                            option.isReflect = true;
                            hasReflection = true;
                        }
                    }
                }
            }
            cr.options = options;
            switch (orderType) {//6,9多选
                case 6:
                case 9:
                    //返回多选集合
                    resultIndex = cr.getMultipleIndex2();
                    break;
                default:
                    resultIndex = cr.getSingleChoiceResult2();
                    //未识别到则重新二值化识别
                    if (resultIndex.size() == 0) {
                        resultIndex = secondRecognizeOptions(cellMat, optionWidth, optionHeight, optionCount, orderType, startPoint);
                    }
                    break;
            }
        } else {
            System.out.println("没找到选项哦");
        }
        return resultIndex;
    }

    //先基于轮廓检测，失败后直接识别
    public List<Integer> recognizeOptions(Mat srcMat, Rect choiceOptionsRect, int optionWidth, int optionHeight, int optionCount, int orderType) {
        // The option rect is padded 8 px left and top, and grown by 16 (sheetType 3, an even 8 px
        // margin) or 20 otherwise (8 px left and top, 12 right and bottom). A null from the
        // contour search falls back to the bare rect, trimmed 2 px on the left.
        Rect newRect = choiceOptionsRect.clone();
        newRect.y -= 8;
        newRect.x -= 8;
        if (sheetType == 3) {
            newRect.height += 16;
            newRect.width += 16;
        } else {
            newRect.height += 20;
            newRect.width += 20;

        }
        Mat mat = CardImageProcessor.cropToRect(srcMat, newRect);
        List<Integer> options = recognizeOptionsByContour(mat, optionWidth, optionHeight, optionCount, orderType);
        if (options != null) {
            return options;
        } else {
            newRect = choiceOptionsRect.clone();
            newRect.x += 2;
            newRect.width -= 2;
            Mat mat2 = CardImageProcessor.cropToRect(srcMat, newRect);
            return recognizeSelectedOptions(mat2, optionWidth, optionHeight, optionCount, orderType);
        }
    }

    //基于轮廓检测
    public List<Integer> recognizeOptionsByContour(Mat srcMat, int optionWidth, int optionHeight, int optionCount, int orderType) {
        // Looks for the printed option frame as a contour. After blur and a 2 x 2 erode and
        // dilate, it tries adaptive binarization with block sizes 35 to 75 in steps of 10, then
        // global thresholds 155 to 200 in steps of 5. It stops at the first findCardContour hit.
        // Returns null when nothing is found.
        System.out.println("recognizeOption2");
        List<Integer> resultIndex = new ArrayList<Integer>();
        Mat image = srcMat.clone();
        Mat copyMat = new Mat();
        if (image.channels() != 1) {
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2GRAY, 1);
        }
        int blurSize = 2;
        CardImageProcessor.blurImage(image, blurSize);

        int stripWidth = optionWidth * optionCount;
        int areaOfCard = stripWidth * optionHeight;
        // Example: 4 options of 20 x 16 give a strip 80 wide with area 1280, so contours between
        // 1024 and 2560 are accepted.
        int minArea = (int) (areaOfCard * 0.8);
        int maxArea = areaOfCard * 2;
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
        Imgproc.erode(image, image, element);
        Imgproc.dilate(image, image, element);
        MatOfPoint bestContour = null;
        for (int i = 0; i < 5; i++) {
            int threshold = 35 + 10 * i;
            CardImageProcessor.adaptiveBinarize(image, copyMat, threshold, 6);
            bestContour = CardImageProcessor.findCardContour(copyMat, minArea, maxArea);
            if (bestContour != null) {
                break;
            }
        }
        if (bestContour == null) {
            for (int i = 0; i < 10; i++) {
                int threshold = 155 + i * 5;
                Imgproc.threshold(image, copyMat, threshold, 255, Imgproc.THRESH_BINARY);
                bestContour = CardImageProcessor.findCardContour(copyMat, minArea, maxArea);
                if (bestContour != null) {
                    break;
                }
            }
        }
        // workImage is left as the last binarized attempt, whether or not a frame was found.
        workImage = copyMat;
        if (bestContour != null) {
            Rect bestRect = Imgproc.boundingRect(bestContour);
            // A frame narrower than 95% of the expected strip returns null, which sends
            // recognizeOptions to its fallback.
            if (bestRect.width < stripWidth * 0.95) {
                System.out.println("选项宽度不够:" + bestRect.width);
                return null;
            }
            // The bounding box grows 2 px on each side, clipped to the image, before it is cropped
            // for recognizeSelectedOptions.
            bestRect.y = Math.max(0, bestRect.y - 2);
            if (srcMat.height() > bestRect.y + bestRect.height + 4) {
                bestRect.height += 4;
            } else {
                bestRect.height = srcMat.height() - bestRect.y;
            }
            bestRect.x = Math.max(0, bestRect.x - 2);
            if (srcMat.width() > bestRect.x + bestRect.width + 4) {
                bestRect.width += 4;
            } else {
                bestRect.width = srcMat.width() - bestRect.x;
            }
            Mat mat = CardImageProcessor.cropToRect(srcMat, bestRect);
            System.out.println("找到了选项");
            return recognizeSelectedOptions(mat, optionWidth, optionHeight, optionCount, orderType);
        } else {
            System.out.println("没找到选项");
            return null;
        }
    }

    /**
     * 识别选项卡
     * @param srcMat 图片
     * @param optionTopic 选择题框
     * @return 每题一个结果集
     */
    public List<Exam.ExerciseAnswer> recognizeOptionTopic(Mat srcMat, OptionTopic optionTopic) {
        return new AnswerDetector(this).buildExerciseAnswers(srcMat, optionTopic);
    }

    /**
     * 识别横排学号
     * @param cropedMat 识别选项
     * @param stuIDInfo 选项位置信息
     * @return 返回学号-eg:1002
     */
    public String recognizeStudentId(Mat cropedMat, StudentIDInfo stuIDInfo) {
        // Each digit is a column located by one block. Reading starts just above the block and
        // walks up one rowPitch per value, with 10 values per column. The row nearest the block
        // reads as 9, the farthest as 0.
        int[][] output = binarize(cropedMat, stuIDInfo.rect, 3, 33);
        Imgproc.rectangle(workImage, stuIDInfo.blockPiecesRect.tl(), stuIDInfo.blockPiecesRect.br(), blueColor, 1);

        List<Point> bCenters = findBlockCenters(output, stuIDInfo.blockPiecesRect, stuIDInfo.optionWidth, stuIDInfo.optionHeight, stuIDInfo.total);
        int offsetY = (stuIDInfo.optionHeight / 2) + stuIDInfo.blockPieceOptionSpace + (stuIDInfo.optionHeight / 2);
        // Exactly stuIDInfo.total blocks are required, one per digit column; otherwise a
        // RuntimeException is thrown.
        if (bCenters.size() != stuIDInfo.total) {
            throw new RuntimeException();
        }
        Point[] oldPoints = new Point[stuIDInfo.total];
        for (int i = 0; i < bCenters.size(); i++) {
            oldPoints[i] = bCenters.get(i);
            oldPoints[i].y = bCenters.get(i).y - offsetY;
        }
        int rowPitch = stuIDInfo.optionHeight + stuIDInfo.optionVSpace;
        List<int[]> selectedOptionNumsList = new ArrayList<>(); //每一个位置的选项中黑点个数
        for (int i = 0; i < stuIDInfo.total; i++) {//每一位学号
            System.out.println(oldPoints[i]);
            int[] selectedOptionNums = new int[10];
            for (int j = 0; j < 10; j++) {
                Imgproc.circle(workImage, oldPoints[i], 2, greenColor, 2);
                Point currentPoint = oldPoints[i];
                double y = currentPoint.y;
                double x = currentPoint.x;
                // The box is optionHeight square, placed with integer half-heights.
                currentPoint.x = x - (stuIDInfo.optionHeight / 2);
                currentPoint.y = y - (stuIDInfo.optionHeight / 2);
                Size size = new Size(stuIDInfo.optionHeight, stuIDInfo.optionHeight);
                Rect rect = new Rect(currentPoint, size);
                // The grow call uses mode 3 with limits 6 px larger than an option.
                List<Point> select = CardImageProcessor.growRegionColsExactStep(output, 0, rect, stuIDInfo.optionWidth + 6, stuIDInfo.optionHeight + 6, 3);
                oldPoints[i] = CardImageProcessor.centroid(select);
                // Unlike the choice scans, the next centre is the raw centroid with no clamp,
                // moved up one rowPitch. A zero coordinate falls back to the old centre.
                if (oldPoints[i].x == 0 || oldPoints[i].y == 0) {
                    oldPoints[i] = new Point(x, y);
                }
                oldPoints[i] = new Point(oldPoints[i].x, oldPoints[i].y - rowPitch);//向上移动
                selectedOptionNums[j] = select.size();

                //检测反光
                if (rect.width > stuIDInfo.optionWidth + 1) {
                    Option option = new Option(select.size(), rect, new Point(x, y));
                    if (option.area < rect.area() * 0.42) {//反光
                        double dx = stuIDInfo.optionWidth * 0.3;
                        double dy = stuIDInfo.optionHeight * 0.8;
                        size = new Size(dx, dy);
                        // currentPoint still holds the box's top-left corner, so this centres a
                        // 0.3-width strip across the box.
                        currentPoint.x += (stuIDInfo.optionHeight - dx) / 2;
                        rect = new Rect(currentPoint, size);
                        Imgproc.rectangle(workImage, rect.tl(), rect.br(), greenColor, 1);
                        int ex = (int) (dx);
                        int ey = (int) (dy);
                        List<Point> select2 = CardImageProcessor.growRegionColsExactStep(output, 0, rect, ex, ey, 0);
                        System.out.println("反光了,黑点太少.......... ");
                        option.area = option.area + (int) (dx * dy) - select2.size();
                        selectedOptionNums[j] = option.area;
                    }
                }
            }
            selectedOptionNumsList.add(selectedOptionNums);
        }
        //选项识别完毕
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedOptionNumsList.size(); i++) {
            int step = i + 1;
            int[] selectedOptionNums = selectedOptionNumsList.get(i);

            int currentMax = -1;
            // A mark must exceed 90% of an option's area; for example, 16 x 14 requires more than
            // 201 points.
            int filterNum = (int) (stuIDInfo.optionHeight * stuIDInfo.optionWidth * 0.9);
            int max = 0;
            for (int j = 0; j < selectedOptionNums.length; j++) {//最大
                System.out.println(i + 1 + ". " + selectedOptionNums[j]);
                // On a tie the earlier row, the larger digit, is kept.
                if (selectedOptionNums[j] > max && selectedOptionNums[j] > filterNum) {
                    max = selectedOptionNums[j];
                    currentMax = 9 - j;//倒序
                }
            }
            // A column with no count above filterNum adds no character, so the ID can be shorter
            // than total.
            if (currentMax >= 0) {
                sb.append(currentMax);
            }
            System.out.println(step + ".max = " + currentMax);
        }
        String studentID = sb.toString();
        System.out.println("studentID = " + studentID);
        return studentID;

    }


    /**
     * Layout where rows are digit positions, stacked up from the blocks, and the 10 blocks mark
     * value columns 0 to 9 from left to right. All 10 values of a row are read, then every centre
     * moves up one rowPitch. The string is built from the topmost row down. Block failure returns
     * status 13 with a message instead of throwing.
     */
    public StudentIDResult recognizeStudentIdWithResult(Mat cropedMat, StudentIDInfo stuIDInfo) {
        String TAG = "recognizeStudentIDV";
        System.out.println(TAG + "--");
        StudentIDResult stuIDResult = new StudentIDResult();
        int[][] output = toBinaryGrid(cropedMat, stuIDInfo.rect, 2, 45, 140, 8, false);//剪切区域之后的二值化结果
        Imgproc.rectangle(workImage, stuIDInfo.blockPiecesRect.tl(), stuIDInfo.blockPiecesRect.br(), blueColor, 1);

        List<Point> bCenters = findBlockCenters(output, stuIDInfo.blockPiecesRect, stuIDInfo.optionWidth, stuIDInfo.optionHeight, 10);
        int offsetY = (stuIDInfo.optionHeight / 2) + stuIDInfo.blockPieceOptionSpace + (stuIDInfo.optionHeight / 2);
        // The fallback binarizes a processed copy and looks for the blocks with
        // findBlockCentersVertical.
        if (bCenters.size() != 10) {//加强黑块后竖向重试
            Mat grayMat = CardImageProcessor.cropToRect(cropedMat, stuIDInfo.rect);
            CardImageProcessor.strongBlackRegion(grayMat, stuIDInfo.blockPiecesRect, 60);
            output = toBinaryGrid(grayMat, null, 2, 45, 140, 8, false);
            bCenters = findBlockCentersVertical(output, stuIDInfo.blockPiecesRect, stuIDInfo.optionWidth, stuIDInfo.optionHeight, 10);
            if (bCenters.size() != 10) {
                stuIDResult.status = 13;
                stuIDResult.msg = "黑块识别异常";
                return stuIDResult;
            }
        }

        Point[] oldPoints = new Point[10];
        for (int i = 0; i < bCenters.size(); i++) {
            oldPoints[i] = bCenters.get(i);
            oldPoints[i].y = bCenters.get(i).y - offsetY;
        }
        int rowPitch = stuIDInfo.optionHeight + stuIDInfo.optionVSpace;
        List<int[]> selectedOptionNumsList = new ArrayList<>();
        for (int ds = 0; ds < stuIDInfo.total; ds++) {//ds是对应每一个数位
            int[] selectedOptionNums = new int[10];
            for (int j = 0; j < 10; j++) {//10个选项，每次一个
                Imgproc.circle(workImage, oldPoints[j], 2, greenColor, 1);
                Point currentPoint = oldPoints[j];
                double y = currentPoint.y;
                double x = currentPoint.x;
                // The box is 0.8 option heights square. Its top-left is half a height up and left
                // of the centre plus 1 px, so it sits slightly off-centre.
                currentPoint.x = x - (stuIDInfo.optionHeight / 2) + 1;
                currentPoint.y = y - (stuIDInfo.optionHeight / 2) + 1;
                double boxHeight = stuIDInfo.optionHeight * 0.8;
                double boxWidth = stuIDInfo.optionHeight * 0.8;

                Size size = new Size(boxWidth, boxHeight);
                Rect rect = new Rect(currentPoint, size);
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), greenColor, 1);

                List<Point> rectSelected = CardImageProcessor.growRegionColsExactStep(output, 0, rect, stuIDInfo.optionWidth + 4, stuIDInfo.optionHeight + 4, 2);
                // The glare stretch runs only when the box kept exactly its starting size through
                // the grow call. The box's nominal area is then added to the new count.
                if (rectSelected.size() <= 5 && rect.height == size.height && rect.width == size.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    rectSelected = CardImageProcessor.growRegionColsExactStep(output, 0, rect, stuIDInfo.optionWidth + 4, stuIDInfo.optionHeight + 4, 2);
                    selectedOptionNums[j] = (int) (rectSelected.size() + size.width * size.height);
                } else {
                    selectedOptionNums[j] = rectSelected.size();
                }

                //检测反光
                if (rect.width > stuIDInfo.optionWidth + 1) {
                    Option option = new Option(rectSelected.size(), rect, new Point(x, y));
                    System.out.println("option.area. " + option.area);
                    // Under 45% dark, the strip-adjusted area replaces the count; the strip is 0.3
                    // option widths wide and as tall as the box.
                    if (option.area < rect.area() * 0.45) {
                        double dx = stuIDInfo.optionWidth * 0.3;
                        double dy = boxHeight;
                        Size size2 = new Size(dx, dy);
                        currentPoint.x += (boxWidth - dx) / 2;
                        Rect rect2 = new Rect(currentPoint, size2);
                        Imgproc.rectangle(workImage, rect2.tl(), rect2.br(), greenColor, 1);//显示范围
                        List<Point> select3 = CardImageProcessor.growRegionColsExactStep(output, 0, rect2, (int) (dx), (int) (dy), 0);
                        System.out.println("反光了,黑点太少.......... ");
                        option.area = option.area + (int) (dx * boxHeight) - select3.size();
                        selectedOptionNums[j] = option.area;
                    }
                }
                //显示范围
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), greenColor, 1);
                oldPoints[j] = CardImageProcessor.centroid(rectSelected);
                // x moves at most 1 px but y up to 2 px per step. Example: centre y 200 and
                // centroid y 196 give 198, then 198 - rowPitch.
                if (oldPoints[j].x != 0 && oldPoints[j].y != 0) {//先x后y
                    if (Math.abs(oldPoints[j].x - x) >= 2) {
                        if (oldPoints[j].x < x) {
                            oldPoints[j].x = x - 1;
                        } else {
                            oldPoints[j].x = x + 1;
                        }
                    }
                    if (Math.abs(oldPoints[j].y - y) >= 2) {
                        if (oldPoints[j].y < y) {
                            oldPoints[j].y = y - 2;
                        } else {
                            oldPoints[j].y = y + 2;
                        }
                    }
                    oldPoints[j] = new Point(oldPoints[j].x, oldPoints[j].y - rowPitch);
                } else {
                    oldPoints[j] = new Point(x, y - rowPitch);
                }
            }
            selectedOptionNumsList.add(selectedOptionNums);
        }
        //选项识别完毕
        StringBuilder sb = new StringBuilder();
        for (int i = selectedOptionNumsList.size() - 1; i >= 0; i--) {
            int[] selectedOptionNums = selectedOptionNumsList.get(i);
            // A mark must exceed 70% of an option's area, a looser threshold than
            // recognizeStudentId's 90%.
            int filterNum = (int) (stuIDInfo.optionHeight * stuIDInfo.optionWidth * 0.7);
            StringBuilder sb2 = new StringBuilder("");
            int currentMax = -1;
            int max = 0;
            for (int j = 0; j < selectedOptionNums.length; j++) {
                sb2.append(j + "=" + selectedOptionNums[j] + " ");
                if (selectedOptionNums[j] > max && selectedOptionNums[j] > filterNum) {
                    max = selectedOptionNums[j];
                    currentMax = j;
                }
            }
            if (currentMax >= 0) {
                sb.append(currentMax);
            }
        }
        String studentID = sb.toString();
        System.out.println("studentID = " + studentID);
        stuIDResult.studentID = studentID;
        return stuIDResult;

    }


    /**
     * 识别横放纵排的学号
     * @param cropedMat  要识别的图片
     * @param stuIDInfo  学号卡片信息
     * @param total  取的位数，不大于0时取全部
     * @return
     */
    public StudentIDResult recognizeStudentIdWithCount(Mat cropedMat, StudentIDInfo stuIDInfo, int total) {
        // Rotated layout: 10 blocks stacked on the right mark values 0 to 9 from top to bottom.
        // Each digit position is a column, read leftward from the blocks one columnPitch at a
        // time. All stuIDInfo.total columns are scanned, and the ID is built starting from the
        // leftmost column.
        String TAG = "recognizeStudentIDV2";
        System.out.println(TAG + "=" + total);
        StudentIDResult stuIDResult = new StudentIDResult();
        // Zero or a negative value means every digit column is kept.
        if (total <= 0) {
            total = stuIDInfo.total;
        }
        int[][] output = toBinaryGrid(cropedMat, stuIDInfo.rect, 2, 45, 140, 8, false);//剪切区域之后的二值化结果
        Imgproc.rectangle(workImage, stuIDInfo.blockPiecesRect.tl(), stuIDInfo.blockPiecesRect.br(), blueColor, 1);

        List<Point> bCenters = findBlockCentersVertical(output, stuIDInfo.blockPiecesRect, stuIDInfo.optionWidth, stuIDInfo.optionHeight, 10);

        if (bCenters.size() != 10) {//加强黑块后重试
            Mat grayMat = CardImageProcessor.cropToRect(cropedMat, stuIDInfo.rect);
            CardImageProcessor.strongBlackRegion(grayMat, stuIDInfo.blockPiecesRect, 60);
            output = toBinaryGrid(grayMat, null, 2, 45, 140, 8, false);
            bCenters = findBlockCentersVertical(output, stuIDInfo.blockPiecesRect, stuIDInfo.optionWidth, stuIDInfo.optionHeight, 10);
            if (bCenters.size() != 10) {
                System.out.println("bCenters " + bCenters.size());
                stuIDResult.status = 13;
                stuIDResult.msg = "黑块识别异常";
                return stuIDResult;
            }
        }
        //小色块到选项中心
        int offsetX = (stuIDInfo.optionWidth / 2) + stuIDInfo.blockPieceOptionSpace + (stuIDInfo.optionWidth / 2);
        Point[] oldPoints = new Point[10];
        for (int i = 0; i < bCenters.size(); i++) {
            oldPoints[i] = bCenters.get(i);
            oldPoints[i].x = bCenters.get(i).x - offsetX;
        }
        int columnPitch = stuIDInfo.optionWidth + stuIDInfo.optionHSpace;//间距
        List<int[]> selectedOptionNumsList = new ArrayList<>();
        for (int ds = 0; ds < stuIDInfo.total; ds++) {//ds是对应每一个数位

            int[] selectedOptionNums = new int[10];
            for (int j = 0; j < 10; j++) {//10个选项，每次一个
                Imgproc.circle(workImage, oldPoints[j], 2, greenColor, 1);
                Point currentPoint = oldPoints[j];
                double y = currentPoint.y;
                double x = currentPoint.x;
                double boxHeight = stuIDInfo.optionHeight * 0.8;
                double boxWidth = stuIDInfo.optionHeight * 0.8;
                currentPoint.x = x - boxWidth / 2;
                currentPoint.y = y - boxHeight / 2;
                Size size = new Size(boxWidth, boxHeight);
                Rect rect = new Rect(currentPoint, size);
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), greenColor, 1);

                List<Point> rectSelected = CardImageProcessor.growRegionColsExactStep(output, 0, rect, stuIDInfo.optionWidth + 4, stuIDInfo.optionHeight + 4, 2);
                if (rectSelected.size() <= 5 && rect.height == size.height && rect.width == size.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    rectSelected = CardImageProcessor.growRegionColsExactStep(output, 0, rect, stuIDInfo.optionWidth + 4, stuIDInfo.optionHeight + 4, 2);
                    selectedOptionNums[j] = (int) (rectSelected.size() + size.width * size.height);
                } else {
                    selectedOptionNums[j] = rectSelected.size();
                }
                //检测反光
                if (rect.width > stuIDInfo.optionWidth + 1) {
                    Option option = new Option(rectSelected.size(), rect, new Point(x, y));
                    if (option.area < rect.area() * 0.45) {
                        double dx = stuIDInfo.optionWidth * 0.3;
                        double dy = boxHeight;
                        Size size2 = new Size(dx, dy);
                        currentPoint.x += (boxWidth - dx) / 2;
                        Rect rect2 = new Rect(currentPoint, size2);
                        Imgproc.rectangle(workImage, rect2.tl(), rect2.br(), greenColor, 1);//显示范围
                        int ex = (int) (dx);
                        int ey = (int) (dy);
                        List<Point> select3 = CardImageProcessor.growRegionColsExactStep(output, 0, rect2, ex, ey, 0);
                        option.area = option.area + (int) (dx * dy) - select3.size();
                        selectedOptionNums[j] = option.area;
                    }
                }
                //显示范围
                Imgproc.rectangle(workImage, rect.tl(), rect.br(), greenColor, 1);
                oldPoints[j] = CardImageProcessor.centroid(rectSelected);
                if (oldPoints[j].x != 0 && oldPoints[j].y != 0) {//先x后y
                    if (Math.abs(oldPoints[j].x - x) >= 2) {
                        if (oldPoints[j].x < x) {
                            oldPoints[j].x = x - 1;
                        } else {
                            oldPoints[j].x = x + 1;
                        }
                    }
                    if (Math.abs(oldPoints[j].y - y) >= 2) {
                        if (oldPoints[j].y < y) {
                            oldPoints[j].y = y - 2;
                        } else {
                            oldPoints[j].y = y + 2;
                        }
                    }
                    // After the same clamp as the previous method, each centre moves one
                    // columnPitch left to the next digit column.
                    oldPoints[j] = new Point(oldPoints[j].x - columnPitch, oldPoints[j].y);
                } else {
                    oldPoints[j] = new Point(x - columnPitch, y);
                }
            }
            selectedOptionNumsList.add(selectedOptionNums);
        }
        //选项识别完毕
        StringBuilder sb = new StringBuilder();
        int step = 0;
        for (int i = selectedOptionNumsList.size() - 1; i >= 0; i--) {
            step++;
            int[] selectedOptionNums = selectedOptionNumsList.get(i);
            int filterNum = (int) (stuIDInfo.optionHeight * stuIDInfo.optionWidth * 0.7);
            StringBuilder sb2 = new StringBuilder("");
            int currentMax = -1;
            int max = 0;
            for (int j = 0; j < selectedOptionNums.length; j++) {
                sb2.append(j + "=" + selectedOptionNums[j] + " ");
                if (selectedOptionNums[j] > max && selectedOptionNums[j] > filterNum) {
                    max = selectedOptionNums[j];
                    currentMax = j;
                }
            }
            if (currentMax >= 0) {
                sb.append(currentMax);
            }
            // Counts columns, not appended digits, so a blank column still uses up one of the
            // total.
            if (step >= total) {
                break;//跳出
            }
        }
        String studentID = sb.toString();
        System.out.println("studentID = " + studentID);
        stuIDResult.studentID = studentID;
        return stuIDResult;

    }


    /**
     * 多线程识别题目
     * @param srcMat 图片
     * @param topic  主题
     * @return 识别的结果
     */
    public List<Exam.ExerciseAnswer> recognizeTopic(Mat srcMat, Topic topic) {
        // Walks every item of the topic. Choice-type rects (types 1, 6, 7, 8, 9) are read with
        // recognizeOptions and mapped to option IDs. Other rects are cropped and saved as JPEGs on
        // the executor, each with a SubjectiveAnswer pointing at the file. Items with a mark queue
        // a CallableAnsyTask when AppConfig.maxFileSize exceeds 5000000.
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        String tmpDir = imageDir == null ? AppConfig.tempDir : imageDir;

        File tDir = new File(tmpDir);
        // The save directory is created, with parents, if it is missing.
        if (!tDir.exists()) {
            tDir.mkdirs();
        }
        List<Exercise> exercises = topic.exercise;//大题
        int size = exercises.size();
        List tasks = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            int size2 = items.size();

            for (int j = 0; j < size2; j++) {
                Item item = items.get(j);
                // The answer starts with no option IDs; choice items set them below, and it is
                // passed into any score task.
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);
                Mark mark = item.mark;
                if (mark != null && mark.total > 0 && AppConfig.maxFileSize > 5000000) {
                    tasks.add(new CallableAnsyTask(srcMat, exercise, itemAnswer, mark, this));
                }
                List<Rect> rects = item.rects;
                List<Integer> subject = item.subjectives;
                if (rects.size() > 0) {
                    for (int i1 = 0; i1 < rects.size(); i1++) {
                        Rect temp = rects.get(i1);
                        switch (item.type) {
                            case 1:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                System.out.println("第" + exercise.num + "-" + item.num + "题");
                                itemAnswer.optionsnum = item.optionsnum;
                                List<Integer> choices = recognizeOptions(srcMat, temp, topic.optionWidth, topic.optionHeight, itemAnswer.optionsnum, item.type);
                                if (item.optionsIDs.size() <= 0) {
                                    throw new RuntimeException();//异常
                                }
                                itemAnswer.optionsIDs = item.optionsIDs;
                                for (int i2 = 0; i2 < choices.size(); i2++) {
                                    // Each returned index must be below item.optionsIDs.size(); a
                                    // larger one makes List.get throw.
                                    itemAnswer.option.add(item.optionsIDs.get(choices.get(i2)));
                                }
                                break;
                            default://主观题
                                Mat subMat = CardImageProcessor.cropToRect(srcMat, temp);
                                // The file name is the current milliseconds, 4 random characters,
                                // then exercise number, item number and rect index, separated by
                                // dashes.
                                String fileName = System.currentTimeMillis() + RandomStrings.randomString(4) + "-" + exercise.num + "-" + item.num + "-" + i1 + ".jpg";//存放文件名
                                int defaultQuality = sheetType == 3 ? 70 : 80;
                                ImageSaveTask task = new ImageSaveTask(converter, subMat, tmpDir + fileName, defaultQuality);
                                saveTasks.add(executor.submit(task));
                                Exam.SubjectiveAnswer sa = new Exam.SubjectiveAnswer();
                                if (urlPrefix != null) {
                                    sa.answer = urlPrefix + tmpDir + fileName;
                                } else {
                                    sa.answer = "file://" + new File(tmpDir + fileName).getAbsolutePath();
                                }
                                // item.subjectives must have an entry for every rect index.
                                sa.subjectiveID = subject.get(i1);
                                itemAnswer.answers.add(sa);
                                List<SubjectItem> sil = item.subjectivesInfo;
                                // If subjectivesInfo exists but is shorter than rects, total and
                                // order are not set for the extra rects; if it is absent, both are
                                // 1.
                                if (sil != null) {
                                    if (i1 < sil.size()) {
                                        sa.total = item.subjectivesInfo.get(i1).total;
                                        sa.order = item.subjectivesInfo.get(i1).order;
                                    }
                                } else {
                                    sa.total = 1;
                                    sa.order = 1;
                                }
                                break;
                        }
                    }
                } else {
                    // An item with no rects but a non-null rect aborts with a RuntimeException.
                    if (item.rect != null) {
                        throw new RuntimeException();//异常
                    }
                }
                exerciseAnswer.items.add(itemAnswer);
            }
            // Exercises whose item list stays empty are left out of the result.
            if (exerciseAnswer.items.size() > 0) {
                exerciseAnswers.add(exerciseAnswer);
            }

        }
        if (tasks.size() != 0) {
            try {
                // invokeAll waits at most 10 seconds in total and cancels unfinished tasks. Their
                // get() then throws, which is printed and skipped, so results are returned either
                // way.
                List futures = ConfigManager.getInstance().getExecutorService().invokeAll(tasks, 10L, TimeUnit.SECONDS);
                for (Object f : futures) {
                    try {
                        ((Future) f).get();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return exerciseAnswers;
    }

    /**
     * 重新二值化后识别选项
     * @param cellMat
     * @param optionWidth
     * @param optionHeight
     * @param optionCount
     * @param orderType
     * @param startPoint
     * @return
     */
    public List<Integer> secondRecognizeOptions(Mat cellMat, int optionWidth, int optionHeight, int optionCount, int orderType, Point startPoint) {
        // Re-reads the strip from a known startPoint with C 10 instead of 8. Boxes sit optionWidth
        // apart with no glare checks, and ChoiceResult's second-style methods pick the marks.
        System.out.println("secondRecognizeOption");
        List<Integer> resultIndex = new ArrayList<Integer>();
        // With rect null, cellMat itself is processed and left as a BGRA binary image.
        int[][] output = toBinaryGrid(cellMat, null, 2, 35, 140, 10, false);//二值化
        //选项结果
        ChoiceResult cr = new ChoiceResult(optionWidth, optionHeight);
        Option[] options = new Option[optionCount];
        for (int i = 0; i < optionCount; i++) {
            Point t = new Point(startPoint.x, startPoint.y);
            int offsetX = i * optionWidth;
            // optionWidth is the value the caller used, including any one-pixel widening it
            // applied.
            Rect rect = new Rect((int) t.x + offsetX, (int) t.y, optionWidth, optionHeight);
            //取小框  计算黑点个数
            List<Point> rectSelected = CardImageProcessor.growRegionColsExactStep(output, 0, rect, optionWidth, optionHeight + 6, 1);
            Option option = new Option(rectSelected.size(), rect, new Point((int) t.x + offsetX + (optionWidth / 2), (int) t.y + (optionHeight / 2)));
            options[i] = option;
        }

        cr.options = options;
        switch (orderType) {//6,9多选
            case 6:
            case 9:
                //多选集合
                resultIndex = cr.getMultipleIndex2();
                break;
            default:
                resultIndex = cr.getSingleChoiceResult2();
                break;
        }
        return resultIndex;
    }
}

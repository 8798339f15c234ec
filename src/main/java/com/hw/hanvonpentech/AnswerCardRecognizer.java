/*
 * Recognizes one scanned answer card and packs the outcome into a Result whose resultJson holds
 * the exam answers, card info, absence flag, student ID, sharpness and saved image path. Each
 * public entry point loads or receives a Mat and ends in processImage. processImage reads the QR
 * text, gets the card layout from a static cache or the server, scales the image to the layout
 * size and rejects blurry scans. It then calls processAnswerCard, which runs topic, choice and
 * student-ID recognition on two per-call thread pools and sends digit crops to a remote service.
 * The layout cache and blur statistics are static, so every instance in the process shares them.
 * Each failure Result comes from failResult, which also shuts down the pools and releases the
 * image.
 */
package com.hw.hanvonpentech;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.ExerciseResult;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerCardRecognizer {
    /**
     * Scores frames; it is passed to SheetRecognizer together with imageLoader.
     */
    private final FrameDecoder scorer;
    /**
     * Loads and saves images; used for file and byte input, for saving crops and by the helper
     * recognizers.
     */
    private final GridConverter imageLoader;
    /**
     * Both pools are created again on each processAnswerCard call, and failResult or the success
     * path shuts them down. mainExecutor runs image saves and is handed to SheetRecognizer.
     */
    private ThreadPoolExecutor mainExecutor;
    private ThreadPoolExecutor workExecutor;

    /**
     * Reset at the start of each card by resetState.
     */
    private ScanState scanState;

    public static final int BELONG_CLASSROOM = 1;
    public static final int BELONG_SCHOOL = 2;

    private int cardMode = BELONG_CLASSROOM;

    private String sessionKey = "YOUR_SESSION_KEY";
    private String serverUrl = "http://classroom.example";

    /**
     * Card layout replies, shared by all instances. Old-format cards are keyed by the boxed
     * Integer card number and new-format cards by the QR String, so card 5 and QR text "5" never
     * collide.
     */
    public static Map<Object,JSONObject> cardInfoCache = new HashMap<>();
    private String cardKey;

    /**
     * Running average of the sharpness of accepted cards. It starts at AppConfig.timeout + 10 and
     * becomes the base of the blur threshold in isBlurry.
     */
    public static double meanBlurry;

    private int cardNumber;
    private int blurriness;
    private String qrText;
    private Mat image;
    public int examId;
    /**
     * A value of 3 turns off the sharpness check: measureBlurriness returns 500 and processImage
     * skips the check.
     */
    private int scanMode = 1;
    /**
     * Counts retries of the digit recognition request; recognizeItemNumbers stops retrying once it
     * reaches 3.
     */
    private int retryCount = 0;
    private int sheetIndex = 0;
    /**
     * Weight of meanBlurry in the running average, capped at 20 after each update.
     */
    public static int blurrySampleCount = 1;
    /**
     * Blurry rejections in a row; set to 0 when a card passes. Above 3, mode 2 switches to a plain
     * 45% of the mean as its limit.
     */
    public static int blurryFailCount = 1;
    private String savePathPrefix = null;
    private String recognizeUrl = null;
    private String saveDir = null;
    private boolean skipTopics = false;

    /**
     * Exam of the last card whose sharpness was measured. A different examId resets the blur
     * statistics.
     */
    public static int lastExamId = 0;
    private JSONObject extraInfo = null;


    static {
        // Runs once per class load, so the first threshold is a little above the configured base
        // value.
        meanBlurry = AppConfig.timeout + 10;
    }


    /**
     * Leaves the session key unchecked here; recognizeMat rejects a null or empty key later. Any
     * cardMode other than the two BELONG constants is ignored, and the default BELONG_CLASSROOM
     * stays.
     */
    public AnswerCardRecognizer(GridConverter imageLoader, FrameDecoder scorer,
                                String sessionKey, String serverUrl, int cardMode, ScanState scanState) {
        this.scorer = scorer;
        this.imageLoader = imageLoader;
        this.sessionKey = sessionKey;
        this.scanState = scanState;

        if(serverUrl != null && !serverUrl.isEmpty()) {
            this.serverUrl = serverUrl;
        } else {
            this.serverUrl = "http://classroom.example";
        }

        if(cardMode == BELONG_CLASSROOM ||
           cardMode == BELONG_SCHOOL) {
           this.cardMode = cardMode;
        }
    }

    /**
     * 测量考号区选项块的平均像素大小
     * @param mat  答题卡图片的Mat对象
     * @param cardCode   答题卡对象
     * @param answerSheetRecognizer  识别对象(用来将图片二值化)
     * @return Size    {"width":..,"height":..}
     */
    private org.opencv.core.Size measureOptionSize(Mat mat, CardCode cardCode, SheetRecognizer answerSheetRecognizer)
    {
        //获取考号区格子图片
        Mat subMat = CardImageProcessor.cropToRect(mat, cardCode.studentIDInfo.rect);
        // Works only on the student-ID block, cropped from the card by its rect.
        StudentIDInfo sinfo = cardCode.studentIDInfo;

        Mat img = subMat;

        //转成灰度图
        if (img.channels() != 1) {
            Imgproc.cvtColor(img, img, Imgproc.COLOR_BGRA2GRAY,1);
        }

        // Threshold settings for toBinaryGrid; the grid marks the dark pixels that the region
        // growing below counts.
        int th = 0;
        int blockSize = 55;
        int adj = 140;
        //二值化处理
        int[][] binaryGrid = answerSheetRecognizer.toBinaryGrid(img,null,th,blockSize,adj,4.0,false);

        List<Point> centers;

        // A layout with total 3 is searched with findBlockCenters and every other total with
        // findBlockCentersVertical, using the same option size and a limit of 10.
        if (cardCode.studentIDInfo.total == 3) {
            centers = answerSheetRecognizer.findBlockCenters(
                    binaryGrid,
                    sinfo.blockPiecesRect,
                    sinfo.optionWidth,
                    sinfo.optionHeight,
                    10);
        } else {
            centers = answerSheetRecognizer.findBlockCentersVertical(
                    binaryGrid,
                    sinfo.blockPiecesRect,
                    sinfo.optionWidth,
                    sinfo.optionHeight,
                    10);
        }

        int xStep = sinfo.optionWidth;
        int yStep = sinfo.optionHeight;

        int sumWidth = 0;
        int sumHeight = 0;
        int sumBlack = 0;


        for(int i=0;i< centers.size();i++) {

            Point cp = centers.get(i);

            // The sample box is half an option wide and high, and the center is moved back by half
            // of that so the box sits on the center. With optionWidth 40: w = 20, and x moves left
            // by 10.
            int h = yStep / 2;
            int w = xStep / 2;

            cp.x = cp.x - w / 2;
            cp.y = cp.y - h / 2;

            Rect rr = new Rect(cp, new org.opencv.core.Size(w, h));

            int bb = 6;

            //找出所有黑点
            List<Point> black =  CardImageProcessor.growRegionColsExactStep(binaryGrid,0, rr,xStep+bb,yStep+bb, 1);

            // Sums the box sizes and the black-point counts for averaging. Because every box is w
            // by h, the averages equal those halves.
            sumWidth += rr.width;
            sumHeight += rr.height;
            sumBlack += black.size();
        }

        // With no centers found, an empty Size (0 by 0) is returned.
        org.opencv.core.Size s = new org.opencv.core.Size();

        int loop = centers.size();

        if(loop > 0) {
            s = new org.opencv.core.Size(sumWidth*1.0/loop,sumHeight*1.0/loop);
            System.out.println("totalWidth="+sumWidth);
            System.out.println("Width="+s.width);
            System.out.println("totalHeight="+sumHeight);
            System.out.println("Height="+s.height);
            System.out.println("blackCount=" + sumBlack);
            System.out.println("black=" + (sumBlack / loop));
        }

        return s;
    }

    /**
     * 测量答题卡的模糊度
     * @param mat 答题卡图片的Mat对象
     * @param cardCode 答题卡对象
     * @return int 清晰度
     */
    private int measureBlurriness(Mat mat,CardCode cardCode) {

        // Scan mode 3 skips measuring and returns a fixed 500, which is high enough for isBlurry
        // to pass it in mode 1.
        if(scanMode == 3) return 500;

        Mat fmat;
        StudentIDInfo idInfo = cardCode.studentIDInfo;

	    Rect rect;

	    //用考号格子过滤
        if(idInfo != null && idInfo.type == 0) {
            System.out.println("使用考号格子过滤");
            rect = cardCode.studentIDInfo.rect;
            // A student-ID block with total 9 is grown by 10 pixels on each side before cropping,
            // so a 200x100 rect becomes 220x120.
            if(cardCode.studentIDInfo.total==9) {
                rect.x -= 10;
                rect.y -= 10;
                rect.width += 20;
                rect.height += 20;
            }
        } else {
            // A card with neither a type-0 student-ID block nor a QR rect is not measured and
            // scores 500.
            if (cardCode.codeRect == null) return 500;
            System.out.println("使用二维码过滤");
            rect = cardCode.codeRect;
        }

        // Sharpness is measured on the gray crop only, not on the whole card.
        fmat = CardImageProcessor.cropToRect(mat,rect);

        if (fmat.channels() != 1) {
            Imgproc.cvtColor(fmat, fmat, Imgproc.COLOR_BGRA2GRAY,1);
        }

        return CardImageProcessor.sharpness(fmat);
    }

    /**
     * 创建失败结果
     * @param status 状态码
     * @param msg 说明
     * @return Result
     */
    private Result failResult(int status,String msg) {
        // Shuts down the pools and releases the image so that early returns free the same
        // resources as success. Shutdown lets tasks already queued finish.
        if(mainExecutor != null) mainExecutor.shutdown();
        if(workExecutor != null) workExecutor.shutdown();
        releaseImage();
        return new Result(status,msg);
    }

    /**
     * 创建线程池
     */
    private void createExecutors() {
        // Uses 2 threads per pool up to 4 CPUs and half the CPUs above that: 8 CPUs give 4
        // threads, and 6 give 3.
        int cpuNum = Runtime.getRuntime().availableProcessors();
        int maxPoolSize = 2;
        if(cpuNum > 4) {
            maxPoolSize = (int)(cpuNum * 0.5);
        }

        System.out.println("并发线程数:" + maxPoolSize);
        // Core and max size are equal and the queue is unbounded, so extra tasks wait in the queue
        // instead of adding threads.
        mainExecutor = new ThreadPoolExecutor(maxPoolSize,
                maxPoolSize,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // A separate pool for student-ID and choice tasks, so they do not wait behind the image
        // saves on mainExecutor.
        workExecutor = new ThreadPoolExecutor(maxPoolSize,
                maxPoolSize,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * 重置识别状态
     */
    private void resetState() {
        // Clears the scan state and global config and sets the default core size to 1 before each
        // card.
        ConfigManager config = ConfigManager.getInstance();
        scanState.reset();
        ThreadPoolManager.DEFAULT_CORE_SIZE = 1;
        config.reset();
    }

    /**
     * 判断清晰度是否低于当前阈值
     */
    private boolean isBlurry(int grade) {

        // The sharpness to test is the field blurriness. The argument only picks the ratio in mode
        // 2 (grade 0 gives 0.45, any other grade 0.35).
        int blurryRange = 0;
        int blurryGoal = AppConfig.timeout;

        // Mode 1: the margin is 40% of the mean, at least 6. With meanBlurry 100 the margin is 40,
        // so any card below 60 is blurry.
        if(AppConfig.currentMode == 1) {
            blurryRange = Math.max(6, (int)(meanBlurry * 0.4));
            blurryGoal = (int) (meanBlurry - blurryRange);
            if (blurriness < blurryGoal) return true;
        } else if(AppConfig.currentMode == 2) {
            // Mode 2 with meanBlurry 200 and grade 0: margin max(50, 90) = 90, limit max(timeout,
            // 110). After more than 3 failures in a row the limit becomes 0.45 × 200 = 90.
            double ratio = (grade == 0) ? 0.45 : 0.35;
            blurryRange = Math.max(50, (int)(meanBlurry * ratio));
            blurryGoal = Math.max(AppConfig.timeout, (int) meanBlurry - blurryRange);
            if(blurryFailCount>3) {
                if (blurriness < meanBlurry * 0.45) return true;
            } else {
                if (blurriness < blurryGoal) return true;
            }
        } else {
            // Any other mode compares with the fixed AppConfig.timeout.
            if (blurriness < blurryGoal) return true;
        }
        return false;
    }

    /**
     * 处理答题卡
     * @param cardCode 答题卡对象
     * @return Result
     */
    private Result processAnswerCard(CardCode cardCode) {

        // Clears state and creates fresh pools before any task is submitted; failResult and the
        // success path shut them down again.
        resetState();

        createExecutors();

        List<Future<ExerciseResult>> fChoices = new ArrayList<>();

        long t1 = System.currentTimeMillis();
        long t2 = t1;

        //开始识别答题内容
        SheetRecognizer recognizer = new SheetRecognizer(imageLoader, scorer,mainExecutor);

        // The prefix is also used for cardPath below, and scanMode picks the sheet type.
        recognizer.setUrlPrefix(savePathPrefix);
        recognizer.setSheetType(scanMode);

        int saveCount = 0;
        int fileCount = 0;

        StringBuilder log = new StringBuilder();

        String fnum;

        // An old-format card (QR text starting with "[") stores its crops under its card number.
        // Other cards use the QR text, which must be a single directory name so that the path
        // stays one level below saveDir.
        if(qrText.startsWith("[")) {
            fnum = ""+cardNumber;
            recognizer.setImageDir(saveDir,fnum);
        } else {
            fnum = qrText;
            if (!isFolderName(fnum)) {
                return failResult(5, "无效的答题卡标识");
            }
            recognizer.setImageDir(saveDir,fnum);
        }

        long t3 = System.currentTimeMillis();

        //设置整张图片的保存路径
        String sDir;

        // With saveDir set, the full card goes into a random subfolder of the card's folder;
        // otherwise it goes to a shared temp folder.
        if(saveDir != null) {
            sDir = saveDir + fnum + File.separator + RandomStrings.randomDirName() + File.separator;
        } else {
            sDir = AppConfig.tempDir + "num/";
        }

        File pFile = new File(sDir);
        if (!pFile.exists()) pFile.mkdirs();
        // The name is the current millis plus 3 random characters, so two saves in the same
        // millisecond rarely clash.
        String newName = System.currentTimeMillis() + RandomStrings.randomString(3) + "-card.jpg";

        File file = new File(sDir + newName);

        // Saves a converted copy (dimage), not image, so later work on image does not change the
        // saved file. The save runs on mainExecutor at quality 70, and its future joins
        // recognizer.saveTasks, which is checked later.
        Mat dimage = new Mat();
        CardImageProcessor.convertChannels(image,dimage,1);
        ImageSaveTask saveTask = new ImageSaveTask(imageLoader, dimage,sDir + newName, 70, false);
        Future<String> future = mainExecutor.submit(saveTask);
        recognizer.saveTasks.add(future);

        System.out.println("保存答题卡耗时:" + (System.currentTimeMillis() - t3));

        Exam exam = new Exam();

        //识别大题
        if(!skipTopics) {
         // Topic and option-topic recognition runs on this thread and can add save tasks and
         // itemNumbers to the recognizer. skipTopics turns both loops off.
         for (int i = 0; i < cardCode.topics.size(); i++) {
            exam.exercises.addAll(recognizer.recognizeTopic(image, cardCode.topics.get(i)));
         }

        //识别选择题
         for (int i = 0; i < cardCode.optionTopics.size(); i++) {

            OptionTopic topic = cardCode.optionTopics.get(i);

            // Only option topics with a positive id are listed in choiceExamItemIDs, but all of
            // them are recognized.
            if (topic.id > 0) exam.choiceExamItemIDs.add(topic.id);

            exam.exercises.addAll(recognizer.recognizeOptionTopic(image, topic));
         }
        }

        Future<StudentIDResult> idResult = null;

        //识别考号
        StudentIDInfo studentIDInfo = cardCode.studentIDInfo;
        // Student-ID recognition runs on workExecutor while the absence check and choices
        // continue; its result is read after the saves.
        if (studentIDInfo != null) {
            StudentIdTask idTask = new StudentIdTask(image, studentIDInfo, imageLoader, recognizer,sheetIndex);

            idResult = workExecutor.submit(idTask);
        }

        //有无缺考
        boolean fLack = false;
        // Without a lackRect the card counts as not absent.
        if(cardCode.lackRect != null){
            fLack = recognizer.isAbsent(image, cardCode.lackRect);
        }

        //有无反光
        boolean fReflect = recognizer.hasReflection;

        //启动线程识别选项
        for(int i=0;i<cardCode.choices.size();i++){
            // One task per choice, all on workExecutor; their futures are read in order after the
            // saves.
            Choice item = cardCode.choices.get(i);
            ChoiceTask ctask = new ChoiceTask(image,item,scanMode);
            fChoices.add(workExecutor.submit(ctask));
        }

        try {

            //判断是否需要识别数字
            JSONArray imageList = null;
            // Digit crops go to the remote service only outside mode 3, with logging on, and when
            // the topics produced item numbers. A null reply fails the whole card with status 6.
            if(AppConfig.currentMode != 3 && AppConfig.enableLog && recognizer.itemNumbers.size() > 0) {
                long t5 = System.currentTimeMillis();
                imageList = recognizeItemNumbers(recognizer.itemNumbers);
                if (imageList == null) {
                    return failResult(6, "识别数字请求失败");
                }
                System.out.println("远程识别数字耗时:" +
                        (System.currentTimeMillis() - t5));
            }

            // A positive cardNumber means an old-format card; otherwise the raw QR text is
            // reported.
            cardCode.cardInfo.put("cardnum", cardNumber>0 ? cardNumber : qrText);

            if(extraInfo != null) cardCode.cardInfo.put("extra",extraInfo);

            long t6 = System.currentTimeMillis();

			//等待图片保存完成
            List<Future<String>> allTasks = recognizer.saveTasks;
            // Waits at most 30 × 5 ms for the pool's completed count to reach the number of save
            // tasks. The get() calls below block anyway, so this only limits the first wait.
            int taskSize = allTasks.size();
            if(taskSize > 0) {
                int timeout = 0;
                while(mainExecutor.getCompletedTaskCount() < taskSize) {
                    if(timeout>=30) break;
                    timeout++;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Counts the card image plus one per save task: 3 save tasks give fileCount 4. A save
            // counts as successful only if the file exists and is not empty.
            fileCount++;
            for (int i = 0; i < allTasks.size(); i++) {
                fileCount++;
                Future<String> task = allTasks.get(i);
                String str = task.get();
                File saveFile = new File(str);
                if (!saveFile.exists() || saveFile.length() == 0) {
                     System.out.println("文件未保存成功");
                     log.append("文件未保存成功:" + str + " " + saveFile.exists() + " " + saveFile.length());
                     log.append(",");
                     Logger.log("文件未保存成功:" + str + " " + saveFile.exists() + " " + saveFile.length() + " isDone:" + task.isDone()
                             + " isCancelled:" + task.isCancelled(), "i",AppConfig.logDir);
                } else {
                     saveCount++;
                     log.append("文件保存成功:" + str + " " + saveFile.exists() + " " + saveFile.length());
                     log.append(",");
                     Logger.log("文件保存成功:" + str + " " + saveFile.exists() + " " + saveFile.length(), "i",AppConfig.logDir);
                }
            }

            //获取考号识别结果
            String studentID = "";
            // A non-zero status from the student-ID task fails the whole card with that status. An
            // empty ID is reported as "0".
            if (idResult != null) {
                StudentIDResult ir = idResult.get();
                if(ir.status != 0) {
                    return failResult(ir.status,ir.msg);
                }
                studentID = ir.studentID;
                if(studentID.isEmpty()) studentID = "0";
            }

            //获取选择题识别结果
            for (int i = 0; i < fChoices.size(); i++) {
                // get() waits for each choice task; the first non-zero status fails the card. Any
                // reflective choice sets isReflect for the whole card.
                Future<ExerciseResult> fChoiceResult = fChoices.get(i);
                ExerciseResult eResult = fChoiceResult.get();

                if(eResult.status != 0) {
                    return failResult(eResult.status,eResult.msg);
                }

                exam.exercises.addAll(eResult.exerciseAnswers);
                if (eResult.isReflect) fReflect = true;
            }

            //获取识别结果
            String examJson = JsonUtils.toJson(exam);

            // Status 0 with the exam serialized to JSON, card info, absence flag and, if made, the
            // digit list.
            Result result = new Result(0,"识别成功");

            result.exam = exam;

            result.resultJson.put("exam",new JSONObject(examJson));
            result.resultJson.put("cardInfo", cardCode.cardInfo);
            result.resultJson.put("lack", fLack);
            if(imageList != null) result.resultJson.put("imageList", imageList);

            // With a prefix the path is prefix + save dir + file name; otherwise it is a file URL
            // of the absolute path.
            if(savePathPrefix != null) {
                result.resultJson.put("cardPath", savePathPrefix + sDir + newName);
            }else {
                result.resultJson.put("cardPath","file://"+file.getAbsolutePath());
            }

            result.resultJson.put("blurry",blurriness);
            result.resultJson.put("pixel",AppConfig.maxFileSize);
            result.resultJson.put("saveCount",saveCount);
            result.resultJson.put("fileCount",fileCount);
            result.resultJson.put("isReflect",fReflect);
            result.resultJson.put("studentID",studentID);

			  // Shuts down both pools and releases the image before returning, the same cleanup
			  // failResult does.
			  mainExecutor.shutdown();
              workExecutor.shutdown();
			
			  System.out.println("识别答案总耗时:" + (t6 - t1));
			  System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - t2));

            releaseImage();

            return result;

         } catch(Exception e) {
            e.printStackTrace();
            Logger.error("答题卡识别失败", e,AppConfig.logDir);
            return failResult(7,"答题卡识别失败:" + e.getMessage());
         }
    }

    /**
     * 判断字符串是否为单一目录名
     */
    private static boolean isFolderName(String name) {
        // Rejects null, empty, "." and "..", which would point to no folder or to the parent
        // folder.
        if (name == null || name.isEmpty()) return false;
        if (name.equals(".") || name.equals("..")) return false;
        // Also rejects both slash types, the platform separator and NUL, so the name cannot add a
        // path level.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * 识别数字
     * @param itemNumbers 数字矩阵
     * @return 识别结果,如出错时返回null
     */
    private JSONArray recognizeItemNumbers(List<ItemNumber> itemNumbers) {

        // Each ItemNumber has matching name and image lists; names that are null are left out of
        // the request.
        int size = itemNumbers.size();

        Map<String,JSONObject> repliesByName = new HashMap<>();

        JSONObject jbody = new JSONObject();
        JSONArray jimgs = new JSONArray();

        try {
            for (int j = 0; j < size; j++) {
                List<String> names = itemNumbers.get(j).nameList;
                List<String> images = itemNumbers.get(j).imgList;

                for (int i = 0; i < names.size(); i++) {
                    String str = names.get(i);
                    String image = images.get(i);
                    if (str != null) {
                        JSONObject jobj = new JSONObject();
                        jobj.put("name", str);
                        jobj.put("img", image);
                        jimgs.put(jobj);
                    }
                }
            }
            jbody.put("imgList", jimgs);
            jbody.put("path", "tempfile/");
        } catch (Exception e) {

        }

        JSONArray jdata = null;

         try {

            long t = System.currentTimeMillis();
            String url = recognizeUrl;
            // Posts to recognizeUrl when set, otherwise to AppConfig.serverUrl.
            if(recognizeUrl == null) url  = AppConfig.serverUrl;
            Response response = HttpHelper.postJsonBody(url,jbody.toString());
            System.out.println("识别请求耗时:" + (System.currentTimeMillis() - t));
            if (response.isSuccessful()) {

                String respBody = response.body().string();

                JSONObject jo = new JSONObject(respBody);
                jdata = jo.getJSONArray("data");
                int len = jdata.length();
                JSONObject joo;

                String path;
                for (int i = 0; i < len; i++) {
                    joo = jdata.getJSONObject(i);
                    path = joo.getString("path");
                    // Replies are keyed by the file name of their path, which has to match a name
                    // sent in the request.
                    path = new File(path).getName();
                    repliesByName.put(path, joo);
                }

                // Builds numList in the same order as nameList, with null where the name was null
                // or got no reply. Names a and b with only a answered as 7 give [7, null].
                for (int j = 0; j < size; j++) {
                    ItemNumber itemNumber = itemNumbers.get(j);
                    List<String> names = itemNumber.nameList;
                    List<Integer> nums = new ArrayList<>();
                    for (int i = 0; i < names.size(); i++) {
                        String str = names.get(i);
                        if (str == null) {
                            nums.add(null);
                        } else {
                            JSONObject reply = repliesByName.get(str);
                            if(reply != null) {
                                nums.add(reply.getInt("num"));
                                // Adds exercise number, sub-number, 1-based position and card key
                                // to the reply object. These objects are inside jdata, so the
                                // returned array carries the additions.
                                reply.put("enum", itemNumber.exerciseNum);
                                reply.put("subenum", itemNumber.itemAnswer.num);
                                reply.put("position", i + 1);
                                reply.put("cardNum",cardKey);
                            }else {
                                nums.add(null);
                            }
                        }
                    }
                    itemNumber.itemAnswer.numList = nums;
                    System.out.println(itemNumber.exerciseNum + "-" + itemNumber.itemAnswer.num);
                    System.out.println(nums);
                }
                return jdata;
            } else {
                response.close();
                // An unsuccessful response or an exception retries after 500 ms, sending the whole
                // request again. After three retries, null is returned.
                if(retryCount < 3) {
                    retryCount++;
                    Thread.sleep(500);
                    return recognizeItemNumbers(itemNumbers);
                }
            }
        } catch (Exception e) {
            if(retryCount < 3) {
                retryCount++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return recognizeItemNumbers(itemNumbers);
            }
        }
        return jdata;
    }

    /**
     * 通过答题卡号从服务器拉取答题卡信息
     * @param cardNum 答题卡号
     * @return 服务器返回的答题卡信息,失败时返回null
     */
    private JSONObject fetchCardInfoByNum(int cardNum) {
        // Tries once, with no retry. Returns null on a failed status or any exception.
        final String api = "index.php?r=esapi/exam/getCardInfo";
        StringBuilder url = new StringBuilder(serverUrl + "/" + api);
        url.append("&").append("app=").append("YOUR_APP_ID");
        url.append("&").append("ssk=").append(sessionKey);
        url.append("&").append("cardnum=").append(cardNum);

        // The session key is masked before the URL is printed.
        System.out.println(url.toString().replace("ssk=" + sessionKey, "ssk=***"));

        try {
            Response response = HttpHelper.getResponse(url.toString());
            if (response.isSuccessful()) {
                return new JSONObject(response.body().string());
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过答题卡短标识从服务器拉取答题卡信息
     * @param shortCode 答题卡短标识
     * @return JSONObject
     */
    private JSONObject fetchCardInfoByCode(String shortCode) {
        final String api = "index.php?r=esapi/exam/getCardInfo";
        String encodedCode;
        try {
            // The short code is URL-encoded because it is placed in a query parameter. If UTF-8
            // encoding is unsupported, the raw text is used.
            encodedCode = URLEncoder.encode(shortCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedCode = shortCode;
        }
        StringBuilder url = new StringBuilder(serverUrl + "/" + api);
        url.append("&").append("app=").append("YOUR_APP_ID");
        url.append("&").append("ssk=").append(sessionKey);
        url.append("&").append("shortcode=").append(encodedCode);

        System.out.println(url.toString().replace("ssk=" + sessionKey, "ssk=***"));

        // Up to 5 attempts with no pause between them; null after the last failure.
        for(int t=0;t<5;t++) {
            try {
                Response response = HttpHelper.getResponse(url.toString());

                if (response.isSuccessful()) {
                    return new JSONObject(response.body().string());
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Entry point for an image file that may still be being written. It waits up to 200 × 300 ms
     * (about 60 s) for the file to appear, then loads and recognizes it through recognizeMat.
     */
    public Result recognizeFromPath(String imagePath) {

        if (imagePath == null) return failResult(1,"参数错误");

        int waitTime = 0;
        while(waitTime < 200) {
            if(new File(imagePath).exists()) {
				break;
			}
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitTime++;
        }

        Mat mat;
        long t1 = System.currentTimeMillis();

        Size cardSize;

        // Mode 1 loads the image at 1740x2320 and every other mode at 1920x2560, the same sizes
        // recognizeFromBytes and recognizeRotatedPath use.
        if(AppConfig.currentMode == 1) {
            cardSize = new Size(1740, 2320);
        } else {
            cardSize = new Size(1920, 2560);
        }

        mat = imageLoader.loadMatFromFile(imagePath, (int)cardSize.width,(int)cardSize.height);

        // Tries up to 15 more loads, 200 ms apart, while the result is null or empty, in case the
        // file is not complete yet.
        int cc = 0;
        while(cc<15) {
            if (mat != null && mat.width() != 0 && mat.height() != 0) break;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mat = imageLoader.loadMatFromFile(imagePath, (int)cardSize.width,(int)cardSize.height);
            cc++;
        }

        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t1));

        Result result;
		 try{
            result = recognizeMat(mat);
         } catch(Exception e) {
            e.printStackTrace();
            Logger.error("答题卡识别失败", e, AppConfig.logDir);
            return failResult(7,"答题卡识别失败:" + e.getMessage());
        }
		System.out.println("识别总耗时:" + (System.currentTimeMillis() - t1));
        return result;
    }

    public Result recognizeFromBytes(byte[] bytes) {

	    // A null array fails at once with status 2.
	    if(bytes == null) return failResult(2,"未找到图片文件");

        long t = System.currentTimeMillis();

        Mat mat = null;
        if(AppConfig.currentMode == 1) {
            mat = imageLoader.loadMatFromBytes(bytes,1740, 2320);
        } else {
            mat = imageLoader.loadMatFromBytes(bytes,1920, 2560);
        }

        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t));

        Result result;

        try{
            result = recognizeMat(mat);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.error("答题卡识别失败", e, AppConfig.logDir);
            return failResult(7,"答题卡识别失败");
        }
        System.out.println("识别总耗时:" + (System.currentTimeMillis() - t));
        return result;
    }

    /**
     * Checks the session key before the image, so a missing key gives status 1 even for a valid
     * image.
     */
    public Result recognizeMat(Mat mat) {

        if (sessionKey == null || sessionKey.isEmpty())
            return failResult(1,"参数错误");

        if (mat == null) return failResult(2,"未找到图片文件");

        // An empty (0-width or 0-height) Mat fails with status 2 before correction.
        if(mat == null || mat.width() == 0 || mat.height() == 0) {
            return failResult(2, "无效的图片文件");
        }

        System.out.println("识别图片" + mat.width() + "x" + mat.height());

        AnswerSheetCorrector corrector = new AnswerSheetCorrector(mat, imageLoader, cardMode);
        corrector.setSheetType(scanMode);

        // processImage gets the corrected image. A failed correction gives status 3.
        if (!corrector.rectifyAndValidate()) return failResult(3,"无法校正图片");

        return processImage(corrector.getImage(),corrector);
    }

    /**
     * For images that are already cropped: no rectification, only a 90-degree turn when the image
     * is wider than it is tall.
     */
    public Result recognizeRotatedPath(String imagePath) {

        if (imagePath == null) return failResult(1,"参数错误");

        long t = System.currentTimeMillis();

        Mat mat;
        if(AppConfig.currentMode == 1) {
            mat = imageLoader.loadMatFromFile(imagePath, 1740, 2320);
        } else {
            mat = imageLoader.loadMatFromFile(imagePath, 1920, 2560);
        }

        if(mat == null || mat.width() == 0 || mat.height() == 0) {
            return failResult(2, "无效的图片文件");
        }

        if(mat.width() > mat.height()) {
            mat = CardImageProcessor.rotateByRightAngle(mat, 90);
        }

        // The corrector is still needed because processImage reads the QR code through it.
        AnswerSheetCorrector corrector = new AnswerSheetCorrector(mat, imageLoader, cardMode);
        corrector.setSheetType(scanMode);

        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t));

        Result result = processImage(mat, corrector);

        System.out.println("识别总耗时:" + (System.currentTimeMillis() - t));

        return result;
    }

    /**
     * Sets the field image, which failResult and releaseImage release.
     */
    public Result processImage(Mat mat,AnswerSheetCorrector answerSheetCorrector) {
        image = mat;

        if(image==null) return failResult(2,"未找到图片文件");

        //识别二维码获得答题卡信息
        long t = System.currentTimeMillis();

        // A QR text already set through setQrText, or decoded earlier on this instance, is used
        // without decoding again.
        if (qrText == null) {
            com.google.zxing.Result qrResult = answerSheetCorrector.decodeSheet();

            System.out.println("识别二维码耗时: " + (System.currentTimeMillis() - t));

            if (qrResult == null) return failResult(4, "未能识别二维码1");
            if (qrResult.getText() == null) return failResult(4, "未能识别二维码2");

            System.out.println("二维码信息：" + qrResult.getText());

            t = System.currentTimeMillis();
            qrText = qrResult.getText();
        } else {
            System.out.println("已传有二维码");
        }

        JSONObject info = null;
        JSONArray ja = null;

        //旧答题卡标识: [答题卡号,所属]
        if(qrText.startsWith("[")) {
            // Old format is a JSON array [card number, belong]. The belong check applies only to
            // numbers above 7044; a mismatch gives 11, 12 or 10 depending on the card's belong.
            try {
                ja = new JSONArray(qrText);
                int belong = ja.getInt(1);
                cardNumber = ja.getInt(0);
                cardKey = ""+cardNumber;
                if(cardNumber > 7044) {
                    if (belong != cardMode) {
                        if (belong == BELONG_CLASSROOM)
                            return failResult(11, "无法识别课堂答题卡");
                        else if (belong == BELONG_SCHOOL)
                            return failResult(12, "无法识别学堂答题卡");
                        else return failResult(10, "无法识别未知答题卡");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return failResult(5, "获取答题卡号失败");
            }

            // The boxed card number is the cache key; the server is asked only when it is not
            // cached.
            info = cardInfoCache.get(cardNumber);
            if (info == null) {
                info = fetchCardInfoByNum(cardNumber);
            } else {
                System.out.println("从缓存拿的答题卡信息");
            }
        } else {
            // New format: the whole QR text is both the card key and the cache key.
            cardKey = qrText;
            info = cardInfoCache.get(qrText);
            if (info == null) {
                info = fetchCardInfoByCode(qrText);
            } else {
                System.out.println("从缓存拿的答题卡信息");
            }
        }

          // A null reply or one without "data" falls through to status 6.
          if(info != null)
          {
            if (info.has("data")) {
               try {
                    JSONObject joData = info.getJSONObject("data");

                    //获取答案纸信息
                    String cardCode = joData.getString("cardCode");

                    // cardCode is a JSON string inside the reply and is parsed a second time.
                    JSONObject job = new JSONObject(cardCode);

                    if (job.has("card")) {
                        JSONObject jcard = job.getJSONObject("card");
                        // Cards with a recognizerNo above 101351 are refused with status 8.
                        if (jcard.has("recognizerNo") && jcard.getInt("recognizerNo") > 101351) {
                            return failResult(8,"识别器版本过低,无法识别新答题卡");
                        }
                        // A card without "belong" counts as BELONG_CLASSROOM (1).
                        int belong = jcard.has("belong") ? jcard.getInt("belong") : 1;
                        if (belong != cardMode) {
                            if (belong == BELONG_CLASSROOM)
                                return failResult(11, "无法识别课堂答题卡");
                            else if (belong == BELONG_SCHOOL)
                                return failResult(12, "无法识别学堂答题卡");
                            else return failResult(10, "无法识别未知答题卡");
                        }
                        // Without a "card" object, examId keeps its value from an earlier card.
                        examId = jcard.getInt("eid");
                    }

                    //额外信息
                    if (joData.has("extra")) extraInfo = joData.getJSONObject("extra");

                    // Builds the layout used for all regions from the data object, not from the
                    // parsed card string.
                    CardCode cardCode1 = new CardCode(joData);

                    //答题卡规定宽度

                    int sWidth = cardCode1.cardInfo.getInt("width");
                    int sHeight = cardCode1.cardInfo.getInt("height");

                    int cWidth = image.width();
                    int cHeight = image.height();

                    //当答题卡为横向，而图片为竖向，则旋转270度
                    if(sWidth>sHeight && cWidth<cHeight) {
                        // A landscape layout with a portrait image is turned 270 degrees before
                        // scaling, so the layout's own sizes are reached without stretching.
                        image = CardImageProcessor.rotateByRightAngle(image,270);
                    }

                    //缩放到答题卡规定尺寸
                    if(image.width()!=sWidth || image.height() != sHeight) {
                        // Scales the image to exactly the layout size, because every region rect
                        // in the layout is in those pixels.
                        Imgproc.resize(image,image,new org.opencv.core.Size(sWidth, sHeight));
                    }

                    //针对老答题卡的特殊调整
                    if (qrText.startsWith("[")) {
                        System.out.println("旧答题卡");
                        // The reply is cached only after it has parsed up to here, so a reply that
                        // fails to parse is asked for again next time.
                        cardInfoCache.put(cardNumber, info);
                        // Old school cards use option size 25x20 for every topic.
                        if (cardMode == BELONG_SCHOOL) {
                            System.out.println("学堂答题卡");
                            for (int i = 0; i < cardCode1.topics.size(); i++) {
                                cardCode1.topics.get(i).optionWidth = 25;
                                cardCode1.topics.get(i).optionHeight = 20;
                            }
                        }
                    } else {
                        cardInfoCache.put(qrText, info);
                    }

                    // grade, when present, changes the mode-2 blur ratio in isBlurry.
                    int cardType = 0;

                    if (cardCode1.cardInfo.has("grade")) cardType = cardCode1.cardInfo.getInt("grade");

                    t = System.currentTimeMillis() - t;

                    System.out.println("获取答题卡信息耗时: " + t);
                    t = System.currentTimeMillis();

                    //换了考试则重置平均清晰度
                    if(lastExamId != 0) {
                        // A new exam resets the mean to AppConfig.timeout and its weight to 1, so
                        // one exam's scans do not move another exam's threshold.
                        if(lastExamId != examId)
                        {
                            meanBlurry = AppConfig.timeout;
                            blurrySampleCount = 1;
                        }
                    }

                    // Mode 3 skips both the sharpness check and the update of lastExamId.
                    if(scanMode != 3) {

                        //计算清晰度
                        blurriness = measureBlurriness(image, cardCode1);
                        System.out.println("清晰度:" + blurriness);

                        System.out.println("计算清晰度耗时: " + (System.currentTimeMillis() - t));

                        lastExamId = examId;

                        // A blurry card counts one more rejection in a row and fails with status
                        // 7, showing its sharpness.
                        if (isBlurry(cardType)) {
                            blurryFailCount++;
                            System.out.println("fBlurry=" + blurriness);
                            return failResult(7, "答题卡无法识别,清晰度:" + blurriness);
                        } else {
                            System.out.println("pre meanBlurry=" + meanBlurry);
                            // Weighted running mean: with mean 100, weight 1 and sharpness 140,
                            // the new mean is (100 + 140) / 2 = 120 and the weight becomes 2.
                            // Capping the weight at 20 keeps the mean following recent scans.
                            meanBlurry = (meanBlurry * blurrySampleCount + blurriness) / (blurrySampleCount + 1);
                            blurrySampleCount++;
                            blurryFailCount = 0;
                            blurrySampleCount = Math.min(20,blurrySampleCount);
                        }
                    }

                    System.out.println("meanBlurry=" + meanBlurry);
                    System.out.println("sBlurry=" + blurriness);

                    // Only a card that passed every check gets here.
                    return processAnswerCard(cardCode1);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("捕获到了识别异常--------------" + e.getMessage());
                    Logger.error("答题卡识别失败", e, AppConfig.logDir);
                    return failResult(7,"答题卡识别失败:" + e.getMessage());
                }
            }
        }
		// Reached when there was no card info or it had no "data".
		return failResult(6,"获取答题卡信息失败");
    }

    /**
     * Frees the Mat's native memory and asks the JVM for a collection. Later use of image needs a
     * new Mat.
     */
    public void releaseImage() {
        if(image!=null) {image.release();System.gc();}
    }

    /**
     * A non-null value makes processImage skip QR decoding. It stays set for later calls on this
     * instance.
     */
    public void setQrText(String qrText) {
        this.qrText = qrText;
    }

    /**
     * Mode 3 turns off the sharpness checks; the value is also passed to the corrector and
     * recognizers as the sheet type.
     */
    public void setScanMode(int mode) {
        this.scanMode = mode;
    }

    /**
     * Put in front of the card path in the result and passed to SheetRecognizer.
     */
    public void setSavePathPrefix(String prefix) {
        this.savePathPrefix = prefix;
    }

    /**
     * Null means recognizeItemNumbers posts to AppConfig.serverUrl.
     */
    public void setRecognizeUrl(String recognizeUrl) {
        this.recognizeUrl = recognizeUrl;
    }

    /**
     * Root for saved images; the card folder name and a random subfolder are added to it.
     */
    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    /**
     * Passed to the student-ID task.
     */
    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    /**
     * True skips topic and option-topic recognition; student ID, absence and choices still run.
     */
    public void setSkipTopics(boolean skipTopics) {
        this.skipTopics = skipTopics;
    }
}

/*
 * Turns a photo or OpenCV frame of an answer card into a JSON result delivered through a
 * RecognizerCallback. recognize and recognizeMat load the picture into the shared image field,
 * correct its perspective and orientation, and read a QR code whose first JSON array element is
 * the card number. requestCardCode then fetches the card layout from the server asynchronously,
 * and its callback resizes the image and hands it to recognizeCard, which reads the student ID,
 * the choice marks and the topics. Failures go through sendError with numeric codes 1 to 8, and
 * both sendError and sendSuccess recycle the shared bitmap once the listener has been called.
 */
package com.milera.iasnative.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.Result;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.RecognizerCallback;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CardRecognizer {
    /**
     * Shared between the pipeline steps and the asynchronous network callback; each correction,
     * rotation or scaling step replaces it with a new bitmap.
     */
    private Bitmap image;
    /**
     * Decoded from the QR code; it also selects the student ID method and is written into cardInfo
     * in the result.
     */
    private int cardnum;
    /**
     * Overwritten by the second recognize argument, sent as a query parameter and masked before
     * the request URL is logged.
     */
    private String ssk = "YOUR_SSK";
    /**
     * Base URL for the card info request; replaced by the third recognize argument, or reset to
     * the default when that argument is missing or empty.
     */
    private String host = "http://api.example";
    private RecognizerCallback recognizerCallback;
    /**
     * Highest recognizerNo this recognizer accepts; a card declaring a larger value fails with
     * code 8.
     */
    public static final int NO = 1001;
    /**
     * Black pixel counts in the order top-left, top-right, bottom-right, bottom-left; filled by
     * recognize and read by isCard.
     */
    private List<Integer> corners = new ArrayList<Integer>();

    private Context context;

    public CardRecognizer(Context context) {
        this.context = context;
    }

    public RecognizerCallback getRecognizerCallback() {
        return recognizerCallback;
    }

    public void setRecognizerCallback(RecognizerCallback recognizerCallback) {
        this.recognizerCallback = recognizerCallback;
    }

    /**
     * Expects args[0] as the image path and args[1] as ssk, and a missing one yields code 1;
     * args[2] is an optional host.
     */
    public void recognize(JSONArray args) {
        String bmpPath;
        try {
            bmpPath = args.getString(0);
            ssk = args.getString(1);
            System.out.println("bmpPath = " + bmpPath);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(1, "参数错误");
            return;
        }
        try {
            host = args.getString(2);
            if (host == null || host.isEmpty()) {
                host = "http://api.example";
            }
        } catch (JSONException e) {
            host = "http://api.example";
        }
        // Bounds are 1500x2000, and getScaledBitmap swaps them for landscape files.
        image = ImageUtils.getScaledBitmap(bmpPath, 1500, 2000);
        if (image == null) {
            sendError(2, "未找到图片文件");
            return;
        }
        //透视变换校正
        Size cardSize = new Size(1200, 1800); //校正后答题卡大小（像素）
        image = ImgProcess.correctionBySquare(image, cardSize);
        if (image == null) {
            sendError(3, "无法校正图片");
            return;
        }

        // 四角黑块检测，全部不足阈值时视为不是答题卡
        corners = getCornersBlackCount(image, 30);
        if (!isCard(315)) {
            sendError(3, "无法校正图片");
            return;
        }
        image = ImgProcess.overturnCorrection(image, 30);

        //读取二维码
        Result result = ImageUtils.scanQRCode(image);
        if (result == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        if (result.getText() == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        System.out.println("二维码信息：" + result.getText());
        try {
            // The QR text must parse as a JSON array whose first element is an integer, so "[360]"
            // gives card 360; anything else yields code 5.
            cardnum = new JSONArray(result.getText()).getInt(0);
        } catch (JSONException e) {
            sendError(5, "获取答题卡号失败");
            e.printStackTrace();
            return;
        }
        //获取答题卡信息
        requestCardCode(cardnum);
    }

    /**
     * Returns true as soon as any corner count exceeds filter; an empty corners list gives false.
     */
    private boolean isCard(int filter) {
        boolean isCard = false;
        for (int i = 0; i < corners.size(); i++) {
            if (corners.get(i) > filter) {
                isCard = true;
                break;
            }
        }
        return isCard;
    }

    /**
     * Crops a width x width square from each corner, so the bitmap must be at least width pixels
     * in each dimension.
     */
    private List<Integer> getCornersBlackCount(Bitmap bitmap, int width) {
        List<Integer> corners = new ArrayList<Integer>();
        Bitmap detectingTL = ImgProcess.cropBitmap(bitmap, 0, 0, width, width);
        Bitmap detectingTR = ImgProcess.cropBitmap(bitmap, bitmap.getWidth() - width, 0, width, width);
        Bitmap detectingBR = ImgProcess.cropBitmap(bitmap, bitmap.getWidth() - width, bitmap.getHeight() - width, width, width);
        Bitmap detectingBL = ImgProcess.cropBitmap(bitmap, 0, bitmap.getHeight() - width, width, width);

        corners.add(ImgProcess.blackCount(detectingTL));
        corners.add(ImgProcess.blackCount(detectingTR));
        corners.add(ImgProcess.blackCount(detectingBR));
        corners.add(ImgProcess.blackCount(detectingBL));
        return corners;
    }

    /**
     * Runs the same pipeline as recognize on an OpenCV Mat, but with no scaling and no corner
     * check, and with ssk and host keeping whatever values they already hold.
     */
    public void recognizeMat(Mat mat) {
        // The target bitmap must match the Mat's size for matToBitmap to copy into it.
        image = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, image);

        if (image == null) {
            sendError(2, "未找到图片文件");
            return;
        }

        Size cardSize = new Size(1200, 1800); //校正后答题卡大小（像素）
        image = ImgProcess.correctionBySquare(image, cardSize);
        if (image == null) {
            System.out.println("无法校正图片");
            sendError(3, "无法校正图片");
            return;
        }

        image = ImgProcess.overturnCorrection(image, 30);

        //读取二维码
        Result result = ImageUtils.scanQRCode(image);
        if (result == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        if (result.getText() == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        System.out.println("二维码信息：" + result.getText());
        try {
            cardnum = new JSONArray(result.getText()).getInt(0);
        } catch (JSONException e) {
            sendError(5, "获取答题卡号失败");
            e.printStackTrace();
            return;
        }
        //获取答题卡信息
        requestCardCode(cardnum);
    }

    private void sendError(int code, String msg) {
        if (recognizerCallback != null) {
            recognizerCallback.OnError(code, msg);
        }
        recycle();
    }

    private void sendSuccess(JSONObject msg) {
        if (recognizerCallback != null) {
            recognizerCallback.onSuccess(msg);
        }
        recycle();
    }

    /**
     * Builds a GET URL carrying app, ssk and cardnum; the 20 second timeout is set through the
     * static AjaxCallback.setTimeout before the request starts.
     */
    private void requestCardCode(int cardnum) {
        String url = host + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder builder = new StringBuilder(url);
        builder.append("&").append("app=").append("phone.scanexam");
        builder.append("&").append("ssk=").append(ssk);
        builder.append("&").append("cardnum=").append(cardnum);
        System.out.println(url + "&cardnum=" + cardnum);
        AQuery aQuery = new AQuery(context);
        com.androidquery.callback.AjaxCallback.setTimeout(20000);
        aQuery.ajax(builder.toString(), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                System.out.println("callback----" + url.replace("ssk=" + ssk, "ssk=***"));
                System.out.println("callback----" + status.getMessage());
                System.out.println("callback----" + status.getCode());
                System.out.println("callback----" + status.getError());
                // Only a status message of exactly "OK" counts as success; any other status
                // reports code 6.
                if (status.getMessage().equals("OK")) {
                    try {
                        // The response's data.cardCode is itself a JSON string, so it is parsed a
                        // second time to read card.recognizerNo.
                        JSONObject cardObject = object.getJSONObject("data");
                        String cardCodeStr = cardObject.getString("cardCode");
                        JSONObject cardCodeObject = new JSONObject(cardCodeStr);
                        if (cardCodeObject.has("card")) {
                            JSONObject cardInfo = cardCodeObject.getJSONObject("card");
                            if (cardInfo.has("recognizerNo") && cardInfo.getInt("recognizerNo") > NO) {
                                sendError(8, "识别器版本过低,无法识别新答题卡");
                                return;
                            }
                        }
                        CardCode cardCode = new CardCode(cardObject);
                        // A card whose layout width is 1800 is rotated by -90 degrees; every other
                        // layout is scaled to 800x1200 before recognition.
                        if (cardCode.cardInfo.getInt("width") == 1800) {
                            image = ImgProcess.rotateBitmap(image, -90, true);
                        } else {
                            long start = System.currentTimeMillis();
                            image = Bitmap.createScaledBitmap(image, 800, 1200, true);
                            System.out.println("createScaledBitmap " + (System.currentTimeMillis() - start));
                        }
                        recognizeCard(cardCode);
                    } catch (Exception e) {
                        System.out.println("捕获到了识别异常--------------" + e.getMessage());
                        sendError(7, "答题卡识别失败");
                        e.printStackTrace();
                    }

                } else {
                    sendError(6, "获取答题卡信息失败");
                }
            }

            @Override
            public void failure(int code, String message) {
                System.out.println("请求失败---code = " + code + " message = " + message);
                // Logs the failure and then keeps the library's default failure handling.
                super.failure(code, message);
            }
        });
    }

    private void recognizeCard(CardCode cardCode) {
        ObjectMapper mapper = new ObjectMapper();
        // Lets single JSON values bind to list fields, and ignores properties the entity classes
        // lack.
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false); //忽略多余的不存在的属性
        Recognizer rc = new Recognizer();
        com.milera.iasnative.entity.Result result = new com.milera.iasnative.entity.Result();
        String studentID = "";
        // With no studentIDInfo the ID stays an empty string; when recognition returns an empty
        // string, "0" is sent instead.
        if (cardCode.studentIDInfo != null) {
            // Card numbers below 352 use recognizeStudentIDH, and all others use
            // recognizeStudentIDV.
            if (cardnum < 352) {
                studentID = rc.recognizeStudentIDH(image, cardCode.studentIDInfo);
            } else {
                studentID = rc.recognizeStudentIDV(image, cardCode.studentIDInfo);
            }
            if (studentID.isEmpty()) {
                studentID = "0";
            }
        }
        for (int n = 0; n < cardCode.choices.size(); ++n) {
            Choice choice = cardCode.choices.get(n);
            List<ChoiceResult> choiceResults = rc.recognizeChoice(image, choice);
            List<com.milera.iasnative.entity.Result.ExerciseAnswer> choiceAnswers = new ArrayList<com.milera.iasnative.entity.Result.ExerciseAnswer>();
            // index walks choiceResults in step with the items of type 1, 6 or 7 across all
            // exercises of this choice, so recognizeChoice must return one result per such item in
            // that order.
            int index = 0;
            List<Exercise> exercises = choice.exercise;
            for (int i = 0; i < exercises.size(); i++) {
                Exercise exercise = exercises.get(i);
                List<Item> items = exercise.item;
                com.milera.iasnative.entity.Result.ExerciseAnswer exerciseAnswer = new com.milera.iasnative.entity.Result.ExerciseAnswer(exercise.id, exercise.type, exercise.num);
                for (int j = 0; j < items.size(); j++) {
                    Item item = items.get(j);
                    if (item.type == 1 || item.type == 6 || item.type == 7) {
                        com.milera.iasnative.entity.Result.ItemAnswer itemAnswer = new com.milera.iasnative.entity.Result.ItemAnswer(item.id, item.type, item.num);
                        itemAnswer.optionsnum = item.optionsnum;
                        // The answer holds positions into optionsIDs; for example, [0, 2] with
                        // optionsIDs [a, b, c, d] adds a and c.
                        List<Integer> answer = choiceResults.get(index).getMultipleIndex();
                        index++;

                        if (item.optionsIDs.size() <= 0) {
                            throw new RuntimeException();
                        }
                        itemAnswer.optionsIDs = item.optionsIDs;

                        for (int k = 0; k < answer.size(); k++) {
                            itemAnswer.option.add(item.optionsIDs.get(answer.get(k)));
                        }

                        exerciseAnswer.items.add(itemAnswer);
                    }
                }
                // An exercise is added even when none of its items has a recognized type, leaving
                // its item list empty.
                choiceAnswers.add(exerciseAnswer);
            }
            result.exercises.addAll(choiceAnswers);
        }

        // Each topic contributes its own list of exercise answers, appended after all the choice
        // answers.
        for (int i = 0; i < cardCode.topics.size(); i++) {
            List<com.milera.iasnative.entity.Result.ExerciseAnswer> topicAnswer = rc.recognizeTopic(image, cardCode.topics.get(i));
            result.exercises.addAll(topicAnswer);
        }
        try {

            // The card number is stored in cardInfo so that the caller receives it alongside the
            // layout.
            cardCode.cardInfo.put("cardnum", cardnum);
            // The Result is serialized with Jackson and parsed back into org.json so that it can
            // nest under "exam".
            String resultString = mapper.writeValueAsString(result);
            JSONObject resultJson = new JSONObject();
            resultJson.put("exam", new JSONObject(resultString));
            resultJson.put("cardInfo", cardCode.cardInfo);
            resultJson.put("studentID", studentID);
            sendSuccess(resultJson);
            System.out.println("success callback " + resultJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles the current image bitmap and requests a garbage collection; the field itself keeps
     * its reference.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            System.gc();
        }
    }
}

/*
 * Recognizes one student ID region of a sheet image as a Callable, so it can run on an executor.
 * Type 0 regions go to the sheet recognizer, and type 1 regions are read as Code 128 barcodes. Any
 * other type returns an empty StudentIDResult.
 */
package com.hw.hanvonpentech;

import com.google.zxing.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class StudentIdTask implements Callable<StudentIDResult> {

    private Mat image;
    private StudentIDInfo info;
    private int index;
    private SheetRecognizer detector;
    private GridConverter reader;

    public StudentIdTask(Mat image, StudentIDInfo info, GridConverter reader, SheetRecognizer detector, int index) {
        super();
        this.image = image;
        this.info = info;
        this.index = index;
        this.detector = detector;
        this.reader = reader;
    }

    @Override
    public StudentIDResult call() throws Exception {
        StudentIDResult retValue = new StudentIDResult();
        if (0 == info.type) {
            // A total of 3 uses the result-based recognizer; any other total uses the count-based
            // one with this task's index.
            if (3 == info.total) {
                retValue = detector.recognizeStudentIdWithResult(image, info);
            } else {
                retValue = detector.recognizeStudentIdWithCount(image, info, index);
            }
        } else if (1 == info.type) {
            // Works on a clone so the region in info stays unchanged; 100x40 at (20,30) grows to
            // 110x50 at (15,25).
            Rect rect = info.rect.clone();
            rect.x -= 5;
            rect.y -= 5;
            rect.width += 10;
            rect.height += 10;
            Mat grayBarcode = CardImageProcessor.cropToRect(image, rect);
            Result result = reader.decodeCode128(grayBarcode);
            // Falls back to "0" when no barcode text is decoded.
            String studentID = "0";
            if (null != result && null != result.getText()) {
                studentID = result.getText();
                System.out.println("扫描到条形码考号:" + studentID);
            }
            retValue.studentID = studentID;
        }
        return retValue;
    }
}

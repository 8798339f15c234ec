/*
 * Wraps one answer-scoring job so it can be submitted to an executor. The constructor captures an
 * image, an exercise, an item answer, a mark and a recognizer, and call() passes all five to the
 * recognizer's scoreAnswer and returns its result.
 */
package com.milera.iasnative.entity;

import com.hw.hanvonpentech.SheetRecognizer;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;

public class CallableAnsyTask implements Callable<Exam.ItemAnswer> {

    private Exercise exercise;
    private SheetRecognizer recognizer;
    private Mat bmp;
    private Exam.ItemAnswer itemAnswer;
    private Mark mark;

    public CallableAnsyTask(Mat bmp, Exercise exercise, Exam.ItemAnswer itemAnswer, Mark mark, SheetRecognizer recognizer) {
        this.bmp = bmp;
        this.exercise = exercise;
        this.itemAnswer = itemAnswer;
        this.mark = mark;
        this.recognizer = recognizer;
    }

    @Override
    public Exam.ItemAnswer call() throws Exception {
        // Any exception from scoreAnswer leaves call unchanged, so a Future running this task
        // reports it from get().
        return recognizer.scoreAnswer(bmp, exercise, itemAnswer, mark);
    }
}

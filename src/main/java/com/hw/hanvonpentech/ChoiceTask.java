/*
 * Wraps the recognition of one choice block as a Callable so a thread pool can run it. Each call
 * builds a ChoiceRecognizer, gives it the scan mode set at construction, and returns its
 * ExerciseResult for the image and choice block.
 */
package com.hw.hanvonpentech;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ExerciseResult;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;

/**
 * Reads the marked options of one choice block on a pool thread.
 */
public class ChoiceTask implements Callable<ExerciseResult> {

    private Mat image;
    private Choice choice;
    private int scanMode;

    public ChoiceTask(Mat image, Choice choice, int scanMode) {
        this.image = image;
        this.choice = choice;
        this.scanMode = scanMode;
    }

    @Override
    public ExerciseResult call() throws Exception {
        // Each call makes its own recognizer, so tasks running at once on different pool threads
        // share no recognizer instance.
        ChoiceRecognizer recognizer = new ChoiceRecognizer();
        recognizer.setRecognizeMode(scanMode);
        return recognizer.recognize(image, choice);
    }
}

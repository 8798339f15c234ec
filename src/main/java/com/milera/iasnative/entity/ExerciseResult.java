/*
 * Collects exercise answers with a status code, message and reflection flag; status starts at 0
 * and isReflect starts false.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class ExerciseResult {
    public List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
    public int status = 0;
    public String msg;
    public boolean isReflect=false;

    public ExerciseResult() {
    }

}

/*
 * Result model for a recognized exam: an Exam holds ExerciseAnswer entries, each of which holds
 * ItemAnswer entries, plus a list of choice item IDs. SubjectiveAnswer describes one subjective
 * answer. The constructors allocate the lists, so callers can append directly without null checks;
 * all fields are public and are changed in place.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 答题结果
 */
public class Exam {

    public List<ExerciseAnswer> exercises;
    public List<Integer> choiceExamItemIDs;

    public Exam() {
        this.exercises = new ArrayList<>();
        this.choiceExamItemIDs = new ArrayList<>();
    }

    public static class ExerciseAnswer {
        public int exerciseID;
        public int type;  // 类型1:选择题，2:判断改错题，3:主观题，4:填空题
        public String num; // 序号
        public List<ItemAnswer> items;
        public int itemCount;
        /**
         * Starts at 0, and no constructor here changes it.
         */
        public int itemHandle = 0;

        /**
         * The default constructor sets itemCount to 1, while the four-argument one uses the given
         * count.
         */
        public ExerciseAnswer() {
            this.items = new ArrayList<>();
            this.itemCount = 1;
        }

        public ExerciseAnswer(int exerciseID, int type, String num, int itemCount) {
            this.items = new ArrayList<>();
            this.exerciseID = exerciseID;
            this.type = type;
            this.num = num;
            this.itemCount = itemCount;
        }
    }

    public static class ItemAnswer {
        public int exerciseItemID;
        public int type;  // 类型1:选择题，2:判断改错题，3:主观题，4:填空题
        public String num; // 序号
        /**
         * answers and option are List<Object>, so they can hold mixed value types; every
         * constructor creates both empty.
         */
        public List<Object> answers;
        /**
         * Defaults to four options whichever constructor runs.
         */
        public int optionsnum = 4;
        public int subjectiveHandle = 0;
        public List<Integer> optionsIDs = new ArrayList<>();
        public List<Object> option;
        public double itemScore;
        /**
         * Only the five-argument constructor sets numList; otherwise it stays null and itemScore
         * stays 0.0.
         */
        public List<Integer> numList;

        public ItemAnswer() {
            this.answers = new ArrayList<>();
            this.option = new ArrayList<>();
        }

        public ItemAnswer(int exerciseItemID, int type, String num) {
            this.answers = new ArrayList<>();
            this.option = new ArrayList<>();
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
        }

        public ItemAnswer(int exerciseItemID, int type, String num, List<Integer> numList, double itemScore) {
            this.answers = new ArrayList<>();
            this.option = new ArrayList<>();
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
            this.numList = numList;
            this.itemScore = itemScore;
        }
    }

    public static class SubjectiveAnswer {
        public int subjectiveID;
        /**
         * Created empty by the constructor, so entries can be added at once.
         */
        public List<String> latticeUrl;
        public String answer;
        public int order;
        public int total;
        public int subjectiveAppend = 0;

        public SubjectiveAnswer() {
            this.latticeUrl = new ArrayList<>();
        }
    }
}

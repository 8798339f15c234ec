package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Marked options of one item, judged from each Option.area (its dark pixel count) against the
 * option size. The "2" forms ask for a fuller mark.
 */
public class ChoiceResult {
    public int id;
    public String num;
    public Option[] options;
    public int optionWidth;
    public int optionHeight;

    /**
     * num and options are set after construction; markedIndex copes with options still null.
     */
    public ChoiceResult(int optionWidth, int optionHeight) {
        this.optionWidth = optionWidth;
        this.optionHeight = optionHeight;
    }

    public List<Integer> getMultipleIndex() {
        return markedIndex(0.5, false);
    }

    public List<Integer> getSingleChoiceResult() {
        return markedIndex(0.5, true);
    }

    public List<Integer> getMultipleIndex2() {
        return markedIndex(0.65, false);
    }

    public List<Integer> getSingleChoiceResult2() {
        return markedIndex(0.65, true);
    }

    /**
     * Options whose area reaches ratio of the option size. For a single choice only those within
     * 90% of the darkest stay, so two alike marks both come back and the caller checks again.
     */
    private List<Integer> markedIndex(double ratio, boolean single) {
        List<Integer> result = new ArrayList<>();
        if (options == null) return result;
        // E.g. a 20x10 option needs area 100 at 0.5 and 130 at 0.65.
        int target = (int) (optionWidth * optionHeight * ratio);
        int max = 0;
        for (Option option : options) {
            max = Math.max(max, option.area);
        }
        for (int i = 0; i < options.length; i++) {
            // E.g. with the darkest area 150, a single choice keeps only options of 135 or more.
            if (options[i].area >= target && (!single || options[i].area >= max * 0.9)) {
                result.add(i);
            }
        }
        System.out.println(num + "." + result);
        return result;
    }
}

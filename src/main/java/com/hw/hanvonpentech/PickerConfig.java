/*
 * Holds a picker's label, enabled flag and list of item strings in plain settable fields.
 */
package com.hw.hanvonpentech;

import java.util.ArrayList;

public class PickerConfig extends BaseBean {

    private String label;
    private boolean enabled;
    private ArrayList<String> items;

    public String getLabel() {
        return label;
    }

    /**
     * Returns the stored list itself, so a caller's changes show here; it is null until setItems
     * is called.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }
}

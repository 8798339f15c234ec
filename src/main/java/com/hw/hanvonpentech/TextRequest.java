/*
 * Carries one text string, set through the constructor or setText.
 */
package com.hw.hanvonpentech;

public class TextRequest extends BaseBean {
    private String text;

    public TextRequest(String text) {
        this.setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

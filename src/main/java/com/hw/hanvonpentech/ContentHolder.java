/*
 * A BaseBean holding one string content value, with a plain getter and setter.
 */
package com.hw.hanvonpentech;

public class ContentHolder extends BaseBean {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

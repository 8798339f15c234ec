/*
 * Status and message returned to callers, mirrored into resultJson along with a fixed versionNO of
 * 101351 when constructed.
 */
package com.milera.iasnative.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 返回结果
 */
public class Result {
    public int status;
    public String msg;
    public JSONObject resultJson = new JSONObject();
    public Exam exam;

    public Result(int status, String msg) {
        this.status = status;
        this.msg = msg;
        // A JSONException from put is caught and printed, so construction does not throw; exam is
        // never added to resultJson.
        try {
            resultJson.put("status", status);
            resultJson.put("msg", msg);
            resultJson.put("versionNO", 101351);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Parses an answer-card layout from a JSON object whose "cardCode" field holds a second JSON
 * document as a string. The constructor fills in card-level info and the optional QR-code, absence
 * and student-ID regions. It then sorts each entry of the "topic" array into choices, topics or
 * optionTopics by its type. Nested objects are converted by passing their string form to
 * JsonUtils.fromJson.
 */
package com.milera.iasnative.entity;

import com.hw.hanvonpentech.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

public class CardCode {

    public JSONObject cardInfo;
    public List<Choice> choices = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public Rect codeRect;  //二维码位置
    public Rect lackRect;  //缺考识别
    public StudentIDInfo studentIDInfo;
    public List<OptionTopic> optionTopics = new ArrayList<>();

    public CardCode(JSONObject jsonInfo) throws Exception {
        // codeRect and lackRect stay null unless their keys exist, and studentIDInfo likewise
        // stays null without "studentID".
        codeRect = null;
        lackRect = null;
        // getString requires the key, so a missing "cardCode", or text that is not valid JSON,
        // makes the constructor throw.
        String cardCode = jsonInfo.getString("cardCode");
        JSONObject cardCodeJson = new JSONObject(cardCode);
        if (cardCodeJson.has("card")){
            cardInfo = cardCodeJson.getJSONObject("card");
        }else {
            int pageCount = cardCodeJson.getInt("pageCount");
            int currentPage = cardCodeJson.getInt("currentPage");
            cardInfo = new JSONObject();
            cardInfo.put("pageCount", pageCount);
            cardInfo.put("currentPage", currentPage);
            if(cardCodeJson.has("eid")){
                int eid = cardCodeJson.getInt("eid");
                cardInfo.put("eid", eid);
            } else {
                cardInfo.put("eid", 0);
            }
        }

        if(cardCodeJson.has("codeRect")){
            codeRect = JsonUtils.fromJson(cardCodeJson.getJSONObject("codeRect").toString(), Rect.class);
        }
        if (cardCodeJson.has("lackRect")){
            lackRect = JsonUtils.fromJson(cardCodeJson.getJSONObject("lackRect").toString(), Rect.class);
        }
        if(cardCodeJson.has("studentID")){
            studentIDInfo = JsonUtils.fromJson(cardCodeJson.getJSONObject("studentID").toString(), StudentIDInfo.class);
        }
        // "topic" is required. Type 1 goes to choices, 2 to topics and 3 to optionTopics, and any
        // other type is skipped; for example, types [1, 2, 5] give one choice, one topic and
        // nothing for 5.
        JSONArray topic = cardCodeJson.getJSONArray("topic");
        int topicLength = topic.length();
        for (int i=0; i < topicLength; i++){
            JSONObject topicJson = topic.getJSONObject(i);
            int topicType = topicJson.getInt("type");
            if(topicType == 1){
                choices.add(JsonUtils.fromJson(topicJson.toString(), Choice.class));
            } else if(topicType == 2){
                topics.add(JsonUtils.fromJson(topicJson.toString(), Topic.class));
            } else if(topicType == 3){
                optionTopics.add(JsonUtils.fromJson(topicJson.toString(), OptionTopic.class));
            }
        }
    }
}

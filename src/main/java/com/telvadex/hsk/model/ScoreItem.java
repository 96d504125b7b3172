package com.telvadex.hsk.model;

/**
 * Một dòng trong màn hình điểm: tên cấp độ, số câu hỏi và thời gian làm bài.
 */
public class ScoreItem {
    private String title;
    private String ques_num;
    private String time;

    public ScoreItem() {
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getQues_num() { return ques_num; }

    public void setQues_num(String ques_num) { this.ques_num = ques_num; }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }
}

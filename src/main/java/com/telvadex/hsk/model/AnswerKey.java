package com.telvadex.hsk.model;

/**
 * Một câu trong bảng đáp án. result: 1 đúng, 0 sai. part: 1 nghe, 2 đọc, 3 viết.
 */
public class AnswerKey {
    private String id;
    private String title;
    private int result;
    private int part;

    public AnswerKey() {
    }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getResult() { return result; }

    public void setResult(int result) { this.result = result; }

    public void setPart(int part) { this.part = part; }
}

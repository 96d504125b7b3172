package com.telvadex.hsk.model;

/**
 * Một mục trong danh sách từ vựng (VocabAdapter).
 */
public class Vocab {
    private String title;
    private boolean selected;

    public Vocab() {
    }

    public String getTitle() { return title; }

    public boolean isSelected() { return selected; }
}

/*
 * A vocabulary entry made of five string fields with plain getters and setters and no checks. Each
 * field is null until its setter runs.
 */
package com.telvadex.hsk.model;

/**
 * Một từ vựng. id là số thứ tự (stt) của từ trong bảng level_x.
 */
public class Word {
    /**
     * Holds the row's order number as text, so sorting by id as a String puts "10" before "9".
     */
    private String id;
    private String title;
    private String phien_am;
    private String nghia_tieng_viet;
    private String loai_tu;

    public Word() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getPhien_am() { return phien_am; }

    public void setPhien_am(String phien_am) { this.phien_am = phien_am; }

    public String getNghia_tieng_viet() { return nghia_tieng_viet; }

    public void setNghia_tieng_viet(String nghia_tieng_viet) { this.nghia_tieng_viet = nghia_tieng_viet; }

    public String getLoai_tu() { return loai_tu; }

    public void setLoai_tu(String loai_tu) { this.loai_tu = loai_tu; }
}

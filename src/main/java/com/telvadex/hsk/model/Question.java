/*
 * A question record made of string fields, plus the user's chosen answer in selected as an int.
 * Every field except selected is a String, including stt, status and dap_an, so any numeric use
 * needs parsing. Getters and setters pass values through without checks, and a field stays null
 * until its setter runs.
 */
package com.telvadex.hsk.model;

/**
 * Một câu hỏi trong bảng cauhoi. selected là đáp án người dùng đã chọn (1 = A, 2 = B, ...).
 */
public class Question {
    private String id;
    private String danh_muc;
    private String dang_cau_hoi;
    private String cau_hoi_cha;
    private String cau_hoi;
    private String audio;
    private String answer_a;
    private String answer_b;
    private String answer_c;
    private String answer_d;
    /**
     * This is stored as text, and matching it against the int in selected is left to the caller.
     */
    private String dap_an;
    private String giai_thich;
    /**
     * The order number is kept as a String, so sorting by this field as text puts "10" before "9".
     */
    private String stt;
    private String status;
    /**
     * Defaults to 0 until setSelected runs. That value falls outside the 1-based choice numbers,
     * so it marks an unanswered question.
     */
    private int selected;

    public Question() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public void setDanh_muc(String danh_muc) { this.danh_muc = danh_muc; }

    public String getDang_cau_hoi() { return dang_cau_hoi; }

    public void setDang_cau_hoi(String dang_cau_hoi) { this.dang_cau_hoi = dang_cau_hoi; }

    public void setCau_hoi_cha(String cau_hoi_cha) { this.cau_hoi_cha = cau_hoi_cha; }

    public String getCau_hoi() { return cau_hoi; }

    public void setCau_hoi(String cau_hoi) { this.cau_hoi = cau_hoi; }

    public String getAudio() { return audio; }

    public void setAudio(String audio) { this.audio = audio; }

    public String getAnswer_a() { return answer_a; }

    public void setAnswer_a(String answer_a) { this.answer_a = answer_a; }

    public String getAnswer_b() { return answer_b; }

    public void setAnswer_b(String answer_b) { this.answer_b = answer_b; }

    public String getAnswer_c() { return answer_c; }

    public void setAnswer_c(String answer_c) { this.answer_c = answer_c; }

    public String getAnswer_d() { return answer_d; }

    public void setAnswer_d(String answer_d) { this.answer_d = answer_d; }

    public String getDap_an() { return dap_an; }

    public void setDap_an(String dap_an) { this.dap_an = dap_an; }

    public String getGiai_thich() { return giai_thich; }

    public void setGiai_thich(String giai_thich) { this.giai_thich = giai_thich; }

    public String getStt() { return stt; }

    public void setStt(String stt) { this.stt = stt; }

    public void setStatus(String status) { this.status = status; }

    public int getSelected() { return selected; }

    public void setSelected(int selected) { this.selected = selected; }
}

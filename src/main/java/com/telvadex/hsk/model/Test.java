package com.telvadex.hsk.model;

/**
 * Một bài thi (một dòng của bảng danhmuc). finish và lock chỉ dùng để hiện biểu tượng trong danh sách.
 */
public class Test {
    private String id;
    private String name;
    private boolean finish;
    private boolean lock;

    public Test() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isFinish() { return finish; }

    public void setFinish(boolean finish) { this.finish = finish; }

    public boolean isLock() { return lock; }
}

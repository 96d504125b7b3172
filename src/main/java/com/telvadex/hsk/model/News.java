/*
 * A tip or intro article that can be carried inside a Bundle as a Parcelable. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them: id, catid, title,
 * content, image, then selected as one byte. CREATOR rebuilds instances from that stream.
 */
package com.telvadex.hsk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Một bài mẹo / giới thiệu. Parcelable để IntroDetailFragment cất vào Bundle.
 */
public class News implements Parcelable {
    private String id;
    private String catid;
    private String title;
    private String content;
    private String image;
    private boolean selected;

    public News() {
    }

    /**
     * Reads must match writeToParcel field for field, so a new field has to go at the same
     * position in both.
     */
    protected News(Parcel in) {
        id = in.readString();
        catid = in.readString();
        title = in.readString();
        content = in.readString();
        image = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(catid);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(image);
        // The boolean is written as a byte, and on reading any nonzero byte gives true.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public void setId(String id) { this.id = id; }

    public void setCatid(String catid) { this.catid = catid; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public void setImage(String image) { this.image = image; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}

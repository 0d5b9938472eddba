/*
 * Holds a gallery entry's file path and an int type; the path has a setter, while type has only a
 * getter.
 */
package com.evdavan.sdk.bean;

public class GalleryItem {
    private String filePath;
    private int type;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GalleryItem{" +
            "filePath='" + filePath + '\'' +
            ", type=" + type +
            '}';
    }
}

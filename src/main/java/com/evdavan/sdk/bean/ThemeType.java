/*
 * Maps a tag id (typeid) to its display name (typename), read by Gson; ThemeTypeList holds lists
 * of these. The class offers only getters, so id and name change only through deserialization.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 标签根据ID索引名字
 */
public class ThemeType {
    @Expose
    @SerializedName("typeid")
    private int id;

    @Expose
    @SerializedName("typename")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ThemeType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}

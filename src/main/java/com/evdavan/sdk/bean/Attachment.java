/*
 * Describes one forum post attachment parsed by Gson, turning its relative url into a full address
 * and its isimage string into a boolean.
 */
package com.evdavan.sdk.bean;

import android.text.TextUtils;

import com.evdavan.sdk.net.ApiUrls;
import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 论坛帖子附件
 */
public class Attachment {
    @Expose
    @SerializedName("aid")
    private String attachmentId; //附件id
    @Expose
    @SerializedName("filename")
    private String fileName; //文件名称
    @Expose
    @SerializedName("url")
    private String url; //附件地址
    private String thumbUrl;
    @Expose
    @SerializedName("isimage")
    private String isImageStr;

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Prefixes the relative url with ApiUrls.forumUrl and a slash, so url "data/a.jpg" becomes
     * forumUrl + "/data/a.jpg"; a null url gives a trailing "null".
     */
    public String getFullUrl() {
        return String.format(ApiUrls.forumUrl + "/%s", url);
    }

    /**
     * Returns true only when isImageStr parses as 1 or -1. Null, empty, any other number or
     * non-numeric text (whose parse error is printed) all give false.
     */
    public boolean isImage() {
        if (!TextUtils.isEmpty(isImageStr)) {
            try {
                if (Math.abs(Integer.parseInt(isImageStr)) == 1) {
                    return true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "attachmentId='" + attachmentId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", url='" + url + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", isImageStr='" + isImageStr + '\'' +
                '}';
    }
}

/*
 * Parsed reply of an image upload, holding only the attachment id from the aid key; the id reads 0
 * when the key is absent.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class ImageUploadResult {

    @Expose
    @SerializedName("aid")
    private int attachmentId;

    public int getAttachmentId() {
        return attachmentId;
    }

    @Override
    public String toString() {
        return "ImageUploadResult{" + "attachmentId=" + attachmentId + '}';
    }
}

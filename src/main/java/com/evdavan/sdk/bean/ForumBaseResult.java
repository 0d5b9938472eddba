/*
 * Generic envelope for forum API replies: a numeric code, a message and a typed content payload,
 * all filled by Gson. Because code starts at -1, a reply without a code key never reads as code 0.
 */
package com.evdavan.sdk.bean;

import android.content.Context;

import com.evdavan.sdk.util.Logger;
import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class ForumBaseResult<T> {

    @Expose
    @SerializedName("code")
    private int code = -1;

    @Expose
    @SerializedName("msg")
    private String msg;

    @Expose
    @SerializedName("content")
    private T content;

    public int getCode() {
        return code;
    }

    /**
     * Returns msg followed by the code in parentheses, so msg "denied" with code 7 gives
     * "denied(7)". Code 131 also logs a hint about a missing forum section, but the returned text
     * is the same.
     */
    public String describeError(Context context) {
        if (code == 131) {
            Logger.e("tips",
                "提示‘ " + msg + " ’ 可能是由于没有创建当前游戏的论坛版块，请联系示例SDK的产品进行处理！");
            return msg + "(" + code + ")";
        } else {
            return msg + "(" + code + ")";
        }
    }

    public T getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ForumBaseResult{" +
            "code=" + code +
            ", content=" + content + '}';
    }
}

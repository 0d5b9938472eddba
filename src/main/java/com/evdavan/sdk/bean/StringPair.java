/*
 * Pairs two public strings that are built only through of(), and nests a generic envelope whose
 * code and result are filled by setters and marked for Gson.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 结构类为 (字符串, 字符串) 的二元组
 */
public class StringPair {
    public String first;
    public String second;

    private StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static StringPair of(String first, String second) {
        return new StringPair(first, second);
    }

    /**
     * ResultEnvelope has setters but no getters, so its values are read back only through
     * reflection such as Gson.
     */
    public static class ResultEnvelope<T> {
        @Expose
        @SerializedName("code")
        private int code;

        @Expose
        @SerializedName("result")
        private T result;

        public void setCode(int code) {
            this.code = code;
        }

        public void setResult(T result) {
            this.result = result;
        }
    }
}

/*
 * Holds a verification reply read by Gson: a status, a process id, a token, an error code and
 * nested metadata, whose error_data string ErrorMetadata maps. All fields are public.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class VerificationResponse {
    @Expose
    @SerializedName("status")
    public int status;
    @Expose
    @SerializedName("process_id")
    public String processId;
    @Expose
    @SerializedName("token")
    public String token;
    @Expose
    @SerializedName("metadata")
    public ErrorMetadata metadata;
    @Expose
    @SerializedName("errorCode")
    public String errorCode;

    public static class ErrorMetadata {
        @Expose
        @SerializedName("error_data")
        public String errorData;
    }

}

/*
 * Gson-mapped holder for a single showCellphone value, kept as a string in a public mutable field.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class CellphoneVisibility {
    /**
     * 是否显示手机
     */
    @Expose
    @SerializedName("showCellphone")
    public String showCellphone;
}

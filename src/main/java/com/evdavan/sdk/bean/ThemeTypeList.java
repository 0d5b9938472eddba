/*
 * Wraps the JSON array under the key types as a list of ThemeType. The getter returns the stored
 * list itself, which is null when the key is absent.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeTypeList {
    @Expose
    @SerializedName("types")
    private List<ThemeType> themeTypes;

    public List<ThemeType> getThemeTypes() {
        return themeTypes;
    }

    @Override
    public String toString() {
        return "ThemeTypeList{" +
                "themeTypeList=" + themeTypes +
                '}';
    }
}

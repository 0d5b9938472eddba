/*
 * Holds one page of collected threads parsed by Gson: total_count, tpp as the per-page count, and
 * thread_list as PersonalCollection items.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

public class PersonCollectionList {
    @Expose
    @SerializedName("total_count")
    private int totalCount;

    @Expose
    @SerializedName("tpp")
    private int perPageCount;

    /**
     * This field is not read from JSON. It starts at 1 and nothing in this class changes it, so
     * toString always prints currentPage=1.
     */
    private int currentPage = 1;

    @Expose
    @SerializedName("thread_list")
    private List<PersonalCollection> personCollectionList;

    public int getTotalCount() {
        return totalCount;
    }

    public List<PersonalCollection> getPersonCollectionList() {
        return personCollectionList;
    }

    @Override
    public String toString() {
        return "PersonCollectionList{" +
                "totalCount=" + totalCount +
                ", perPageCount=" + perPageCount +
                ", currentPage=" + currentPage +
                ", personCollectionList=" + personCollectionList +
                '}';
    }
}

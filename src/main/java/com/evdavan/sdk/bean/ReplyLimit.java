/*
 * Holds the minimum and maximum post size for a reply, set through setters. No Gson annotations
 * are used here, and the class itself never checks that the minimum stays at or below the maximum.
 */
package com.evdavan.sdk.bean;

//限制回帖信息
public class ReplyLimit {
    private int minPostSize;
    private int maxPostSize;

    public int getMinPostSize() {
        return minPostSize;
    }

    public void setMinPostSize(int minpostsize) {
        this.minPostSize = minpostsize;
    }

    public int getMaxPostSize() {
        return maxPostSize;
    }

    public void setMaxPostSize(int maxpostsize) {
        this.maxPostSize = maxpostsize;
    }

    @Override
    public String toString() {
        return "ReplyLimit{" +
                "minpostsize=" + minPostSize +
                ", maxpostsize=" + maxPostSize +
                '}';
    }
}

/*
 * Plain mutable holder of a status code, a message and data kept as a string.
 */
package com.evdavan.sdk.bean;

public class RawResult {

    public int status;
    public String message;
    public String data;
}

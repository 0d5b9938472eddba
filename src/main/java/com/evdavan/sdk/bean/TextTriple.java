/*
 * Groups three public strings, with no constructor logic and no Gson mapping.
 */
package com.evdavan.sdk.bean;

public class TextTriple {
    public String first;
    public String second;
    public String third;
}

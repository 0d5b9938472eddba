/*
 * String helpers for account input: an emptiness test that also treats the text "null" as empty,
 * regex extraction with a cache of compiled patterns, digit and phone checks, and masking of
 * phones and emails for display. maskAccount picks the email or phone mask by testing the email
 * pattern first. Apart from extractFirstMatch, the methods compile their pattern on every call.
 */
package com.evdavan.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    //cache for used pattern
    private static final ConcurrentHashMap<String, Pattern> patternCache = new ConcurrentHashMap<>();

    public static boolean isEmptyValue(String value) {
        // Also catches values that went through string conversion of a null, which yields "null".
        return value == null || value.length() == 0 || value.equals("null");
    }

    /**
     * Returns capture group 1 when the pattern has any group, otherwise the whole match. It
     * returns "" when src is empty or nothing matches. For example, regex "id=(\\d+)" on "a?id=42"
     * returns "42".
     */
    public static String extractFirstMatch(String regex, String src, boolean isCaseInsensitive) {
        if (isEmptyValue(src)) {
            return "";
        }

        // case-insensitive patterns are cached under their own key
        String key = isCaseInsensitive ? regex + "true" : regex;
        Pattern pattern;
        if (patternCache.containsKey(key)) {
            pattern = patternCache.get(key);
        } else {
            if (isCaseInsensitive) {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                patternCache.put(regex + "true", pattern);
            } else {
                pattern = Pattern.compile(regex);
                patternCache.put(regex, pattern);
            }
        }

        Matcher matcher = pattern.matcher(src);
        if (matcher.find()) {
            // groupCount counts the groups in the pattern, not those that took part in the match,
            // so group 1 may be null.
            if (matcher.groupCount() > 0) {
                return matcher.group(1);
            }
            return matcher.group();
        }

        return "";
    }

    public static String extractFirstMatch(String regex, String src) {
        return extractFirstMatch(regex, src, false);
    }

    public static boolean isEmail(String value) {
        String reg = "^[0-9a-zA-Z._-]+@(([0-9a-zA-Z]+)[.])+[a-z]{2,4}$";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Type "1" checks for an 11-digit number starting with 1. Any other type, including null,
     * checks for 6 to 16 digits.
     */
    public static boolean isValidAccount(String type, String account) {
        if ("1".equals(type)) {
            return isMobileNumber(account);
        } else {
            return  isValidPassword(account);
        }
    }

    public static boolean isPhoneNumber(String phone){ 
        String reg = "^1\\d{10}$";
        Pattern pattern = Pattern.compile(reg); 
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches(); 
    } 

    private static boolean isMobileNumber(String account) {

        String reg = "^1\\d{10}$";
        Pattern pattern = Pattern.compile(reg); 
        Matcher matcher = pattern.matcher(account);
        return matcher.matches(); 
    }

    private static boolean isValidPassword(String password) {
        return isValidLength(password) && isDigitsOnly(password);
    }

    private static boolean isValidLength(String password) {
        return (!TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 16);
    }

    public static boolean isDigitsOnly(String password) {

        // With matches(), the whole string must be digits, and the empty string also matches.
        String reg = "[0-9]*";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    public static String uriToPath(Uri value) {
        if (value == null) {
            return null;
        }
        return value.toString().replaceAll("file://", "");
    }

    public static String maskPhone(String src) {
        if (isEmptyValue(src) ) {
            return "";
        } else if (src.contains("*")) {
            return src;
        } else if (src.length() < 5) {
            return src;
        } else if (isMobileNumber(src)) {
            return src.substring(0, 3) + "****"
                    + src.substring(src.length() - 4, src.length());
        } else {
            return src.substring(0, 2) + "****"
                    + src.substring(src.length() - 2, src.length());
        }
    }

    public static String maskEmail(String src){
        if (isEmptyValue(src)) {
            return "";
        } else if (src.contains("*")) {
            return src;
        }
        String tmp = src.trim();
        if (tmp.contains("@")) {
            int index = tmp.indexOf("@");
            // first dot of the domain part
            int suffix = tmp.indexOf(".", index);
            if (suffix < 0) {
                suffix = tmp.length();
            }
            if (index < 4) {
                tmp = tmp.substring(0, index) + "@**"
                        + tmp.substring(suffix, tmp.length());
            } else {
                tmp = tmp.substring(0, 3) + "**@**"
                        + tmp.substring(suffix, tmp.length());
            }
        }
        return tmp;
    }

    public static String  maskAccount(String username){
        if (isEmail(username)) {
            username = maskEmail(username);
        } else {
            username = maskPhone(username);
        }
        return username;
    }

    public static String getParityFlag(String photoIdText){
        // Integer.valueOf on a char takes its character code, so this reads the code of the 17th
        // character. For digits, the code's parity matches the digit's parity because '0' is 48.
        // It throws if the text has fewer than 17 characters.
        int num=Integer.valueOf(photoIdText.toCharArray()[16]);
        if(num%2==0){
            return "false";
        }else{
            return "true";
        }

    }

}

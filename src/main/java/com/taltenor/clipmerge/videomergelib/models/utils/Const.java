/*
 * Shared string constants that serve as keys or tags between components; each field is public
 * static but not final, so any code can reassign its value at runtime.
 */
package com.taltenor.clipmerge.videomergelib.models.utils;

public class Const {
    public static String otherresult = "otherresult";
    public static String result = "result";
    public static String myresolution = "myresolution";
    public static String myquality = "myquality";
    public static String myfilename = "myfilename";
    public static String myrate = "myrate";
    public static String data = "data";
    public static String mylist = "mylist";
    public static String mypath = "mypath";
    public static String check = "check";
    public static String Other = "other";
    public static String camera = "camera";
    public static String playlink = "playlink";
    public static String merge = "Merge";
}

package com.melsalor.mcbtools.j;

/**
 * Holder of the code's hidden strings (default endpoint, download link, log text, kit keys,
 * error codes). Their values are not part of this source and are left empty here.
 */
public class f {
    public static final String a = "";
    public static final String b = "";
    public static final String de = "";
    public static final String ak = "";
    public static final String ag = "";
    public static final String W = "";
    public static final String cI = "";
}

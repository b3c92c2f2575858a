package com.g5e;

/** Just build date for now */

public final class KDVersion
{
    /**
     * This is a fixed string set at build time and is not parsed here.
     */
    public static final String BUILD_DATE = "Dec 01 2014 21:42:50";
}

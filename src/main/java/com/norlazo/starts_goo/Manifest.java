/*
 * Exposes permission names as compile-time string constants, each formed from the package name
 * plus a suffix.
 */
package com.norlazo.starts_goo;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.norlazo.starts_goo" + ".permission.C2D_MESSAGE";

        public static final String UA_DATA = "com.norlazo.starts_goo"+".permission.UA_DATA";
    }
}

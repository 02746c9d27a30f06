/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant for use in code.
 */
package com.mobile.udrove.u;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mobile.udrove.u.permission.C2D_MESSAGE";
    }
}

package com.syririo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission name as a string constant, for permission checks.
         */
        public static final String C2D_MESSAGE="com.syririo.permission.C2D_MESSAGE";
    }
}

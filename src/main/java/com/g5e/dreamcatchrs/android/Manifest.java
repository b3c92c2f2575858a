package com.g5e.dreamcatchrs.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * This permission string is scoped to this package for cloud messaging.
         */
        public static final String C2D_MESSAGE="com.g5e.dreamcatchrs.android.permission.C2D_MESSAGE";
    };
};

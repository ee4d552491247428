package com.welrarel.hw;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest; the name begins with the APPLICATION_ID value.
         */
        public static final String C2D_MESSAGE="com.welrarel.hw.permission.C2D_MESSAGE";
    }
}

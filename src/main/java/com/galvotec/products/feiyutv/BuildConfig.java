package com.galvotec.products.feiyutv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

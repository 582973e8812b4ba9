package com.calnelin.checker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

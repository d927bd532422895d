package com.eldalia.discotorch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

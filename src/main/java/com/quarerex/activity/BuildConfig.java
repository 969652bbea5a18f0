package com.quarerex.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

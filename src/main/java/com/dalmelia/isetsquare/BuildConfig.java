package com.dalmelia.isetsquare;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

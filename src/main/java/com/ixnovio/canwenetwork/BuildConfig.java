package com.ixnovio.canwenetwork;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.draririo.preview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.alrelor.paperartistgp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.evsarel.kongfu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.synolix.th.nineke;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

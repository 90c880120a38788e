package com.soldavan.tunerpro.android;

/**
 * Build constants, written by hand since no Android Gradle build generates them here. This is the
 * free build.
 */
public final class BuildConfig {
    public static final boolean IS_PRO = false;

    private BuildConfig() {}
}

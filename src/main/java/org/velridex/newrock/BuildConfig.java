package org.velridex.newrock;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

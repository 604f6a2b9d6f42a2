package com.norvoria.MyFishingFree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

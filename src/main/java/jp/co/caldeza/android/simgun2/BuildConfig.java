package jp.co.caldeza.android.simgun2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package cz.galrirex.skiroky;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

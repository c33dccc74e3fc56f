package mobi.bradelix.btservice;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

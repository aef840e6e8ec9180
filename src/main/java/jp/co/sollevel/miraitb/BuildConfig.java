package jp.co.sollevel.miraitb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.norvelin.game;

/**
 * 読み取り専用ファイル生成、編集禁止。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.norvelin.game";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "17";
    public static final int VERSION_CODE = 17;
    public static final String SERVER_ORIGIN = "https://game-server.example";

}

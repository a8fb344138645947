/*
 * Keeps a static in-memory copy of one private preferences file, User_Infos. Each public key
 * constant names an entry, and the field after it holds that entry's last loaded value.
 * saveBoolean and saveString write one entry and then call loadPrefs, which rereads every field,
 * so the fields match the file after each save. Nothing is filled until loadPrefs has run once,
 * directly or through a save, and until then the fields keep their initializers.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefs2 {
    public static String PREFS_NAME = "User_Infos";
    private static SharedPreferences prefs;
    public static String KEY_FIRST_INTO_CUTPAST = "firstintocutpast";
    public static String firstIntoCutPast = "";
    public static String KEY_LANGUAGE_TYPE = "languagetype";
    public static String languageType = "";
    public static String KEY_OFFICIAL_TYPE_LIST = "guanfangtypelist";
    public static String officialTypeList = "";
    public static String KEY_UPDATE_CONFIG = "updateConfig";
    public static String updateConfig = "";
    public static String reservedValue = "";
    public static String KEY_IS_NEED_UPDATE = "isNeedUpdate";
    /**
     * Read with getBoolean, so this key must be written only through saveBoolean; a string stored
     * under it makes the reload throw ClassCastException.
     */
    public static boolean needUpdate;
    public static String KEY_IS_APP_CHECK = "isAppCheck";
    /**
     * Unlike the other string fields, this defaults to null, both before the first load and when
     * the entry is absent.
     */
    public static String appCheck;
    public static String KEY_AD_GIFT = "adGift";
    public static String adGift = "";
    public static String KEY_GIFT_ICON = "giftIcon";
    public static String giftIcon = "";
    public static String KEY_GIFT_URL = "giftUrl";
    public static String giftUrl = "";
    public static String KEY_AD_PHOTO_BANNER = "adPhotoBanner";
    public static String adPhotoBanner = "";
    public static String KEY_AD_INTERSTITIAL = "adInterstitial";
    public static String adInterstitial = "";
    public static String KEY_AD_SETTING = "adSetting";
    public static String adSetting = "";
    public static String KEY_APP_CODE = "appcode";
    public static String appCode = "";
    public static String KEY_FIRST_BINDING = "firstBinding";
    public static String firstBinding = "";
    public static String KEY_STICKER_NEW_ID = "stickerNewId";
    public static String stickerNewId = "";
    public static String KEY_STICKER_NEW_SHOW = "stickerNewShow";
    /**
     * Read with getLong, so whatever writes this key, or the template show key, must store a long;
     * the two save methods here store only booleans and strings.
     */
    public static long stickerNewShowTime;
    public static String KEY_TEMPLATE_NEW_ID = "templatNewId";
    public static String templateNewId = "";
    public static String KEY_TEMPLATE_NEW_SHOW = "templatNewShow";
    public static long templateNewShowTime;
    public static String KEY_FIRST_INSTALL = "firstInstall";
    public static String firstInstall = "";
    public static String KEY_AD_QUIT_APP = "adQuitApp";
    public static String adQuitApp = "";
    public static String KEY_AD_QUIT_PIC_EDIT = "adQuitPicEdit";
    public static String adQuitPicEdit = "";
    public static String KEY_AD_LAUNCH = "adLaunch";
    public static String adLaunch = "";

    public static void saveBoolean(Context context, String key, boolean value) {
        // The preferences object is fetched again on each call and kept in the shared static
        // field, which every method here overwrites.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the loadPrefs call right after already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
        loadPrefs(context);
    }

    public static void saveString(Context context, String key, String value) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).apply();
        // Every field is reloaded, not just the one written, so a save costs a full reread of all
        // entries.
        loadPrefs(context);
    }

    public static void loadPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        firstIntoCutPast = prefs.getString(KEY_FIRST_INTO_CUTPAST, "");
        // A missing language entry reads as 11, not empty. When absent, the two long fields read 0
        // and needUpdate reads false.
        languageType = prefs.getString(KEY_LANGUAGE_TYPE, "11");
        officialTypeList = prefs.getString(KEY_OFFICIAL_TYPE_LIST, "");
        updateConfig = prefs.getString(KEY_UPDATE_CONFIG, "");
        needUpdate = prefs.getBoolean(KEY_IS_NEED_UPDATE, false);
        appCheck = prefs.getString(KEY_IS_APP_CHECK, null);
        adGift = prefs.getString(KEY_AD_GIFT, "");
        giftIcon = prefs.getString(KEY_GIFT_ICON, "");
        giftUrl = prefs.getString(KEY_GIFT_URL, "");
        adPhotoBanner = prefs.getString(KEY_AD_PHOTO_BANNER, "");
        adInterstitial = prefs.getString(KEY_AD_INTERSTITIAL, "");
        adSetting = prefs.getString(KEY_AD_SETTING, "");
        appCode = prefs.getString(KEY_APP_CODE, "");
        firstBinding = prefs.getString(KEY_FIRST_BINDING, "");
        stickerNewId = prefs.getString(KEY_STICKER_NEW_ID, "");
        templateNewId = prefs.getString(KEY_TEMPLATE_NEW_ID, "");
        stickerNewShowTime = prefs.getLong(KEY_STICKER_NEW_SHOW, 0L);
        templateNewShowTime = prefs.getLong(KEY_TEMPLATE_NEW_SHOW, 0L);
        firstInstall = prefs.getString(KEY_FIRST_INSTALL, "");
        adQuitApp = prefs.getString(KEY_AD_QUIT_APP, "");
        adQuitPicEdit = prefs.getString(KEY_AD_QUIT_PIC_EDIT, "");
        adLaunch = prefs.getString(KEY_AD_LAUNCH, "");
    }
}

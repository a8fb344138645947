/*
 * Sends in-app broadcasts that announce a sticker image or a template archive, and builds a
 * sticker's local file name from a hash of its key. Both senders use the same action and a
 * templateId extra, and differ only in the extra that carries the path. setPackage limits delivery
 * to receivers in this app's own package.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.Intent;

public final class StickerBroadcast {

    public static void sendStickerBroadcast(Context context, String path, String templateId) {
        Intent intent = new Intent("cutpaststicker.android.USER_ACTION");
        intent.putExtra("stickerPath", path);
        intent.putExtra("templateId", templateId);
        intent.setPackage(BelribexApplication.instance.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendTemplateBroadcast(Context context, String path, String templateId) {
        Intent intent = new Intent("cutpaststicker.android.USER_ACTION");
        intent.putExtra("templateZipPath", path);
        intent.putExtra("templateId", templateId);
        intent.setPackage(BelribexApplication.instance.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The name is the MD5 of the key's bytes, so a given key always maps to the same file: path /s
     * gives /s/<md5>.png. If hashing throws, including on a null key, md5 stays null and the name
     * ends in null.png.
     */
    public static String buildStickerPath(String path, String key) {
        String md5 = null;
        try {
            md5 = CryptoUtils.calculateMd5(key.getBytes());
        } catch (Exception e) {
        }
        new StringBuilder("stickerName----url:").append(key).append("").append(path).append("").append(md5);
        return path + "/" + md5 + ".png";
    }
}

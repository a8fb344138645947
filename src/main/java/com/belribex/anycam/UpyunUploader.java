/*
 * Uploads one local file to a remote picture store in a single signed request. uploadImage builds
 * a policy naming the bucket and save key, serializes it with Gson, renames three fields to
 * hyphenated names, Base64-encodes the result and signs it. The policy and signature travel as
 * form fields beside the file through uploadFiles, which reports to the callback.
 */
package com.belribex.anycam;

import com.belribex.anycam.entity.YunUploadBean;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class UpyunUploader {
    /**
     * Scheme and host of the picture store the upload goes to. A run on this machine may point it
     * at a stand-in (stubs/UploadServerStandIn).
     */
    public static String serverAddress = "http://v0.api.upyun.com";


    public static void uploadImage(String path, String folder, ResponseCallback callback) {
        String ext = "";
        try {
            // The extension runs from the last dot and is lowercased, so /a/b.JPG gives .jpg. With
            // no dot, lastIndexOf returns -1, substring throws, and ext stays empty.
            ext = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        YunUploadBean bean = new YunUploadBean();
        bean.setExpiration(String.valueOf(System.currentTimeMillis()));
        bean.setBucket("picture-belribex");
        // The save key joins a fixed prefix, the folder, a date part, ten random digits and the
        // extension.
        bean.setSavekey("/livephoto/2" + folder + "/" + formatDate() + randomDigits() + ext);
        bean.setExtparam(String.valueOf(System.currentTimeMillis()));
        new StringBuilder("savekey: ").append(bean.getSavekey());
        String policy = CryptoUtils.encodeBase64(new Gson().toJson(bean)
            .replace("returnurl", "return-url")
            .replace("savekey", "save-key")
            .replace("extparam", "ext-param").getBytes());

        String signature = SignUtil.sign(policy + "");
        HashMap<String, String> map = new HashMap<>();
        map.put("policy", policy);
        map.put("signature", signature);

        List<String> list = new ArrayList<>();
        list.add(path);

        HttpUtils.uploadFiles(serverAddress + "/picture-belribex/", list, map, callback);
    }

    private static String formatDate() {
        return new SimpleDateFormat("", Locale.ENGLISH).format(System.currentTimeMillis());
    }

    private static String randomDigits() {
        Random random = new Random();
        // (1 + r) times 10^10 lies in [10^10, 2 x 10^10) and prints as 1.dddd...E10. Characters 2
        // to 11 are the digits after the point, so 1.2345678901E10 gives 2345678901.
        return String.valueOf((1.0d + random.nextDouble()) * Math.pow(10.0d, 10.0d)).substring(2, 12);
    }

}

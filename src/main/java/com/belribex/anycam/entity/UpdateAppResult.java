/*
 * Gson fills the reply of the update check. Only the nested data object carries values, and every
 * one of them is kept as text.
 */
package com.belribex.anycam.entity;

/**
 * Answer of the update check (Gson). forceUpdate: "0" or "2" optional, "1" forced; size is the
 * APK size in bytes, as text.
 */
public class UpdateAppResult {

    /**
     * This is null when the reply has no data key, so a caller must check it before reading any
     * field.
     */
    private UpdateData data;

    public UpdateData getData() {
        return data;
    }

    public static class UpdateData {

        /**
         * The value is text, so it must be compared as the string "1" and never as the number 1.
         */
        private String forceUpdate;
        private String version;
        private String size;
        private String md5;
        private String description;
        private String url;

        public String getForceUpdate() {
            return forceUpdate;
        }

        public String getVersion() {
            return version;
        }

        public String getSize() {
            return size;
        }

        public String getMd5() {
            return md5;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Holds a response made of a string code and a nested data object, whose AdConfig carries nine
 * AdConfigInfo slots and the string tjUrl. Every slot is read and written through plain getters
 * and setters with no checks or defaults. The class fills in nothing itself, so each field stays
 * null until a setter or some outside mapper assigns it. AdConfigData and AdConfig are inner
 * classes, not static nested ones, so each instance is tied to an enclosing instance of the class
 * around it.
 */
package com.belribex.anycam.entity;

public class AdConfigResult {

    /**
     * Stored and returned as given; no value of the code is interpreted here.
     */
    private String code;
    private AdConfigData data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public AdConfigData getData() {
        return data;
    }

    public void setData(AdConfigData data) {
        this.data = data;
    }

    /**
     * Being non-static, this class needs an existing AdConfigResult to be created, written as
     * result.new AdConfigData(); outside this class, a plain new AdConfigData() without one will
     * not compile.
     */
    public class AdConfigData {

        private AdConfig adConfig;

        public AdConfig getAdConfig() {
            return adConfig;
        }

        public void setAdConfig(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * Also non-static, so an AdConfig needs an AdConfigData instance to be built, for example
         * data.new AdConfig(); any slot never set reads back as null.
         */
        public class AdConfig {

            private AdConfigInfo setting;
            private AdConfigInfo banner;
            private AdConfigInfo giftBox;
            private AdConfigInfo interstitial;
            private AdConfigInfo quitApp;
            private AdConfigInfo launch;
            private AdConfigInfo homeBanner;
            private AdConfigInfo homeGallery;
            /**
             * The only String among the slots; all the others are AdConfigInfo.
             */
            private String tjUrl;
            private AdConfigInfo quitPicEdit;

            public AdConfigInfo getQuitApp() {
                return quitApp;
            }

            public void setQuitApp(AdConfigInfo quitApp) {
                this.quitApp = quitApp;
            }

            public AdConfigInfo getQuitPicEdit() {
                return quitPicEdit;
            }

            public AdConfigInfo getLaunch() {
                return launch;
            }

            public void setLaunch(AdConfigInfo launch) {
                this.launch = launch;
            }

            public void setQuitPicEdit(AdConfigInfo quitPicEdit) {
                this.quitPicEdit = quitPicEdit;
            }

            public AdConfigInfo getGiftBox() {
                return giftBox;
            }

            public void setGiftBox(AdConfigInfo giftBox) {
                this.giftBox = giftBox;
            }

            public AdConfigInfo getHomeBanner() {
                return homeBanner;
            }

            public void setHomeBanner(AdConfigInfo homeBanner) {
                this.homeBanner = homeBanner;
            }

            public AdConfigInfo getHomeGallery() {
                return homeGallery;
            }

            public void setHomeGallery(AdConfigInfo homeGallery) {
                this.homeGallery = homeGallery;
            }

            public String getTjUrl() {
                return tjUrl;
            }

            public void setTjUrl(String tjUrl) {
                this.tjUrl = tjUrl;
            }


            public AdConfigInfo getSetting() {
                return setting;
            }

            public void setSetting(AdConfigInfo setting) {
                this.setting = setting;
            }

            public AdConfigInfo getInterstitial() {
                return interstitial;
            }

            public void setInterstitial(AdConfigInfo interstitial) {
                this.interstitial = interstitial;
            }

            public AdConfigInfo getBanner() {
                return banner;
            }

            public void setBanner(AdConfigInfo banner) {
                this.banner = banner;
            }


        }
    }


}

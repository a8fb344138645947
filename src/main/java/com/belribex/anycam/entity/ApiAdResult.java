/*
 * Two-level Gson wrapper read through getData, then getType and getInterstitial; each level is
 * null when its key is missing from the answer.
 */
package com.belribex.anycam.entity;

/**
 * Answer of the ad server (Gson): {"data":{"type":"1","interstitial":{...}}}. type "1" brings an
 * interstitial ad, "2" none.
 */
public class ApiAdResult {

    private AdData data;

    public AdData getData() {
        return data;
    }

    public static class AdData {

        private String type;
        private ApiAdInfo interstitial;

        public String getType() {
            return type;
        }

        public ApiAdInfo getInterstitial() {
            return interstitial;
        }
    }
}

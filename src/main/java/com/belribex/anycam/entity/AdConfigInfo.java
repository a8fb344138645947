package com.belribex.anycam.entity;

/**
 * Settings of one ad slot in the ad configuration (Gson). The app reads no value of a slot, so
 * none is mapped.
 */
public class AdConfigInfo {
}

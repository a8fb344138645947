/*
 * Gson target for the top level of an animated sticker file; only the animation object is mapped,
 * and getAnimation returns null when that key is absent.
 */
package com.belribex.anycam.entity;

/**
 * Head of an animated sticker file (Gson): {"animation":{"frames":[...],"durations":[...]}}.
 */
public class AnimatedStickerBean {

    private AnimationBean animation;

    public AnimationBean getAnimation() {
        return animation;
    }
}

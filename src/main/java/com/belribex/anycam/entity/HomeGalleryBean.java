/*
 * Pairs one GalleryBean with one ApiAdInfo in a plain holder, the same shape as HomeBannerBean.
 * toString shows both through their own toString and prints null for an unset one.
 */
package com.belribex.anycam.entity;

public class HomeGalleryBean {

    private GalleryBean galleryBean;
    private ApiAdInfo apiAdInfo;

    public GalleryBean getGalleryBean() {
        return galleryBean;
    }

    public void setGalleryBean(GalleryBean galleryBean) {
        this.galleryBean = galleryBean;
    }

    public ApiAdInfo getApiAdInfo() {
        return apiAdInfo;
    }

    public void setApiAdInfo(ApiAdInfo apiAdInfo) {
        this.apiAdInfo = apiAdInfo;
    }

    @Override
    public String toString() {
        return "HomeGalleryBean{" +
                "galleryBean=" + galleryBean +
                ", apiAdInfo=" + apiAdInfo +
                '}';
    }
}

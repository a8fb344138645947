/*
 * Groups four lists for one page: banner and gallery entries, plus a separate ApiAdInfo list for
 * each. The four are held independently, and no link is kept between positions in them.
 */
package com.belribex.anycam.entity;

import java.util.List;

/**
 * 首页实体
 */
public class HomePageBean {

    private List<BannerBean> banner;
    private List<GalleryBean> gallery;
    /**
     * Kept apart from banner; nothing here keeps its size in step with that list.
     */
    private List<ApiAdInfo> bannerAd;
    private List<ApiAdInfo> galleryAd;

    public List<BannerBean> getBanner() {
        return banner;
    }

    public void setBanner(List<BannerBean> banner) {
        this.banner = banner;
    }

    public List<GalleryBean> getGallery() {
        return gallery;
    }

    public void setGallery(List<GalleryBean> gallery) {
        this.gallery = gallery;
    }

    public List<ApiAdInfo> getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(List<ApiAdInfo> bannerAd) {
        this.bannerAd = bannerAd;
    }

    public List<ApiAdInfo> getGalleryAd() {
        return galleryAd;
    }

    public void setGalleryAd(List<ApiAdInfo> galleryAd) {
        this.galleryAd = galleryAd;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, so an unset list shows as null and an empty one
        // as [].
        return "HomePageBean{" +
                "banner=" + banner +
                ", gallery=" + gallery +
                ", bannerAd=" + bannerAd +
                ", galleryAd=" + galleryAd +
                '}';
    }
}

/*
 * Pairs one BannerBean with one ApiAdInfo in a plain holder. Either may be null, and toString then
 * prints null for it while showing the other through its own toString.
 */
package com.belribex.anycam.entity;

public class HomeBannerBean {

    private BannerBean bannerBean;
    private ApiAdInfo apiAdInfo;

    public BannerBean getBannerBean() {
        return bannerBean;
    }

    public void setBannerBean(BannerBean bannerBean) {
        this.bannerBean = bannerBean;
    }

    public ApiAdInfo getApiAdInfo() {
        return apiAdInfo;
    }

    public void setApiAdInfo(ApiAdInfo apiAdInfo) {
        this.apiAdInfo = apiAdInfo;
    }

    @Override
    public String toString() {
        return "HomeBannerBean{" +
                "bannerBean=" + bannerBean +
                ", apiAdInfo=" + apiAdInfo +
                '}';
    }
}

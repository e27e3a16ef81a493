/*
 * Wraps one row of the posts list: each constructor sets the ItemType and one payload, either a
 * wall post or one of three ad kinds, and leaves the other payload fields null. Readers switch on
 * getType before calling the matching getter.
 */
package com.welriren.imagenesconfrasestiernas.views.posts;

import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.views.ads.model.NormalPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.model.RecommendedPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;

public class PostListItem {
    public enum ItemType {
        WALL_POST,
        NATIVE_AD_RECOMMENDED,
        NATIVE_AD_NORMAL,
        NATIVE_AD_OC
    }

    private ItemType type;
    private WallPost post;
    private NormalPostAd normalAd;
    private RecommendedPostAd recommendedAd;
    private NativeAdLoader ocAd;
    /**
     * Only the wall-post constructor sets this, so ad items report page 0.
     */
    private int page;

    public PostListItem(WallPost post, int page) {
        this.post = post;
        this.type = ItemType.WALL_POST;
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public ItemType getType() {
        return type;
    }

    public WallPost getPost() {
        return post;
    }

    public void setPost(WallPost post) {
        this.post = post;
    }

    /**
     * The type is stored as given rather than derived, so the caller picks it; the feed passes
     * NATIVE_AD_NORMAL here.
     */
    public PostListItem(ItemType type, NormalPostAd ad) {
        this.type = type;
        normalAd = ad;
    }

    /**
     * Same as above; the feed passes NATIVE_AD_RECOMMENDED with this constructor.
     */
    public PostListItem(ItemType type, RecommendedPostAd ad) {
        this.type = type;
        recommendedAd = ad;
    }

    public PostListItem(NativeAdLoader ad) {
        type = ItemType.NATIVE_AD_OC;
        ocAd = ad;
    }

    public NormalPostAd getNormalAd() {
        return normalAd;
    }

    public RecommendedPostAd getRecommendedAd() {
        return recommendedAd;
    }

    public NativeAdLoader getOcAd() {
        return ocAd;
    }
}

/* Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): called members only; every load answers "no fill". */
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onError(AdError error);

    void onAdLoaded(T ad);
}

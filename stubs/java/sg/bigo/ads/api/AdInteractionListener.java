/* Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): called members only; every load answers "no fill". */
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdError(AdError error);
}

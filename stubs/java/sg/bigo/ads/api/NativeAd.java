/* Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): called members only; every load answers "no fill". */
package sg.bigo.ads.api;

public abstract class NativeAd {
    public abstract void destroy();

    public abstract void setAdInteractionListener(AdInteractionListener listener);
}

/* Stand-in for Unity Ads (com.unity3d.ads, not served by Maven Central): called members only; every load answers "no fill". */
package com.unity3d.ads;

public class UnityAdsShowOptions {
}

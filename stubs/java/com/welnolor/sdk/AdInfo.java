/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk;

import com.welnolor.sdk.dto.AdList;

import java.util.List;

/** The SDK's ad configuration: status "0" means valid, plus the ad units and the Amazon app key. */
public class AdInfo {
    private final String status;
    private final String amazon;
    private final List<AdList> adUnits;

    public AdInfo(String status, String amazon, List<AdList> adUnits) {
        this.status = status;
        this.amazon = amazon;
        this.adUnits = adUnits;
    }

    public String getStatus() {
        return status;
    }

    public String getAmazon() {
        return amazon;
    }

    public List<AdList> getAdUnits() {
        return adUnits;
    }
}

/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk.dto;

import java.util.List;

/** One configured ad unit: its format (Feed, Interstitial, ...), id, switches and sources. */
public class AdList {
    private final String type;
    private final String adUnitId;
    private final boolean enable;
    private final String countrys;
    private final List<SourceVO> adSource;
    private final boolean openLogs;
    private final String style;

    public AdList(String type, String adUnitId, boolean enable, String countrys, List<SourceVO> adSource,
                  boolean openLogs, String style) {
        this.type = type;
        this.adUnitId = adUnitId;
        this.enable = enable;
        this.countrys = countrys;
        this.adSource = adSource;
        this.openLogs = openLogs;
        this.style = style;
    }

    public String getType() {
        return type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getCountrys() {
        return countrys;
    }

    public List<SourceVO> getAdSource() {
        return adSource;
    }

    public boolean isOpenLogs() {
        return openLogs;
    }

    public String getStyle() {
        return style;
    }
}

/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk.dto;

/** One ad network source of an ad unit: network name, its own unit id, weight and position. */
public class SourceVO {
    private String id;
    private int rate;
    private String source;
    private int index;
    private boolean showAfterTimeOut;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isShowAfterTimeOut() {
        return showAfterTimeOut;
    }

    public void setShowAfterTimeOut(boolean showAfterTimeOut) {
        this.showAfterTimeOut = showAfterTimeOut;
    }
}

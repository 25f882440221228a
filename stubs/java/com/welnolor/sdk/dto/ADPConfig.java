/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk.dto;

public class ADPConfig {
    private final boolean debug;

    private ADPConfig(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class Builder {
        private boolean debug;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ADPConfig build() {
            return new ADPConfig(debug);
        }
    }
}

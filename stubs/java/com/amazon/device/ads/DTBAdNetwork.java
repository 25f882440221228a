/* Stand-in for Amazon Publisher Services (com.amazon.device.ads, not served by Maven Central): called members only; every bid request answers "no fill". */
package com.amazon.device.ads;

public enum DTBAdNetwork {
    ADMOB
}

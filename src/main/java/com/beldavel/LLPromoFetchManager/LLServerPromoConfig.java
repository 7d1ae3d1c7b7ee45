/*
 * Gson target for the server config: the JSON keys id, bundleId, version and promoUnit fill the
 * fields of the same names, and toString is used for logging.
 */
package com.beldavel.LLPromoFetchManager;

import java.util.List;

public class LLServerPromoConfig {
    String id;
    String bundleId;
    public int version;
    public List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return String.format("id: %s; bundleId: %s; version: %s; promoUnit:\n%s",
                id,
                bundleId,
                version,
                promoUnit);
    }
}

/*
 * Gson target for one promo entry; promoType is compared with the like and comment constants, and
 * the two URLs together identify the unit.
 */
package com.beldavel.LLPromoFetchManager;

public class LLServerPromoUnit {
    final static String PROMO_TYPE_LIKE = "like";
    final static String PROMO_TYPE_COMMENT = "comment";

    int priority;
    public String promoType;
    public String urlBrowser;
    public String urlApp;

    @Override
    public String toString() {
        return String.format("type: %s; urlBrowser: \"%s\"; urlApp: \"%s\"; priority: %s.", promoType, urlBrowser, urlApp, priority);
    }
}

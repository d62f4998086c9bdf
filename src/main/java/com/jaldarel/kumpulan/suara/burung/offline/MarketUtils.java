/*
 * Answers store questions from compile-time constants and opens store links. openMarket sends a
 * view intent in a new task, which it needs because the context may not be an activity. When no
 * installed app resolves the store URI, it uses the fallback web URL instead. getCustomStoreUrl
 * appends the id taken from a store sub-link to the custom store URL.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store settings of this build and the opening of store links. */
public final class MarketUtils {
    /** Build settings: this build is for Google Play, with no Amazon or custom store. */
    static final boolean AMAZON_STORE = false;
    static final String CUSTOM_STORE_URL = "";

    private MarketUtils() {
    }

    public static boolean isAmazon() {
        return AMAZON_STORE;
    }

    public static boolean isCustomStore() {
        return CUSTOM_STORE_URL.length() > 0;
    }

    public static String getCustomStoreUrl(Context context, String link) {
        return CUSTOM_STORE_URL + extractPackageId(link);
    }

    /** The id= value of a store sub-link such as "details?id=pkg", or "" when it has none. */
    public static String extractPackageId(String link) {
        // The "store:/" prefix turns a relative sub-link into a hierarchical URI whose query can
        // be read, so "details?id=pkg" yields "pkg".
        String id = Uri.parse("store:/" + link).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** Opens the store app's link, or the web link when no app handles it. */
    public static void openMarket(Context context, String uri, String fallbackWebUrl) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null from resolveActivity means no installed app handles the store URI.
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market.setData(Uri.parse(fallbackWebUrl));
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}

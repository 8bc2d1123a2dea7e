package com.dorvanor.sdk.util;

import android.net.Uri;

public class UrlParams {

    /**
     * The decoded value of a query parameter of the url, null where it is absent.
     */
    public static String getParam(String url, String name) {
        // Throws for an opaque url such as "bxm:x", which has no "//" after the scheme.
        return Uri.parse(url).getQueryParameter(name);
    }
}

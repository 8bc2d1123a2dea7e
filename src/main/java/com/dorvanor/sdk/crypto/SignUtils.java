package com.dorvanor.sdk.crypto;

import java.util.UUID;

public class SignUtils {

    /**
     * A fresh 32-character hex sign for each request; reversed, it is the request's 32-byte key.
     */
    public static String createSign() {
        // A random UUID without its four dashes: 36 - 4 = 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}

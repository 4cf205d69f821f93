package com.calbevo.lib.image.urlimage;

import java.nio.charset.Charset;

/**
 * The character sets the caches encode with.
 */
public final class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Charsets() {
    }
}

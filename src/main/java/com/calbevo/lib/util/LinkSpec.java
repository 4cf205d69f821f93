/*
 * Package-private holder pairing a URL string with start, end and type ints, with no behavior.
 */
package com.calbevo.lib.util;

class LinkSpec {
    String url;
    int start;
    int end;
    int type;
}

/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * A tiny XML writer for the short-letter documents the app's SAX handlers read: no indentation,
 * no whitespace around values, empty or null values left out entirely.
 */
package com.calbevo.stubs.backend;

final class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    /** Opens an element; attributes are name/value pairs, null values skipped. */
    Xml open(String name, String... attrs) {
        sb.append('<').append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        }
        sb.append('>');
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    /** A leaf with text; left out when the value is null or empty. */
    Xml leaf(String name, Object value) {
        if (value == null) return this;
        String s = String.valueOf(value);
        if (s.isEmpty()) return this;
        sb.append('<').append(name).append('>').append(esc(s)).append("</").append(name).append('>');
        return this;
    }

    /** A leaf with attributes and text; left out when the text is empty. */
    Xml leafAttr(String name, Object value, String... attrs) {
        if (value == null || String.valueOf(value).isEmpty()) return this;
        open(name, attrs);
        sb.append(esc(String.valueOf(value)));
        return close(name);
    }

    /** Boolean flag written as "1" only when true. */
    Xml flag(String name, boolean value) {
        return value ? leaf(name, "1") : this;
    }

    /** Appends another fragment built with {@link #fragment()}. */
    Xml raw(String s) {
        sb.append(s);
        return this;
    }

    static String esc(String s) {
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': o.append("&lt;"); break;
                case '>': o.append("&gt;"); break;
                case '&': o.append("&amp;"); break;
                case '"': o.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\t' && c != '\r') break; // not allowed in XML 1.0
                    o.append(c);
            }
        }
        return o.toString();
    }

    /** The error document the app's error handler reads: the error element with code and message. */
    static String error(int code, String message) {
        return new Xml().open("error").leaf("code", code).leaf("message", message).close("error").toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}

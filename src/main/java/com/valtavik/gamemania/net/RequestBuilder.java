/*
 * Keeps one token string in a mutable static field shared process-wide.
 */
package com.valtavik.gamemania.net;

public class RequestBuilder {
    public static String token;
}

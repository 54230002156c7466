/*
 * Permission name that WebViewLayout demands of senders to its receiver.
 */
package com.valtavik.gamemania;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.valtavik.gamemania.permission.C2D_MESSAGE";
    }
}

/*
 * Holds a string map in a Serializable wrapper so it can travel as an Intent extra.
 */
package com.valtavik.gamemania.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 可通过 Intent 传递的请求头
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}

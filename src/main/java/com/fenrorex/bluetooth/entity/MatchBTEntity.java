/*
 * Mutable bean that MacthDBHelper fills from its table and writes back to it; both fields start
 * null and change only through the setters.
 */
package com.fenrorex.bluetooth.entity;

/**
 * The alias stored for a paired device, keyed by its MAC address.
 */
public class MatchBTEntity {
    private String mac;
    private String name;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

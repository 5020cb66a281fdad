/*
 * Holds one parsed server entry. Every field except the selection flag is final and set once in
 * the constructor. isSelected is the only mutable state and can be changed directly or through
 * setSelected.
 */
package com.quadebex.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning reply.
 */
public class ServerDetails {
    private final String name;
    private final String ip;
    private final int port;
    private final int protocol;
    private final ArrayList<String> sniList;
    private final String certificate;
    public boolean isSelected;

    public ServerDetails(String name, String ip, int port, int protocol, ArrayList<String> sniList, String certificate) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        // Returns the stored list itself, so changes made by a caller show in this object.
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

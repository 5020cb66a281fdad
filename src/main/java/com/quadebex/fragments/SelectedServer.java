package com.quadebex.fragments;

import java.util.ArrayList;

/**
 * The server a connection is made to, as executeTask reads it.
 */
public class SelectedServer {
    public final String ip;
    public final int port;
    public final int protocol;
    public final ArrayList<String> sniList;
    public final String cert;

    /**
     * Nothing is checked: a null ip is kept as is, and sniList is shared, not copied.
     */
    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}

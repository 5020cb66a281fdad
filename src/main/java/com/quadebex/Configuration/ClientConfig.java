package com.quadebex.Configuration;

import android.content.Context;

/**
 * Writes an OpenVPN client config from the values set on it.
 */
public class ClientConfig {
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** The port of the remote the client dials. */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    /** The address of the remote the client dials. */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    /** An address kept outside the tunnel, with the subnet as its mask. */
    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /** The config; it has no remote line when no address is set. */
    public StringBuilder createConfig(Context context, String certificate) {
        StringBuilder config = new StringBuilder();
        // A null name is appended as the text "null", since StringBuilder does so for a null
        // String.
        config.append(clientName).append('\n');
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        if (ip != null) {
            config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        }
        config.append("cipher ").append(cipherMethod).append('\n');
        config.append("verb ").append(verbLevel).append('\n');
        if (compression) {
            config.append("comp-lzo\n");
        }
        // The field starts false, so "no-replay" is written unless setReplay(true) was called.
        if (!replay) {
            config.append("no-replay\n");
        }
        if (excludedRoutes != null) {
            config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        }
        // The certificate must not be null. Trimming keeps the closing tag on its own line when
        // the certificate ends in a newline.
        config.append("<ca>\n").append(certificate.trim()).append("\n</ca>\n");
        return config;
    }
}

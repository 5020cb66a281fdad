package com.quadebex.Provisioning;

import java.util.ArrayList;

/**
 * The provisioning reply: the servers the account may use.
 */
public class ServerConfig {
    /**
     * Starts empty; one entry is added per server, in reply order.
     */
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}

/*
 * Holds one shared value, the name given to the VPN profile.
 */
package com.quadebex.Tunnel;

public class Constants {
    public static final String VPN_PROFILE_NAME = "GoodVPN";
}

/*
 * Defines a request type enum with a single value, SELECTED_SERVER.
 */
package com.quadebex.utilities;

public class CredentialCheck {
    public enum RequestType {
        SELECTED_SERVER
    }
}

/*
 * Saves the raw provisioning reply text in a private SharedPreferences file and parses it again
 * into a ServerConfig on every fetch. Until storeProvisioningReply has run, fetchServerConfig
 * returns null, and a stored reply that is not valid JSON stays stored but gives null on each
 * read.
 */
package com.quadebex.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import opt.log.OmLogger;

/**
 * Keeps the last provisioning reply and reads it back as a ServerConfig.
 */
public class Information {
    private static final String PREF_NAME = "provisioning";
    private static final String REPLY = "reply";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void storeProvisioningReply(Context context, String reply) {
        // commit writes synchronously, so the reply is on disk before the caller goes on.
        prefs(context).edit().putString(REPLY, reply).commit();
    }

    /** The stored reply, or null when none is stored or it can't be read. */
    public static ServerConfig fetchServerConfig(Context context) {
        String reply = prefs(context).getString(REPLY, null);
        if (reply == null) {
            return null;
        }
        try {
            ServerConfig config = new ServerConfig();
            // A reply without a servers array throws here, and one unreadable entry likewise makes
            // the whole fetch return null.
            JSONArray servers = new JSONObject(reply).getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                ArrayList<String> sniList = new ArrayList<>();
                JSONArray sni = server.optJSONArray("sni");
                // A missing sni array leaves an empty list, not null.
                for (int j = 0; sni != null && j < sni.length(); j++) {
                    sniList.add(sni.getString(j));
                }
                // Only name is required; a missing ip becomes null, a missing port or protocol 0,
                // a missing certificate the empty string, so {"name":"A"} gives a server with null
                // ip and port 0.
                config.servers.add(new ServerDetails(server.getString("name"), server.optString("ip", null),
                        server.optInt("port"), server.optInt("protocol"), sniList, server.optString("certificate")));
            }
            return config;
        } catch (JSONException e) {
            OmLogger.logger.info("Information", "Stored provisioning reply unreadable: " + e);
            return null;
        }
    }
}

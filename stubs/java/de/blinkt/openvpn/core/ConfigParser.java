// Stand-in for OpenVPN for Android's ConfigParser (not served here): reads an OpenVPN client
// config, inline <tag> blocks included, and turns it into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    /** Each option name with the arguments of every line that gives it. */
    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            List<String> args;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder inline = new StringBuilder();
                while (!("</" + tag + ">").equals(line = in.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("No closing </" + tag + ">");
                    }
                    inline.append(line).append('\n');
                }
                args = Arrays.asList(tag, inline.toString());
            } else {
                // Splits arguments on whitespace only, so quoted arguments and backslash escapes
                // are not handled as OpenVPN's config syntax allows.
                args = Arrays.asList(line.split("\\s+"));
            }
            options.computeIfAbsent(args.get(0), k -> new ArrayList<>()).add(args.subList(1, args.size()));
        }
    }

    private List<String> last(String option) {
        List<List<String>> given = options.get(option);
        return given == null ? null : given.get(given.size() - 1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = last("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote.get(0);
        if (remote.size() > 1) {
            profile.mServerPort = remote.get(1);
        }
        List<String> proto = last("proto");
        if (proto != null && !proto.isEmpty()) {
            profile.mUseUdp = proto.get(0).startsWith("udp");
        }
        List<String> cipher = last("cipher");
        if (cipher != null && !cipher.isEmpty()) {
            profile.mCipher = cipher.get(0);
        }
        List<String> verb = last("verb");
        if (verb != null && !verb.isEmpty()) {
            profile.mVerb = Integer.parseInt(verb.get(0));
        }
        profile.mUseLzo = options.containsKey("comp-lzo");
        profile.mUseReplayProtection = !options.containsKey("no-replay");
        List<String> ca = last("ca");
        if (ca != null && !ca.isEmpty()) {
            profile.mCaFilename = ca.get(0);
        }
        for (List<String> route : options.getOrDefault("route", new ArrayList<>())) {
            if (route.size() > 2 && route.get(2).equals("net_gateway")) {
                profile.mExcludedRoutes.add(route.get(0) + " " + route.get(1));
            }
        }
        return profile;
    }
}

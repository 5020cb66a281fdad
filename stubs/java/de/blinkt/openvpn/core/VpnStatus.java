// Stand-in for OpenVPN for Android's VpnStatus (not served here): the engine's current state and
// byte counts, handed to the registered listeners.
package de.blinkt.openvpn.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static String currentState = "NOPROCESS";
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn, lastOut;

    public static void addStateListener(StateListener listener) {
        // A new listener is not called with the current state here, unlike OpenVPN for Android,
        // which calls it at once with the last state.
        stateListeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.addIfAbsent(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, ConnectionStatus level) {
        currentState = state;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, level);
        }
    }

    /** Takes the totals since the session started and hands on the differences since the last call. */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn, diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}

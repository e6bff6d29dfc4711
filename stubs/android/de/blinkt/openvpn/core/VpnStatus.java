/*
 * Stand-in for the OpenVPN engine's status hub: the current state name, and the listeners that
 * hear state changes and byte counts.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static String currentState = "NOT_CONNECTED";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOT_CONNECTED
    }

    public interface StateListener {
        void updateState(String state, ConnectionStatus level);
    }

    public interface ByteCountListener {
        /** Totals since the connection started, and what came and went since the last call. */
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * A listener added twice is called twice, and it hears nothing until the next change; the
     * engine's version skips duplicates and passes the last state at once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    static void updateState(String state, ConnectionStatus level) {
        currentState = state;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, level);
        }
    }

    static void updateByteCount(long in, long out, long diffIn, long diffOut) {
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}

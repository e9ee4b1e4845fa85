// Stub: stands in for the gomobile-bound TunnelCallback interface of the Go tunnel engine (package mobile).
package mobile;

public interface TunnelCallback {
    /** Session established (also after each reconnect). */
    void onOnline(String sessionId);

    void onStatus(boolean eligible, String reason, String observedIp);

    /** null for a clean close (the hub's BYE, or stop()), else the error text of the break. */
    void onClosed(String error);

    void onLog(String line);
}

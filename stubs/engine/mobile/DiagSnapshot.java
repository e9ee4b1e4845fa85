// Stub: stands in for the gomobile-bound DiagSnapshot struct of the Go tunnel engine (package mobile):
// a read-only snapshot returned by Bridge.diag().
package mobile;

public class DiagSnapshot {
    private final long wssPingMs;
    private final boolean wssConnected;
    private final String sessionID;
    private final long sessionUptimeMs;
    private final long activeStreams;
    private final long reconnectCount;
    private final String lastDisconnect;

    DiagSnapshot(long wssPingMs, boolean wssConnected, String sessionID, long sessionUptimeMs,
                 long activeStreams, long reconnectCount, String lastDisconnect) {
        this.wssPingMs = wssPingMs;
        this.wssConnected = wssConnected;
        this.sessionID = sessionID;
        this.sessionUptimeMs = sessionUptimeMs;
        this.activeStreams = activeStreams;
        this.reconnectCount = reconnectCount;
        this.lastDisconnect = lastDisconnect;
    }

    public long getWssPingMs() { return wssPingMs; }

    public boolean getWssConnected() { return wssConnected; }

    public String getSessionID() { return sessionID; }

    public long getSessionUptimeMs() { return sessionUptimeMs; }

    public long getActiveStreams() { return activeStreams; }

    public long getReconnectCount() { return reconnectCount; }

    public String getLastDisconnect() { return lastDisconnect; }
}

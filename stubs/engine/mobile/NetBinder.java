// Stub: stands in for the gomobile-bound NetBinder interface of the Go tunnel engine (package mobile).
// The app implements it; the engine calls it to bind its sockets to Android networks.
package mobile;

public interface NetBinder {
    void bindHub(long fd) throws Exception;

    void bindExit(long fd) throws Exception;

    String lookupExit(String host) throws Exception;

    long dialExitTCP(String host, long port) throws Exception;
}

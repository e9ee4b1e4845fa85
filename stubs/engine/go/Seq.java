// Stub: stands in for gomobile's go.Seq runtime class of the bound Go tunnel engine; it only keeps
// the context passed at app start.
package go;

public abstract class Seq {
    private static volatile Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}

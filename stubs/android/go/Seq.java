// Stand-in for gomobile's go.Seq: the reference calls the generated binding makes; there is no Go side whose objects need tracking.
package go;

public class Seq {
    public interface GoObject {
        int incRefnum();
    }

    public interface Proxy extends GoObject {
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, GoObject obj) {
    }

    public static void trackGoRef(int refnum, GoObject obj) {
    }
}

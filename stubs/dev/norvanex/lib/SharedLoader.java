// Stand-in for the engine's library loader: there is no native library to load here, so a
// missing one is noted and the Java side runs on.
package dev.norvanex.lib;

public class SharedLoader {
    public static boolean loaded;

    public static void load() {
        try {
            System.loadLibrary("norvanex");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }
}

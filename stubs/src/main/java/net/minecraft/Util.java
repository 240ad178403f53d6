// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    public static Executor m_183991_() { return BACKGROUND; }

    public static OS m_137581_() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** Opening a browser is left to the user: the stand-in only logs the address. */
        public void m_137646_(String uri) { org.slf4j.LoggerFactory.getLogger(Util.class).info("Open: {}", uri); }
    }
}

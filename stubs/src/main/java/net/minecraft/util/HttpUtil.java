// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public class HttpUtil {
    /** A free local port (25564 if none can be found). */
    public static int m_13939_() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}

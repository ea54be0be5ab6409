package com.galbelor;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.EngineServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

/** Test helper: keeps the engine's command port free for each Robolectric sandbox. */
public final class TestEngine {
    private TestEngine() {
    }

    /**
     * Call before anything runs Engine.run (the boot receiver, Initialize.init): EngineServer exits
     * the process when its port is taken, and each sandbox starts its own server. Returns the port.
     */
    public static int freeEnginePort() {
        if (EngineServer.getServer() != null) {
            return EngineServer.getServer().getLocalPort();
        }
        Random random = new Random();
        while (true) {
            int port = 1100 + random.nextInt(1900);
            try (ServerSocket probe = new ServerSocket(port)) {
                probe.close();
                Engine.setEnginePort(port);
                return port;
            } catch (IOException taken) {
                // try another
            }
        }
    }
}

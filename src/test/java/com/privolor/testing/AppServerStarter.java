package com.privolor.testing;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts stubs/server/AppServer.java, the replacement for the app's servers, in its own JVM once per test JVM and
 * waits until it listens on the loopback address, port 443; a server already listening there is used as it is.
 * The test JVM reaches it by name through surefire's -Djdk.net.hosts.file=stubs/server/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=target/server-tls/truststore.p12, which the server writes before it listens.
 * Call start() before the code under test makes a request (e.g. in @BeforeClass).
 */
public final class AppServerStarter {

    private static final int PORT = 443;

    private AppServerStarter() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (listening()) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        File log = new File(root, "target/app-server.log");
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/AppServer.java")
                .directory(root).redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (!listening()) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("AppServer did not start, see " + log);
            }
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

package ru.seltevo.oss.kernel.xsl.server.worker;

/**
 * Thread of the worker that generates files from XSL patterns, started with the contract module
 * as a daemon thread. Nothing in the build gives it pattern jobs yet, so it has no work of its own
 * and ends as soon as it starts.
 */
public class XslPatterWorker extends Thread {
    public XslPatterWorker() {
        super("XslPatterWorker");
        // As a daemon, a running instance never holds back JVM exit.
        setDaemon(true);
    }
}

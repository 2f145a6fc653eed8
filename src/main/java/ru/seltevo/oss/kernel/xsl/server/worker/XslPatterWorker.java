package ru.seltevo.oss.kernel.xsl.server.worker;

/**
 * Background worker of the generation of files from XSL patterns, started with the contract
 * module. It runs as a daemon thread, so it never keeps the server from stopping.
 */
public class XslPatterWorker extends Thread {
    public XslPatterWorker() {
        super("XslPatterWorker");
        setDaemon(true);
    }
}

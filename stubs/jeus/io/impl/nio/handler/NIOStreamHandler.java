// Stand-in for the application server's NIO stream handler: the reader of one connection, which
// parses no more after a busy message until it is told that the message was processed.
package jeus.io.impl.nio.handler;

import java.util.concurrent.Semaphore;

import jeus.io.handler.StreamHandler;

public class NIOStreamHandler implements StreamHandler {
    private final Semaphore processDone = new Semaphore(0);

    public void notifyMessageProcessDone() {
        processDone.release();
    }

    public void awaitMessageProcessDone() throws InterruptedException {
        processDone.acquire();
    }
}

// Stand-in for the application server's id of a front web server client.
package jeus.servlet.webtob.upgrade;

import java.util.concurrent.atomic.AtomicInteger;

public class InternalClientId {
    private static final AtomicInteger last = new AtomicInteger();
    private final int clientId = last.incrementAndGet();

    public int getClientId() { return clientId; }
}

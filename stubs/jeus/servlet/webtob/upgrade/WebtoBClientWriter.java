// Stand-in for the application server's writer to a front web server client; strips the WJP header.
package jeus.servlet.webtob.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.util.handler.CompletionHandler;

import static jeus.servlet.webtob.v2.WJPV2Response.*;

public class WebtoBClientWriter implements ConnectionWriter {
    private final InternalClientId clientId = new InternalClientId();
    private final ConnectionWriter client;

    public WebtoBClientWriter(ConnectionWriter client) { this.client = client; }
    public InternalClientId getInternalClientId() { return clientId; }

    public void write(ByteBuffer[] data, long timeout, CompletionHandler<Void> handler) throws IOException {
        ByteBuffer[] frame = Arrays.copyOfRange(data, 1, data.length);
        int id = clientId.getClientId(), length = 0;
        for (ByteBuffer b : frame) length += b.remaining();
        if (data[0].equals((frame[0].get(frame[0].position()) & 0xF) == 8 ? writeWebSocketClose(id, length) : writeWebSocketPush(id, false, length))) {
            client.write(frame, timeout, handler);
        } else {
            handler.failed(new IOException("bad WJP header"));
        }
    }
}

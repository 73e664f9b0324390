/*
 * Sends WebSocket frames to a WebtoB client by putting a WJP v2 header in front of each write.
 * doWrite measures the frames, picks a close or push header from the first frame's opcode, and
 * passes the header and frames to the parent write as one array.
 */
package jeus.websocket.server.webtob;

import java.nio.ByteBuffer;

import javax.servlet.http.WebConnection;
import javax.websocket.SendHandler;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.webtob.upgrade.WebtoBClientWriter;
import jeus.servlet.webtob.v2.WJPV2Response;
import jeus.websocket.server.WebSocketRemoteEndpointImplServer;
import jeus.websocket.server.WebSocketServerContainer;

public class WebSocketRemoteEndpointImplServerWebtoB extends WebSocketRemoteEndpointImplServer
{
    public WebSocketRemoteEndpointImplServerWebtoB(WebConnection connection, ConnectionWriter writer, WebSocketServerContainer serverContainer) {
        super(connection, writer, serverContainer);
    }

    @Override
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) {
        // Counts only the bytes from position to limit, e.g. a 2-byte frame header plus a 5-byte
        // payload gives 7.
        int payloadLength = 0;
        for (ByteBuffer buf : buffers) {
            payloadLength += buf.remaining();
        }

        // The writer must be a WebtoBClientWriter, or this cast throws.
        WebtoBClientWriter webtobClientWriter = (WebtoBClientWriter) writer;
        int clientId = webtobClientWriter.getInternalClientId().getClientId();
        // Requires at least one buffer; this absolute read leaves the position unchanged, so the
        // whole frame is still written.
        byte firstByte = buffers[0].get(0);
        ByteBuffer wjpBuffer;
        // 0x8 is close frame opcode
        if ((firstByte & 0xF) == 0x8) {
            wjpBuffer = WJPV2Response.writeWebSocketClose(clientId, payloadLength);
        } else {
            wjpBuffer = WJPV2Response.writeWebSocketPush(clientId, false, payloadLength);
        }

        // The header goes at index 0 so it precedes the frame bytes.
        ByteBuffer[] wjpAndFrameBuffers = new ByteBuffer[buffers.length + 1];
        wjpAndFrameBuffers[0] = wjpBuffer;
        System.arraycopy(buffers, 0, wjpAndFrameBuffers, 1, buffers.length);
        super.doWrite(handler, wjpAndFrameBuffers);
    }
}

// Stand-in for the application server's WJP v2 writer: the header put before a frame.
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;

public class WJPV2Response {
    public static ByteBuffer writeWebSocketPush(int clientId, boolean last, int length) { return header(clientId, 1, length); }
    public static ByteBuffer writeWebSocketClose(int clientId, int length) { return header(clientId, 2, length); }

    private static ByteBuffer header(int clientId, int kind, int length) {
        return (ByteBuffer) ByteBuffer.allocate(13).putInt(0x574A5032).putInt(clientId).put((byte) kind).putInt(length).flip();
    }
}

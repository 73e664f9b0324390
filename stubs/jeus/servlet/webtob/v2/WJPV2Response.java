// SKELETON
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;

public class WJPV2Response {
    public static ByteBuffer writeWebSocketPush(int clientId, boolean last, int length) { return null; }
    public static ByteBuffer writeWebSocketClose(int clientId, int length) { return null; }
}

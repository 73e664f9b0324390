/*
 * Holds the FIN flag, reserved bits, opcode and payload of one outgoing frame. The Transformation
 * chain passes these parts in lists through sendMessagePart. The fields are final, but the payload
 * buffer is kept by reference, not copied.
 */
package jeus.websocket;

import java.nio.ByteBuffer;

/**
 * The parts of one outgoing frame.
 */
public class MessagePart {
    private final boolean fin;
    private final int rsv;
    private final byte opCode;
    private final ByteBuffer payload;

    public MessagePart(boolean fin, int rsv, byte opCode, ByteBuffer payload) {
        this.fin = fin;
        this.rsv = rsv;
        this.opCode = opCode;
        this.payload = payload;
    }

    public boolean isFin() {
        return fin;
    }

    public int getRsv() {
        return rsv;
    }

    public byte getOpCode() {
        return opCode;
    }

    public ByteBuffer getPayload() {
        return payload;
    }
}

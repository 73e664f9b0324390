package jeus.websocket.server;

/**
 * Header fields of one received frame, plus how far its payload has been unmasked and copied.
 */
public class WebSocketFrame {
    /**
     * the op code
     */
    private final byte opCode;
    /**
     * is this the last frame in a message
     */
    private final boolean fin;

    private byte[] mask;
    /**
     * Position in mask for the next payload byte. It is stored on the frame so it can be saved and
     * read back between calls.
     */
    private int maskIndex = 0;

    /**
     * the initial 'payload' extracted from the header buffer. The initial
     * payload is limited to 7 bits (excluding the mask bit).
     */
    private byte initialPayload;

    /**
     * the payloadLength of the data.
     */
    private long payloadLength;
    /**
     * the amount of the payload written so far.
     */
    private long payloadWritten;

    private WebSocketMessage message;
    private int reserved; //RSV1, 2, 3

    public WebSocketFrame(byte opCode, boolean fin, byte initialPayload, int reserved) {
        this.opCode = opCode;
        this.fin = fin;
        this.initialPayload = initialPayload;
        this.payloadWritten = 0;
        this.reserved = reserved;
    }

    WebSocketMessage getWebSocketMessage() {
        return message;
    }

    void setWebSocketMessage(WebSocketMessage message) {
        this.message = message;
    }

    byte getInitialPayload() {
        return initialPayload;
    }

    void setPayloadLength(long payloadLength) {
        this.payloadLength = payloadLength;
    }

    long getPayloadLength() {
        return payloadLength;
    }

    void setPayloadWritten(long written) {
        this.payloadWritten = written;
    }

    long getPayloadWritten() {
        return payloadWritten;
    }

    void setMask(byte[] mask) {
        this.mask = mask;
    }

    byte[] getMask() {
        return mask;
    }

    void setMaskIndex(int maskIndex) {
        this.maskIndex = maskIndex;
    }

    int getMaskIndex() {
        return maskIndex;
    }

    /**
     * Opcodes follow RFC 6455: 0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong.
     */
    byte getOpCode() {
        return opCode;
    }

    /**
     * Checks if this is a controlMessage frame.
     * All control frames MUST have a payloadLength of 125 bytes or less and MUST NOT be fragmented
     */
    boolean isControl() {
        // Control opcodes 8 to 15 have bit 0x08 set. For example, 8 & 0x08 is 8 but 2 & 0x08 is 0.
        return (opCode & 0x08) > 0;
    }

    boolean isPing() {
        return opCode == 9;
    }

    boolean isPong() {
        return opCode == 10;
    }

    boolean isClose() {
        return opCode == 8;
    }

    boolean isFin() {
        return fin;
    }

    boolean isContinuation() {
        return opCode == 0;
    }

    boolean isBinary() {
        return opCode == 2;
    }

    boolean isText() {
        return opCode == 1;
    }

    public int getReserved() { return this.reserved; }
}

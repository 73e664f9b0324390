package jeus.websocket;

public enum TransformationResult {
    /** The input ended before the frame did. */
    UNDERFLOW,
    /** The destination is full and the frame goes on. */
    OVERFLOW,
    /** The frame's payload is all written. */
    END_OF_FRAME
}

package jeus.websocket;

/**
 * A message handler made for an annotated endpoint's method.
 */
public interface WrappedMessageHandler {

    /** -1 means no limit. */
    long getMaxMessageSize();
}

/*
 * Maps a numeric close code to its CloseCode through CloseCodes.getCloseCode, e.g. 1000 to
 * NORMAL_CLOSURE.
 */
package jeus.websocket;

import javax.websocket.CloseReason.CloseCode;
import javax.websocket.CloseReason.CloseCodes;

public class Util {

    public static CloseCode getCloseCode(int code) {
        return CloseCodes.getCloseCode(code);
    }
}

package jeus.websocket.util;

public class ExceptionUtils {

    /**
     * Rethrows what must never be swallowed: a dying thread and a virtual machine error other than
     * a stack overflow.
     */
    public static void handleThrowable(Throwable t) {
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
        if (t instanceof StackOverflowError) {
            return;
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
    }
}

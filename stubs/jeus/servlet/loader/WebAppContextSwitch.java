// Stand-in for the application server's switch to a web application's class loader.
package jeus.servlet.loader;

import java.util.ArrayDeque;
import java.util.Deque;

public class WebAppContextSwitch {
    private static final ThreadLocal<Deque<ClassLoader>> previous = ThreadLocal.withInitial(ArrayDeque::new);

    public static void preContextSwitch(ClassLoader loader) {
        Thread thread = Thread.currentThread();
        previous.get().push(thread.getContextClassLoader());
        thread.setContextClassLoader(loader);
    }

    public static void postContextSwitch() {
        Deque<ClassLoader> stack = previous.get();
        if (!stack.isEmpty()) {
            Thread.currentThread().setContextClassLoader(stack.pop());
        }
    }
}

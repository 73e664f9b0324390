// Stand-in for the application server's unit of work on its thread pool.
package jeus.servlet.engine;

public abstract class Processor implements Runnable {
    public interface PostCallback {
        void callback();
    }

    private PostCallback postCallback;

    public void setPostCallback(PostCallback postCallback) {
        this.postCallback = postCallback;
    }

    public void run() {
        try {
            _run();
        } finally {
            if (postCallback != null) {
                postCallback.callback();
            }
        }
    }

    public abstract void _run();

    public abstract int roomSize();
}

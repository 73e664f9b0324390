// Stand-in for the application server's completion callback of a write.
package jeus.util.handler;

public interface CompletionHandler<V> {
    void completed(V result);

    void failed(Throwable t);
}

// Stand-in for GeckoView's GeckoResult (GeckoView is served by no registry here): a value or an
// error that completes once; consumers run at once when it is complete, else when it completes.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes once with a value or error, handed to consumers given to accept.
 */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean complete;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(exception);
        return result;
    }

    public synchronized void complete(T value) {
        finish(value, null);
    }

    public synchronized void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    private void finish(T value, Throwable exception) {
        if (complete) throw new IllegalStateException("already complete");
        this.complete = true;
        this.value = value;
        this.exception = exception;
        for (Runnable r : waiting) r.run();
        waiting.clear();
    }

    public synchronized GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        GeckoResult<Void> next = new GeckoResult<>();
        Runnable deliver = () -> {
            try {
                if (exception == null) {
                    if (valueConsumer != null) valueConsumer.accept(value);
                } else if (exceptionConsumer != null) {
                    exceptionConsumer.accept(exception);
                }
                next.complete(null);
            } catch (RuntimeException e) {
                next.completeExceptionally(e);
            }
        };
        if (complete) deliver.run(); else waiting.add(deliver);
        return next;
    }
}

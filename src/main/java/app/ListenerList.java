package app;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A convenience class that transparently handles thread safety regarding the listener
 * list.
 *
 * @param <T> The type of the listener
 */
public class ListenerList<T> extends CopyOnWriteArrayList<T> {

    /**
     * One action applied to each listener by dispatch.
     */
    public interface Callback<T> {
        void invoke(T listener);
    }

    /**
     * Visits each listener in turn.
     */
    public interface Visitor<T> {
        void visit(T listener);
    }

    /**
     * Applies the visitor to each listener in the list, iterating a snapshot as dispatch does.
     */
    public void visit(Visitor<T> visitor) {
        for (T listener : this) {
            visitor.visit(listener);
        }
    }

    /**
     * Dispatches a callback to each listener in the list.
     *
     * @param callback the callback to invoke
     */
    public void dispatch(Callback<T> callback) {
        // Iterates a snapshot, so listeners added or removed during dispatch do not affect this
        // pass.
        for (T listener : this) {
            callback.invoke(listener);
        }
    }

}

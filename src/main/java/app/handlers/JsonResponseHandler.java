package app.handlers;

/**
 * Marks a command whose replies come as a series of JSON messages: the dispatcher keeps it
 * registered across replies instead of removing it after the first one.
 */
public interface JsonResponseHandler {

    /**
     * A JSON command that tells when its series of replies is over; the dispatcher removes it
     * once isComplete is true after a reply.
     */
    interface Completable extends JsonResponseHandler {
        boolean isDone();

        default boolean isComplete() {
            return isDone();
        }
    }

    /**
     * A completable command that is done once it is ready.
     */
    interface Callback extends Completable {
        boolean isReady();

        @Override
        default boolean isDone() {
            return isReady();
        }
    }

    /**
     * A completable command that is done once it is finished.
     */
    interface Finishable extends Completable {
        boolean isFinished();

        @Override
        default boolean isDone() {
            return isFinished();
        }
    }
}

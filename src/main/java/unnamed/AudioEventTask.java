/*
 * Wraps one exception so that whichever thread runs the task calls the dispatcher listener's
 * onFailed with it, typically after the task is posted to the dispatcher's handler.
 */
package unnamed;

/** Hands an audio sink error to the dispatcher's listener (event 8, the only one built). */
public final class AudioEventTask implements Runnable {
    private final AudioEventDispatcher dispatcher;
    private final Exception error;

    public AudioEventTask(AudioEventDispatcher dispatcher, Exception error, int event) {
        this.dispatcher = dispatcher;
        this.error = error;
    }

    @Override
    public void run() {
        dispatcher.listener.onFailed(error);
    }
}

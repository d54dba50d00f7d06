/*
 * Pairs a Handler with the FailureListener that an AudioEventTask calls; both are fixed at
 * construction and read straight from the public fields.
 */
package unnamed;

import android.os.Handler;

/** Delivers an audio renderer's events to its listener on the handler's thread. */
public final class AudioEventDispatcher {
    public final Handler handler;
    public final FailureListener listener;

    public AudioEventDispatcher(Handler handler, FailureListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}

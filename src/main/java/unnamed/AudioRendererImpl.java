/*
 * Holds only the AudioEventDispatcher through which the renderer's failures reach its listener.
 */
package unnamed;

/** An audio renderer, as far as its error reporting goes. */
public final class AudioRendererImpl {
    public final AudioEventDispatcher eventDispatcher;

    public AudioRendererImpl(AudioEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}

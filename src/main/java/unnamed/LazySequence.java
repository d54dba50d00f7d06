package unnamed;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A sequence whose elements are produced only while it is iterated. */
public final class LazySequence implements Sequence {
    private final Sequence source;

    LazySequence(Sequence source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}

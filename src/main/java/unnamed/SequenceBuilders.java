package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;

final class SequenceBuilders {
    private SequenceBuilders() {
    }

    /** Calls `next` for each element until it returns null. */
    static LazySequence generate(Function0 next) {
        return new LazySequence(SequencesKt.generateSequence(next));
    }
}

package unnamed;

import java.util.Set;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

final class SequenceCollectors {
    private SequenceCollectors() {
    }

    static Set toSet(Sequence sequence) {
        return SequencesKt.toSet(sequence);
    }
}

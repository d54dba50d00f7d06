package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Kind 0 keeps the elements for which `function` is true; kind 2 maps each element through it. */
public final class TransformingSequence implements Sequence {
    private final Sequence result;

    public TransformingSequence(Sequence source, Function1 function, int kind) {
        this.result = kind == 0 ? SequencesKt.filter(source, function) : SequencesKt.map(source, function);
    }

    @Override
    public Iterator iterator() {
        return result.iterator();
    }
}

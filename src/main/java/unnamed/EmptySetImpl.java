package unnamed;

import java.util.Collections;
import java.util.Set;

final class EmptySetImpl {
    public static final Set INSTANCE = Collections.emptySet();

    private EmptySetImpl() {
    }
}

package unnamed;

import java.util.Objects;

public final class NullChecks {
    private NullChecks() {
    }

    public static void checkNotNull(Object value, String name) {
        Objects.requireNonNull(value, name);
    }
}

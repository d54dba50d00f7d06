package unnamed;

import com.google.common.base.Preconditions;

public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static void checkArgument(boolean condition) {
        Preconditions.checkArgument(condition);
    }
}

/*
 * Returns TRUE for any non-null value, so used as a filter it drops null rows.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/** Keeps the non-null elements. */
final class DistributorFilter implements Function1<Object, Boolean> {
    DistributorFilter(int kind) {
    }

    @Override
    public Boolean invoke(Object value) {
        return value != null;
    }
}

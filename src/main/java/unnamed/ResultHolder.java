/*
 * Pairs an int kind with a payload chosen by the constructor: a list (kind 0), a list holding one
 * null (kind 1), or a non-null source or item array with a kind given by the caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public final class ResultHolder {
    public final int kind;
    public final Object json;

    public ResultHolder(ArrayList arrayList) {
        this.kind = 0;
        this.json = arrayList;
    }

    public ResultHolder(ResultSource source, int kind) {
        Checks.notNull(source);
        this.json = source;
        this.kind = kind;
    }

    public ResultHolder() {
        this.kind = 1;
        this.json = Collections.singletonList(null);
    }

    public ResultHolder(int kind, ResultItem[] items) {
        this.kind = kind;
        this.json = items;
    }
}

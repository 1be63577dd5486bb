// Stand-in for WorkManager 1.0.0-alpha (androidx.work), which no registry here serves: runs enqueued workers off the main thread.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

/** The input of a worker: string values by key. */
public final class Data {
    private final Map<String, String> values;

    private Data(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, String> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}

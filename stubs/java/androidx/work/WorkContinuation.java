// Stand-in for WorkManager 1.0.0-alpha (androidx.work), which no registry here serves: runs enqueued workers off the main thread.
package androidx.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A chain of requests: each runs only after the one before it succeeded. */
public final class WorkContinuation {
    private final WorkManager workManager;
    private final List<OneTimeWorkRequest> chain;

    WorkContinuation(WorkManager workManager, List<OneTimeWorkRequest> chain) {
        this.workManager = workManager;
        this.chain = chain;
    }

    public WorkContinuation then(OneTimeWorkRequest... next) {
        List<OneTimeWorkRequest> longer = new ArrayList<>(chain);
        longer.addAll(Arrays.asList(next));
        return new WorkContinuation(workManager, longer);
    }

    public void enqueue() {
        workManager.run(chain);
    }
}

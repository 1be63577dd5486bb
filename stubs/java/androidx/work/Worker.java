// Stand-in for WorkManager 1.0.0-alpha (androidx.work), which no registry here serves: runs enqueued workers off the main thread.
package androidx.work;

import android.content.Context;

/** A unit of background work, built through its no-arg constructor. */
public abstract class Worker {
    public enum Result {
        SUCCESS, FAILURE, RETRY
    }

    private Context applicationContext;
    private Data inputData;

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final Data getInputData() {
        return inputData;
    }

    final void setUp(Context context, Data data) {
        applicationContext = context;
        inputData = data;
    }
}

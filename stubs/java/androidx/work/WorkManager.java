// Stand-in for WorkManager 1.0.0-alpha (androidx.work), which no registry here serves: runs enqueued workers off the main thread.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs enqueued workers on a background thread, with the application context it was started with. */
public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "work-manager");
        t.setDaemon(true);
        return t;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized WorkManager getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("WorkManager needs the application context", e);
        }
        if (instance == null || instance.context != app) {
            instance = new WorkManager(app);
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest... requests) {
        for (OneTimeWorkRequest request : requests) {
            run(new ArrayList<>(Arrays.asList(request)));
        }
    }

    public WorkContinuation beginWith(OneTimeWorkRequest... requests) {
        return new WorkContinuation(this, new ArrayList<>(Arrays.asList(requests)));
    }

    void run(List<OneTimeWorkRequest> chain) {
        executor.execute(() -> {
            for (OneTimeWorkRequest request : chain) {
                Worker.Result result;
                try {
                    Worker worker = request.workerClass.getDeclaredConstructor().newInstance();
                    worker.setUp(context, request.inputData);
                    result = worker.doWork();
                } catch (Exception e) {
                    Log.e(TAG, "Worker " + request.workerClass.getName() + " failed", e);
                    result = Worker.Result.FAILURE;
                }
                // RETRY ends the chain here just as FAILURE does, and nothing runs again, unlike
                // WorkManager, which schedules a worker that returns RETRY to run again after a
                // backoff.
                if (result != Worker.Result.SUCCESS) {
                    return;
                }
            }
        });
    }
}

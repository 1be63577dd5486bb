// Stand-in for WorkManager 1.0.0-alpha (androidx.work), which no registry here serves: runs enqueued workers off the main thread.
package androidx.work;

/** A worker class to run once, with its input. */
public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Data inputData;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}

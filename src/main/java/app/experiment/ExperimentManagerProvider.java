package app.experiment;

public abstract class ExperimentManagerProvider {
    /**
     * Creates the single WorkerPool on first use.
     */
    public static WorkerPool getInstance() {
        if (WorkerPool.instance == null) {
            synchronized (WorkerPool.instanceLock) {
                // Checked again inside the lock so a thread that waited does not replace an
                // instance created meanwhile.
                if (WorkerPool.instance == null) {
                    WorkerPool.instance = new WorkerPool();
                }
            }
        }
        return WorkerPool.instance;
    }
}

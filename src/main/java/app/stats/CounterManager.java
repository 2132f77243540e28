package app.stats;

/** Event counters and their quota level (written out by the upgrade issue). */
public final class CounterManager {
    private static final CounterManager INSTANCE = new CounterManager();

    public static CounterManager getInstance() {
        return INSTANCE;
    }

    public void reportLevel(int level) {
    }

    public void refreshLevel() {
    }
}

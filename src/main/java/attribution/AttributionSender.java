package attribution;

/** Attribution reports. (Thin entry until the activation issue lands.) */
public final class AttributionSender {
    private static volatile boolean enabled = true;

    private AttributionSender() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}

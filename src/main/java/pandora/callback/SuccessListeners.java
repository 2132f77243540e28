/*
 * Groups two callback interfaces that differ only in the type of value they deliver.
 */
package pandora.callback;

/**
 * Listener types of the forwarders in this package: a plain boolean or int success value.
 */
public interface SuccessListeners {
    interface BoolSuccessListener {
        void onSuccess(boolean value);
    }

    interface IntSuccessListener {
        void onSuccess(int value);
    }
}

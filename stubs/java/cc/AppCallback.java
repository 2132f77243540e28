// Stand-in for a Flutter-side callback type that App keeps (App.callback); no member of it is called.
package cc;

public interface AppCallback {
}

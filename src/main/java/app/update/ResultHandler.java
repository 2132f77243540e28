/*
 * Implementations cast the target themselves, as FallbackHandler does with Context.
 */
package app.update;

/** One action of the prompt (its target is the Context it runs in); true when it was handled. */
public interface ResultHandler {
    boolean handle(Object target);
}

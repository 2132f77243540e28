/*
 * Enum whose only constant, NONE, is the answer SwitchKeys.Resolver always gives.
 */
package remoteconfig;

/** Kinds of switch a "module_m_b_a" key can name. */
public enum SwitchType {
    NONE
}

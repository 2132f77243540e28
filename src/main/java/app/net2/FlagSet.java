/*
 * Mutable flag set packed into one long; each argument is a mask that is ORed in or tested, not a
 * bit index.
 */
package app.net2;

public class FlagSet {

  public static final FlagSet EMPTY = empty();
  public long bits;

  public FlagSet(long bits) {
    this.bits = bits;
  }

  public static FlagSet newEmpty() {
    return new FlagSet(0L);
  }

  public static FlagSet empty() {
    return newEmpty();
  }

  public FlagSet addBit(int position) {
    this.bits |= (long) position;
    return this;
  }

  /**
   * True only if every bit of the mask is set: bits 5 gives true for 4, false for 6.
   */
  public boolean hasBit(int position) {
    return (bits & (long) position) == (long) position;
  }
}

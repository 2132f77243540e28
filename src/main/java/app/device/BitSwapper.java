package app.device;

public abstract class BitSwapper {
    public static String decodeToString(byte[] bytes) {
        return new String(swapNibbles(bytes));
    }

    /**
     * Swaps the high and low four bits of each byte, e.g. 0x12 becomes 0x21. Applying it twice
     * restores the input. The "& 15" after the shift drops sign-extension bits.
     */
    public static byte[] swapNibbles(byte[] bytes) {
        byte[] swapped = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            swapped[i] = (byte) (((b & 15) << 4) | ((b >> 4) & 15));
        }
        return swapped;
    }
}

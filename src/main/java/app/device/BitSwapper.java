package app.device;

public abstract class BitSwapper {
    public static String decodeToString(byte[] bArr) {
        return new String(swapNibbles(bArr));
    }

    /**
     * Swaps the high and low four bits of each byte, e.g. 0x12 becomes 0x21. Applying it twice
     * restores the input. The "& 15" after the shift drops sign-extension bits.
     */
    public static byte[] swapNibbles(byte[] bArr) {
        byte[] bArr2 = new byte[bArr.length];
        for (int i = 0; i < bArr.length; i++) {
            byte b = bArr[i];
            bArr2[i] = (byte) (((b & 15) << 4) | ((b >> 4) & 15));
        }
        return bArr2;
    }
}

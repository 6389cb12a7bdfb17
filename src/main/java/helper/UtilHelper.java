/*
 * Converts between big-endian byte arrays, int and long values, and arrays of 0/1 bits. The
 * bit-array conversions pass through an int, so they carry at most 32 bits.
 */
package helper;

import java.math.BigInteger;
import java.util.Arrays;

public class UtilHelper {

    /**
     * 
     * Combines the bytes, most significant first, into an int.
     * 
     * @param b
     *            byte[]
     * @return int
     */
    public static int byteArrayToInt(byte[] b) {
        int ret = 0;
        for (int i = 0; i < b.length; i++) {
            ret <<= 8;
            // Masking with 0xFF stops a negative byte from sign-extending; after more than four
            // bytes the earliest ones shift out, e.g. {0x01,0x02} gives 258.
            ret |= b[i] & 0xFF;
        }
        return ret;
    }

    /**
     * 
     * Convert a byte to char.
     * 
     * @param c
     *            byte
     * @return
     */
    public static char byteToChar(final byte c) {
        // The mask inside byteArrayToInt makes byte -1 become char 255.
        return (char) byteArrayToInt(new byte[] { c });
    }

    public static long byteArrayToUnsignedLong(byte[] input) {
        // Signum 1 reads the bytes as an unsigned magnitude; longValue keeps only the low 64 bits.
        return new BigInteger(1, input).longValue();
    }

    public static int byteArrayToUnsignedInt(byte... input) {
        return new BigInteger(1, input).intValue();
    }

    public static byte[] longToByteArray(final long input, final int width) {
        byte[] b = new byte[width];
        for (int n = 0; n < width; n++) {
            if (n > 7) {
                b[width - 1 - n] = 0;
            } else {
                // The last element gets the least significant byte, e.g. input 258 with width 3
                // gives {0,1,2}; when width is under 8, the high bytes are dropped.
                b[width - 1 - n] = (byte) (input >>> (n * 8));
            }
        }
        return b;
    }

    public static byte[] unsignedIntToByteArray(long in) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i takes bits 24-8i through 31-8i, so 258 gives {0,0,1,2}.
            b[i] = (byte) (in >> ((4 - i - 1) * 8));
            b[i] &= 0xFF; // keep only lower 8 bits
        }
        return b;
    }

    public static byte[] intToByteArray(final int input, final int width) {
        byte[] b = new byte[width];
        for (int n = 0; n < width; n++) {
            if (n > 3) {
                b[width - 1 - n] = 0;
            } else {
                b[width - 1 - n] = (byte) (input >>> (n * 8));
            }
        }
        return b;
    }

    public static byte[] bitArrayToByteArray(int[] bitArray) {
        // The width rounds the bit count up to whole bytes, e.g. 9 bits gives 2 bytes.
        return intToByteArray(bitArrayToInt(bitArray), ((bitArray.length + 7) / 8));
    }

    public static int[] byteArrayToBitArray(byte[] byteArray) {
        return intToBitArray(byteArrayToUnsignedInt(byteArray), byteArray.length * 8);
    }

    public static int bitArrayToInt(int... bits) {
        int ret = 0;
        // The last element weighs 1 and the first weighs most, so {1,0,1} gives 5.
        for (int i = bits.length - 1, j = 0; i > -1; i--)
            ret += bits[i] * BigInteger.ONE.shiftLeft(j++).intValue();
        return ret;
    }

    public static int[] intToBitArray(final int n, final int len) {
        String binaryString = Integer.toBinaryString(n);
        int[] ret = new int[len];
        Arrays.fill(ret, 0);

        // The binary string is copied from its end into ret from the right, e.g. n=5, len=4 gives
        // {0,1,0,1}; the c<0 check drops high bits when len is too short.
        for (int c = len - 1, i = binaryString.length() - 1; i >= 0; ) {
            if (c < 0) {
                break;
            }
            if (binaryString.charAt(i--) == '1') {
                ret[c] = 1;
            }
            c--;
        }
        return ret;
    }
}

/*
 * Stores a set of non-negative bit indices as one BigInteger. It converts that set to and from
 * index collections, Flags, and Base64 text of the value's two's-complement bytes. fromIndices and
 * toIndices undo each other for non-negative indices. toBase64 and fromBase64 pair up the same
 * way, except that null and the all-ones value ALL are written as an empty string.
 */
package marketdata;

import android.util.Base64;

import app.Base64Codec;
import app.LogUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Bitmask
{
    /**
     * In two's complement -1 has every bit set, and isSet treats any mask holding this value the
     * same as ALL.
     */
    private static final BigInteger MINUS_ONE = BigInteger.valueOf(-1);

    public static final Bitmask EMPTY = new Bitmask(BigInteger.ZERO);
    public static final Bitmask ALL = new Bitmask(MINUS_ONE);

    private final BigInteger value;

    Bitmask(BigInteger integer)
    {
        this.value = integer;
    }

    /**
     * Null, ALL and any mask equal to -1 give an empty string. Every other mask, EMPTY included,
     * is encoded from toByteArray, through android's Base64 when withCrash is true and through
     * Base64Codec otherwise.
     */
    public static String toEncoded(Bitmask instance, boolean withCrash)
    {
        String out;
        if (!isSet(instance))
        {
            out = "";
        }
        else
        {
            byte[] array = (withCrash ? Base64.encode(instance.toByteArray(), Base64.NO_WRAP) : Base64Codec.encode(instance.toByteArray()));

            String s = new String(array);
            out = s;
        }
        return out;
    }

    public static Bitmask fromBase64(String in)
    {
        // Empty text gives null rather than EMPTY. The decoded bytes are read as a big-endian
        // two's-complement number, matching what toBase64 writes.
        return (LogUtils.isEmptyText(in) ? null : new Bitmask(new BigInteger(Base64.decode(in, Base64.NO_WRAP))));
    }

    public boolean testBit(int bitIndex)
    {
        boolean out;
        // Indices greater than bitLength return false without consulting the value.
        if ((bitIndex < 0 || this.value.bitLength() < bitIndex))
        {
            out = false;
        }
        else
        {
            out = this.value.testBit(bitIndex);
        }
        return out;
    }

    public static String toBase64(Bitmask bitmask)
    {
        return toEncoded(bitmask, true);
    }

    public byte[] toByteArray()
    {
        return this.value.toByteArray();
    }

    public static Bitmask fromFlags(Flags in)
    {
        return fromIndices(in.getValues());
    }

    public static Bitmask fromIndices(Collection<Integer> indices)
    {
        int maxIndex = -1;

        for (Integer next : indices)
        {
            maxIndex = (next > maxIndex ? next : maxIndex);
        }

        Bitmask out;
        // Negative indices are ignored, so a collection that is empty or holds only negative
        // indices leaves maxIndex at -1 and yields EMPTY.
        if (maxIndex < 0)
        {
            out = Bitmask.EMPTY;
        }
        else
        {
            // bitLoad is maxIndex/8 rounded up, and the extra byte keeps the leading byte zero
            // whenever the top bit would be bit 7, so the BigInteger stays positive. For example,
            // {3, 9} gives maxIndex 9, bitLoad 2, bytes [0x00, 0x02, 0x08], and the value 520 =
            // 2^9 + 2^3.
            int bitLoad = (maxIndex % 8 > 0 ? (maxIndex / 8) + 1 : (maxIndex / 8));
            int byteLoad = bitLoad + 1;

            byte[] array = new byte[byteLoad];

            for (Integer next : indices)
            {
                if (next >= 0)
                {
                    int byteIndex = next / 8;
                    byte bitIndex = (byte)(next % 8);
                    // Byte 0 is the most significant, so index n lands in the byte n/8 places from
                    // the end. A duplicate index just sets the same bit again.
                    array[array.length -1 - byteIndex] |= (0x1 << bitIndex);
                }
            }

            out = new Bitmask(new BigInteger(array));
        }

        return out;
    }

    public static List<Integer> toIndices(Bitmask instances)
    {
        List<Integer> out = new ArrayList();

        byte[] array = instances.toByteArray();

        // Reading from the last byte up yields indices in ascending order. For 520 the bytes
        // [0x02, 0x08] give 3 and then 9.
        for (int j = array.length-1; j > -1; j--)
        {
            for (byte k = 0; k < 8; ++k)
            {
                if (((array[j] >> k) & 0x01) == 1)
                {
                    // bytes indices from right to left
                    int index = (array.length - j - 1) * 8 + k;
                    out.add(index);
                }
            }
        }

        return out;
    }

    public static boolean isSet(Bitmask bitmask)
    {
        // EMPTY counts as set; only null or an all-ones mask does not.
        return (bitmask != null && bitmask != ALL && !MINUS_ONE.equals(bitmask.value));
    }

    @Override
    public boolean equals(Object in)
    {
        boolean out;
        if (in == this)
        {
            out = true;
        }
        else if (!(in instanceof Bitmask))
        {
            out = false;
        }
        else
        {
            Bitmask other = (Bitmask) in;
            // Masks compare by numeric value, so two instances built separately from the same
            // indices are equal.
            out = LogUtils.equalsNullSafe(this.value, other.value);
        }

        return out;
    }
}

/*
 * Writes a tar-style archive to a wrapped output stream. Each entry is a 512-byte header built by
 * buildHeader, then the entry's bytes copied in 512-byte blocks, with the last block zero-padded.
 * Numeric header fields are written in octal by toRadixString, and the checksum is computed only
 * after every other field is set. Any number of entries may be written, but finish must come last,
 * because it appends two zero blocks and closes the stream.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarWriter {

    private OutputStream out;

    private static final char[] DIGITS_BASE36 = new char[]{
        '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f', 'g', 'h',
        'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y', 'z'
    };

    public TarWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes an entry.
     *
     * @param data data
     * @param name name
     * @throws IOException When one of the string, byte, etc. component cannot be written.
     */
    public void writeEntry(byte[] data, String name) throws IOException {
        writeEntryData(new ByteArrayInputStream(data), data.length, name, 0);
    }

    /**
     * Writes an entry.
     *
     * @param in   input
     * @param size size
     * @param name name
     * @throws IOException When one of the string, byte, etc. component cannot be written.
     */
    public void writeEntry(InputStream in, long size, String name) throws IOException {
        // The size goes into the header as given; writeEntryData then reads the stream to its end
        // and closes it.
        writeEntryData(in, size, name, 0);
    }

    /**
     * Every entry gets modification time 0, because both public callers pass 0 for date.
     */
    private void writeEntryData(InputStream data, long size, String name, long date) throws IOException {
        //create header
        byte[] header;
        header = buildHeader(name, size, date);
        //write header
        out.write(header);
        out.flush();
        //write data
        copyData(data);
        data.close();
    }

    public void finish() throws IOException {
        byte[] buffer = new byte[512];
        out.write(buffer);
        out.write(buffer);
        out.flush();
        out.close();
    }

    private void copyData(InputStream data) throws IOException {
        final byte[] buffer = new byte[512];
        int count;
        while ((count = data.read(buffer)) != -1) {
            // a short read is topped up from the stream, so only the last block is zero padded
            int more;
            while (count < buffer.length && (more = data.read(buffer, count, buffer.length - count)) != -1) {
                count += more;
            }
            out.write(buffer);
            out.flush();
            // Zeroing after each write means the bytes past a short final read are zero rather
            // than left over from the previous block.
            fill(buffer, (byte) 0);
        }
    }

    private static byte[] buildHeader(String name, long size, long date) {
        byte[] buffer = new byte[512];
        byte[] name1, mode, uid, gid;
        name1 = new byte[100];
        // Empty arrays make copyBytes copy nothing, so the mode, uid and gid fields stay zero.
        mode = new byte[0];
        uid = new byte[0];
        gid = new byte[0];
        byte[] size1 = new byte[12];
        byte[] time = new byte[12];
        byte[] checksum = new byte[8];
        {
            //name
            copyBytes(name1, name.getBytes(), 0);
            // Names longer than 100 bytes are cut off, because copyBytes stops at the end of
            // name1.
            copyBytes(buffer, name1, 0);

            //mode, uid, gid
            copyBytes(buffer, mode, 100);
            copyBytes(buffer, uid, 108);
            copyBytes(buffer, gid, 116);

            //size
            String spaceSize = toRadixString(size, 3);
            fill(size1, (byte) ' ');
            // Right-aligns the octal digits and leaves the final byte a space; for size 1000, the
            // digits "1750" start at offset 12-4-1=7 and fill bytes 7 to 10.
            copyBytes(size1, spaceSize.getBytes(), size1.length - spaceSize.length() - 1);
            copyBytes(buffer, size1, 124);

            //time
            String timeString = toRadixString(date, 3);
            fill(time, (byte) ' ');
            copyBytes(time, timeString.getBytes(), time.length - timeString.length() - 1);
            copyBytes(buffer, time, 136);

            //typeflag
            buffer[156] = '0';

            //checksum
            fill(checksum, (byte) ' ');
            copyBytes(buffer, checksum, 148);
            //checksum over buffer with the checksum field set to spaces
            writeChecksum(buffer, checksum);
            copyBytes(buffer, checksum, 148);

            //return
            return buffer;
        }
    }


    //tools

    private static void fill(byte[] array, byte toByte) {
        for (int i = 0, j = array.length; i < j; ++i) {
            array[i] = toByte;
        }
    }

    private static void copyBytes(byte[] to, byte[] from, int offset) {
        // Stops at whichever array ends first, so input that doesn't fit is truncated without any
        // error.
        for (int i = 0; i < from.length && offset + i < to.length; ++i) {
            to[offset + i] = from[i];
        }
    }

    private static void writeChecksum(byte[] buffer, byte[] checksum) {
        int checksum1 = 0;
        for (int i = 0; i < buffer.length; ++i) {
            checksum1 += buffer[i];
        }
        String checksumString = Integer.toOctalString(checksum1);
        copyBytes(
                checksum,
                checksumString.getBytes(),
                checksum.length - 2 - checksumString.length()
        );
        // The octal digits end two bytes before the field end, so byte 6 keeps its space from the
        // earlier fill and byte 7 becomes NUL.
        checksum[checksum.length - 1] = 0x00;
    }

    private static String toRadixString(long value, int shiftBits) {
        final int capacity = 64;
        char[] buf = new char[capacity];
        int offset = capacity;
        // For shiftBits 3 the mask is 7, so each pass takes one octal digit: 1000 gives 0, 5, 7,
        // 1, read back as "1750". The do-while yields "0" for value 0, and the unsigned shift lets
        // the loop end.
        long mask = (1 << shiftBits) - 1;
        do {
            buf[--offset] = DIGITS_BASE36[(int) (value & mask)];
            value >>>= shiftBits;
        }
        while (value != 0);
        return new String(buf, offset, capacity - offset);
    }

}

package app;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The tar archive of the log upload. */
public class TarWriterTest {

    /** A stream that hands its bytes over in two reads still gives one block holding them all. */
    @Test
    public void entryReadInPartsFillsOneBlock() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("hello ".getBytes()),
                new ByteArrayInputStream("world".getBytes()));
        new TarWriter(out).writeEntry(in, 11, "app.log");

        byte[] block = Arrays.copyOf("hello world".getBytes(), 512);
        assertArrayEquals(block, Arrays.copyOfRange(out.toByteArray(), 512, out.size()));
    }
}

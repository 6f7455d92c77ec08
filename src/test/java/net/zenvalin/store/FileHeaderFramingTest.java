package net.zenvalin.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The ptpfile message header: 36 zero-padded ASCII bytes "ptpfile TAB 0.0 TAB label TAB status
 * TAB format TAB length LF LF", a text payload carrying a trailing NUL, and a read side that
 * accepts the header only when the payload length matches.
 */
public class FileHeaderFramingTest {

    @Test
    public void commandHeaderAndPayloadFollowTheFormat() throws Exception {
        FileHeader out = new FileHeader();
        out.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
        out.setStatus(StatusCode.SUCCESS);
        out.setText("chkalive\n");
        assertTrue(out.syncHeader(false));

        byte[] expected = Arrays.copyOf("ptpfile\t0.0\t1\t0\t0\t10\n\n".getBytes("US-ASCII"), 36);
        assertArrayEquals(expected, out.getHeader());
        assertArrayEquals("chkalive\n\0".getBytes("UTF-8"), out.getRawPayload());

        FileHeader in = new FileHeader();
        System.arraycopy(out.getHeader(), 0, in.getHeader(), 0, 36);
        assertEquals(10, in.parseHeaderLength());
        assertEquals("1", in.getLabel());
        assertEquals(ContentType.TEXT, in.getFormat());
        assertFalse(in.syncHeader(true));
        in.setPayload(out.getRawPayload());
        assertTrue(in.syncHeader(true));
        assertEquals("chkalive\n", in.getText());

        in.clear();
        assertEquals(-1, in.parseHeaderLength());
    }
}

package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The field cipher (TextUtil over NetUtil's packet cipher): what one side encrypts with a key and
 * seed the other side decrypts with the same ones, and a wrong key gives nothing readable.
 */
public class TextUtilCryptTest {

    @Test
    public void encryptedTextDecryptsOnlyWithTheSameKey() {
        String hex = TextUtil.cryptString("pass wörd", "device-secret", "seed-42", true);
        assertTrue(hex.matches("[0-9a-f]+"));
        assertEquals(0, hex.length() % 32);
        assertFalse(hex.contains(TextUtil.toHexString("pass".getBytes(), 0, 4)));

        assertEquals("pass wörd", TextUtil.cryptString(hex, "device-secret", "seed-42", false));
        assertEquals("pass wörd", TextUtil.cryptTextWithKey(TextUtil.cryptTextWithKey("pass wörd", "k", true), "k", false));
        assertFalse("pass wörd".equals(TextUtil.cryptString(hex, "device-secreT", "seed-42", false)));
        assertFalse("pass wörd".equals(TextUtil.cryptString(hex, "device-secret", "seed-43", false)));
    }
}

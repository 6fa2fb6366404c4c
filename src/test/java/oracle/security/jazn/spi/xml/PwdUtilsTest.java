/*
 * Checks a round trip through PwdUtils: the stored form is "{903}" followed by
 * ChecksumHelper.encAsc of the UTF-8 bytes, and reading it back returns the non-ASCII original. A
 * leading "!" makes the rest be returned literally even when it starts with "{903}", and text
 * without the prefix comes back unchanged.
 */
package oracle.security.jazn.spi.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The {903} obfuscation of passwords in the JAAS XML files. */
class PwdUtilsTest
{
    @Test
    void obfuscatesAndReadsBack()
    {
        String obfuscated = PwdUtils.obfuscatePwd("pässwörd");
        assertEquals("{903}" + ChecksumHelper.encAsc("pässwörd".getBytes(StandardCharsets.UTF_8)), obfuscated);
        assertEquals("pässwörd", PwdUtils.deobfuscatePwd(obfuscated));
        assertEquals("{903}clear", PwdUtils.deobfuscatePwd("!{903}clear"));
        assertEquals("clear", PwdUtils.deobfuscatePwd("clear"));
    }
}

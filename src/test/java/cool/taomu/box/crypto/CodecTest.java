/*
 * Checks fixed outputs for the Md5, Sha1 and Base64 wrappers. An instance can also take another
 * instance as its input.
 */
package cool.taomu.box.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {

    @Test
    public void md5DigestsAndChains() {
        // The expected value is the standard MD5 digest of "abc", written as lowercase hex
        // characters, so encode returns hex text rather than raw digest bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new String(new Md5("abc".getBytes()).encode()));
        assertEquals("ec0405c5aef93e771cd80e0db180b88b",
                new String(new Md5(new Md5("abc".getBytes())).encode()));
    }

    @Test
    public void sha1DigestsAndChains() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(new Sha1("abc".getBytes()).encode()));
        assertEquals("9ef2bdeea2b1bae79b9ddb930427d0b2c880bdac",
                new String(new Sha1(new Sha1("abc".getBytes())).encode()));
    }

    @Test
    public void base64EncodesAndDecodesAcrossLineBreaks() {
        assertEquals("SGVsbG8gV29ybGQ=", new String(new Base64("Hello World".getBytes()).encode()));
        // The encoded input has newlines both inside and after the data, and decoding must still
        // return the original bytes.
        assertArrayEquals("Hello World".getBytes(), new Base64("SGVsbG8g\nV29ybGQ=\n".getBytes()).decode());
    }
}

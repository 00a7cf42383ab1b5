/*
 * Round-trips bytes through SimplePgp, encrypting with public key 1 and decrypting with private
 * key 1 and its passphrase, which are read as text from test resources.
 */
package cool.taomu.box.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class SimplePgpTest {

    private static String key(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return FileUtils.readFileToString(new File("src/test/resources/" + name), StandardCharsets.UTF_8);
    }

    @Test
    public void roundTripsBytes() throws Exception {
        byte[] data = "secret bytes".getBytes();
        byte[] cipher = new SimplePgp(data, key("publicKey1.txt")).encode();
        assertArrayEquals(data, new SimplePgp(cipher, key("privateKey1.txt"), "123456789").decode());
    }

    @Test
    public void roundTripsThroughBase64Chain() throws Exception {
        byte[] data = "secret bytes".getBytes();
        // Both sides wrap their input in Base64 instead of passing raw bytes. The test expects the
        // wrappings to cancel out across encode and decode, so the result equals the original
        // data.
        byte[] cipher = new SimplePgp(new Base64(data), key("publicKey1.txt")).encode();
        assertArrayEquals(data, new SimplePgp(new Base64(cipher), key("privateKey1.txt"), "123456789").decode());
    }
}

/*
 * Tests PgpUtils against armored key pairs from test resources, with Bouncy Castle registered once
 * before any test. Round trips must return the plaintext, and a wrong passphrase or altered
 * ciphertext must raise PGPException. Other checks capture standard output, watch the temp
 * directory and read back helper-written files.
 */
package cool.taomu.box.crypto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.junit.BeforeClass;
import org.junit.Test;

public class PgpUtilsTest {

    @BeforeClass
    public static void addProvider() {
        // Security.addProvider skips a provider that is already installed, so running this again
        // in another test class is harmless.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static String key(String name) throws Exception {
        return FileUtils.readFileToString(new File("src/test/resources/" + name), StandardCharsets.UTF_8);
    }

    @Test
    public void mainPrintsDecryptedLine() throws Exception {
        // The original stream is kept so the finally block restores it even if main throws.
        // Otherwise later test output would land in this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            PgpUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString("UTF-8").contains("result : Hello World!!!! "));
    }

    @Test
    public void decryptsWithoutIntegrityCheck() throws Exception {
        byte[] cipher = PgpUtils.encrypt("plain".getBytes(), key("publicKey1.txt"), false);
        assertArrayEquals("plain".getBytes(), PgpUtils.decrypt(cipher, key("privateKey1.txt"), "123456789"));
    }

    @Test
    public void encryptsToSubkeyOfSigningOnlyPrimary() throws Exception {
        // According to the test name, key pair 2 has a signing-only primary key, so encrypt must
        // find a usable encryption subkey in the ring.
        byte[] cipher = PgpUtils.encrypt("plain".getBytes(), key("publicKey2.txt"), true);
        assertArrayEquals("plain".getBytes(), PgpUtils.decrypt(cipher, key("privateKey2.txt"), "123456789"));
    }

    @Test
    public void encryptWritesNoTempFile() throws Exception {
        Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
        try (WatchService watcher = tmp.getFileSystem().newWatchService()) {
            tmp.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            PgpUtils.encrypt("secret".getBytes(), key("publicKey1.txt"), true);
            // Each poll waits up to two seconds, and the loop ends on the first null. Resetting
            // the key keeps later creations reported. Files from other processes may show up, but
            // only names ending in ".temp" fail the test.
            for (WatchKey k = watcher.poll(2, TimeUnit.SECONDS); k != null; k = watcher.poll(2, TimeUnit.SECONDS)) {
                for (WatchEvent<?> event : k.pollEvents()) {
                    assertFalse(event.context().toString().endsWith(".temp"));
                }
                k.reset();
            }
        }
    }

    @Test(expected = PGPException.class)
    public void refusesWrongPassphrase() throws Exception {
        byte[] cipher = PgpUtils.encrypt("plain".getBytes(), key("publicKey1.txt"), true);
        PgpUtils.decrypt(cipher, key("privateKey1.txt"), "wrong");
    }

    @Test(expected = PGPException.class)
    public void refusesTamperedCiphertext() throws Exception {
        byte[] cipher = PgpUtils.encrypt("plain".getBytes(), key("publicKey1.txt"), true);
        // Flipping the low bit of the last byte corrupts the message, so decryption must throw
        // instead of returning plaintext.
        cipher[cipher.length - 1] ^= 1;
        PgpUtils.decrypt(cipher, key("privateKey1.txt"), "123456789");
    }

    @Test
    public void createTempFileWritesBytesAndText() throws Exception {
        byte[] bytes = {0, 1, (byte) 0xff};
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(PgpUtils.CreateTempFile.create(bytes)));
        // The bytes are UTF-16 but are read back with the default charset. The test therefore
        // expects create to decode with the named charset and write the text in the default one.
        File text = PgpUtils.CreateTempFile.create("Hello".getBytes(StandardCharsets.UTF_16), "UTF-16");
        assertEquals("Hello", FileUtils.readFileToString(text, Charset.defaultCharset()));
    }
}

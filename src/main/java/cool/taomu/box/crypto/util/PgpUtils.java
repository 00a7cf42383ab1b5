/*
 * Encrypts and decrypts byte arrays as OpenPGP messages with BouncyCastle, and also provides small
 * temp-file helpers. Encryption picks the first encryption-capable public key, ZIP-compresses the
 * data into a literal packet and encrypts it with CAST5; decryption reverses this with a
 * passphrase-protected secret key and checks the integrity packet when one is present. Every
 * operation names the "BC" provider, so BouncyCastle must be registered with Security before any
 * call. Checked exceptions are rethrown through Exceptions.sneakyThrow instead of being declared.
 */
package cool.taomu.box.crypto.util;

import cool.taomu.box.crypto.Base64;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IteratorExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PgpUtils.class);

    /**
     * Round-trip demo that encrypts a fixed string with a public key read from test resources and
     * prints the binary ciphertext decoded as UTF-8. It then decrypts the ciphertext with the
     * matching private key and a fixed passphrase; both paths are relative to the working
     * directory.
     */
    public static void main(String[] args) {
        try {
            BouncyCastleProvider provider = new BouncyCastleProvider();
            Security.addProvider(provider);
            File keyFile = new File("src/test/resources/publicKey1.txt");
            String pk = FileUtils.readFileToString(keyFile, Charset.forName("UTF-8"));
            byte[] data = encrypt("Hello World!!!! ".getBytes(), pk, true);
            String text = new String(data, "UTF-8");
            InputOutput.println(text);

            File privateKeyFile = new File("src/test/resources/privateKey1.txt");
            String prk = FileUtils.readFileToString(privateKeyFile, Charset.forName("UTF-8"));
            byte[] d = decrypt(data, prk, "123456789");
            String result = new String(d, "UTF-8");
            InputOutput.println("result : " + result);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    /**
     * Decrypts an OpenPGP message, binary or ASCII-armored, with the secret key in privateKey that
     * matches one of its recipients, unlocked with password, and returns the literal data bytes.
     * Failures such as a wrong passphrase or a failed integrity check surface as the original PGP
     * or IO exception.
     */
    public static byte[] decrypt(byte[] data, String privateKey, String password) {
        try {
            byte[] result = null;
            {
                try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
                    InputStream input = PGPUtil.getDecoderStream(bais);
                    JcaPGPObjectFactory jpof = new JcaPGPObjectFactory(input);
                    Object o = jpof.nextObject();
                    PGPEncryptedDataList enc = null;
                    // The first object can be a marker or other leading packet, in which case the
                    // encrypted data list is expected as the next object.
                    if ((o instanceof PGPEncryptedDataList)) {
                        enc = ((PGPEncryptedDataList) o);
                    } else {
                        enc = (PGPEncryptedDataList) jpof.nextObject();
                    }
                    // The key text passes through Base64.decode, and the resulting bytes must
                    // parse as a secret key ring collection.
                    byte[] keyRingBytes = new Base64(privateKey.getBytes()).decode();
                    final JcaKeyFingerprintCalculator fingerprintCalculator = new JcaKeyFingerprintCalculator();
                    final PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(keyRingBytes, fingerprintCalculator);
                    final Iterator<PGPEncryptedData> edo = enc.getEncryptedDataObjects();
                    final Functions.Function1<PGPEncryptedData, Boolean> hasSecretKey = new Functions.Function1<PGPEncryptedData, Boolean>() {
                        @Override
                        public Boolean apply(final PGPEncryptedData k) {
                            try {
                                final PGPSecretKey secretKey = pgpSec.getSecretKey(((PGPPublicKeyEncryptedData) k).getKeyID());
                                return secretKey != null;
                            } catch (Throwable e) {
                                throw Exceptions.sneakyThrow(e);
                            }
                        }
                    };
                    // Chooses the first recipient entry, in message order, whose key ID has a
                    // secret key in the collection, so a message addressed to several held keys
                    // uses the earliest one.
                    PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) IteratorExtensions.<PGPEncryptedData>findFirst(edo, hasSecretKey);
                    final PGPSecretKey secKey = pgpSec.getSecretKey(pbe.getKeyID());
                    // The passphrase unlocks the stored secret key into a usable private key, and
                    // extractPrivateKey throws a PGPException when it does not match.
                    PBESecretKeyDecryptor decryptor =
                            new JcePBESecretKeyDecryptorBuilder()
                                    .setProvider("BC")
                                    .build(password.toCharArray());
                    final PGPPrivateKey sKey = secKey.extractPrivateKey(decryptor);
                    InputStream clear = pbe.getDataStream(
                            new JcePublicKeyDataDecryptorFactoryBuilder()
                                    .setProvider("BC")
                                    .build(sKey));
                    JcaPGPObjectFactory plain = new JcaPGPObjectFactory(clear);
                    Object message = plain.nextObject();
                    if (input != null) {
                        input.close();
                    }
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        // Encryption compresses before it encrypts, so the first decrypted object
                        // is usually a compressed packet, and its content is parsed again to reach
                        // the literal data.
                        if ((message instanceof PGPCompressedData)) {
                            PGPCompressedData pgpCompData = ((PGPCompressedData) message);
                            InputStream dataStream = pgpCompData.getDataStream();
                            JcaPGPObjectFactory fact = new JcaPGPObjectFactory(dataStream);
                            message = fact.nextObject();
                        }

                        // Only literal data is copied to out; the signature-list branches just
                        // log, so for those messages the returned array is empty.
                        if ((message instanceof PGPLiteralData)) {
                            Streams.pipeAll(((PGPLiteralData) message).getInputStream(), out);
                        } else if ((message instanceof PGPOnePassSignatureList)) {
                            LOG.info("encrypted message contains a signed message - not literal data.");
                        } else if ((message instanceof PGPSignatureList)) {
                            LOG.info("encrypted message contains a signed message - not literal data.");
                        }

                        // This check runs only after the literal stream has been read to the end,
                        // because verify covers the whole decrypted stream; a mismatch throws.
                        if (pbe.isIntegrityProtected()) {
                            if (!pbe.verify()) {
                                LOG.info("message failed integrity check");
                                throw new PGPException("message failed integrity check");
                            } else {
                                LOG.info("message integrity check passed");
                            }
                        } else {
                            LOG.info("no message integrity check");
                        }

                        result = out.toByteArray();
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            // sneakyThrow rethrows the caught Throwable itself, so callers receive checked PGP and
            // IO exceptions without any wrapping.
            throw Exceptions.sneakyThrow(e);
        }
    }

    /**
     * Collects the stream-based encrypt's binary, unarmored ciphertext into a new array.
     */
    public static byte[] encrypt(byte[] data, String publicKey, boolean withIntegrityCheck) {
        try {
            byte[] result = null;
            {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    PgpUtils.encrypt(data, publicKey, withIntegrityCheck, out);
                    result = out.toByteArray();
                }
            }
            return result;
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    /**
     * Encrypts data for the first encryption key in publicKey and writes a binary OpenPGP message
     * to out. The payload is built in memory: first a compressed literal packet in baos, then that
     * buffer is encrypted with its length known in advance. withIntegrityCheck adds the
     * modification detection packet that decrypt verifies.
     */
    public static void encrypt(byte[] data, String publicKey, boolean withIntegrityCheck, OutputStream out) {
        try {
            {
                // The key text passes through Base64.decode, and getDecoderStream also accepts the
                // result if it is still ASCII-armored.
                try (ByteArrayInputStream bais = new ByteArrayInputStream(new Base64(publicKey.getBytes()).decode())) {
                    InputStream input = PGPUtil.getDecoderStream(bais);
                    final JcaKeyFingerprintCalculator fingerprintCalculator = new JcaKeyFingerprintCalculator();
                    final PGPPublicKeyRingCollection pkrc = new PGPPublicKeyRingCollection(input, fingerprintCalculator);
                    final Functions.Function1<PGPPublicKeyRing, Boolean> hasEncryptionKey = (PGPPublicKeyRing keyRing) -> {
                        final Functions.Function1<PGPPublicKey, Boolean> isEncryptionKey = (PGPPublicKey key) -> {
                            return key.isEncryptionKey();
                        };
                        Iterator<PGPPublicKey> publicKeys = keyRing.getPublicKeys();
                        PGPPublicKey firstEncryptionKey = IteratorExtensions.<PGPPublicKey>findFirst(publicKeys, isEncryptionKey);
                        return firstEncryptionKey != null;
                    };
                    Iterator<PGPPublicKeyRing> keyRings = pkrc.getKeyRings();
                    // Takes the first ring holding any encryption-capable key, then that ring's
                    // first such key, so a ring with a signing-only primary key encrypts to its
                    // encryption subkey.
                    PGPPublicKeyRing keyRing = IteratorExtensions.<PGPPublicKeyRing>findFirst(keyRings, hasEncryptionKey);
                    final PGPPublicKey encKey = IteratorExtensions.<PGPPublicKey>findFirst(keyRing.getPublicKeys(), (PGPPublicKey key) -> key.isEncryptionKey());
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        PGPCompressedDataGenerator cdg = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
                        // The packets nest as ZIP-compressed data around a binary literal packet
                        // that carries the console name, data.length and the current time.
                        try (OutputStream lout = new PGPLiteralDataGenerator().open(cdg.open(baos), PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, data.length, new Date())) {
                            lout.write(data);
                        }
                        // Closing the literal stream and then the compressor flushes both packets
                        // into baos, and only after that does toByteArray hold the complete
                        // message.
                        cdg.close();
                        byte[] bytes = baos.toByteArray();
                        // The session key is generated with a fresh SecureRandom for CAST5 and is
                        // then encrypted to encKey by the added key encryption method.
                        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                                new JcePGPDataEncryptorBuilder(PGPEncryptedData.CAST5)
                                        .setWithIntegrityPacket(withIntegrityCheck)
                                        .setSecureRandom(new SecureRandom())
                                        .setProvider("BC"));
                        encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("BC"));
                        // The stream is opened for exactly bytes.length bytes, so the whole buffer
                        // is written in one call before it closes.
                        try (OutputStream cout = PgpUtils.encGenOpen(encGen, out, bytes)) {
                            cout.write(bytes);
                        }
                    }

                }
            }
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    private static OutputStream encGenOpen(PGPEncryptedDataGenerator encGen, OutputStream out, byte[] bytes) {
        try {
            return encGen.open(out, bytes.length);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }


    /**
     * Each create writes to a new file in the default temporary directory, named with a random
     * UUID prefix and a .temp suffix, which is deleted only when the JVM exits normally.
     */
    public static class CreateTempFile {

        /**
         * Decodes content with the named charset and writes the text through FileWriter, which
         * uses the platform default charset, so the file's bytes can differ from content; an
         * unknown charset name throws.
         */
        public static File create(byte[] content, String charset) {
            File temp = null;
            {
                Charset charsetObj = Charset.forName(charset);
                String text = new String(content, charsetObj);
                temp = CreateTempFile.create(text);
            }

            return temp;
        }

        public static File create(String content) {
            try {
                File result = null;
                {
                    final String tempName = UUID.randomUUID().toString();
                    final File temp = File.createTempFile(tempName, ".temp");
                    temp.deleteOnExit();
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(temp))) {
                        bw.write(content);
                    }
                    result = temp;
                }
                return result;
            } catch (Throwable e) {
                throw Exceptions.sneakyThrow(e);
            }
        }

        /**
         * Writes the bytes unchanged, without the text round trip of the charset overload.
         */
        public static File create(byte[] content) {
            try {
                File result = null;
                {
                    final String tempName = UUID.randomUUID().toString();
                    final File temp = File.createTempFile(tempName, ".temp");
                    temp.deleteOnExit();
                    FileUtils.writeByteArrayToFile(temp, content);
                    result = temp;
                }
                return result;
            } catch (Throwable e) {
                throw Exceptions.sneakyThrow(e);
            }
        }
    }

}

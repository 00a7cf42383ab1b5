/*
 * Adapts PgpUtils to the chainable ICrypto step, where key is a public key for encode, or a
 * private key with pass as its passphrase for decode. With an inner step, encode encrypts the
 * inner step's encode output, while decode decrypts the inner step's stored data and then runs
 * that step's decode.
 */
package cool.taomu.box.crypto;

import cool.taomu.box.crypto.util.PgpUtils;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class SimplePgp extends AbsCrypto {

    private String key;

    private String pass;

    public SimplePgp(byte[] src, String publicKey) {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Registers BouncyCastle so PgpUtils can find the "BC" provider; addProvider leaves an
        // already installed provider in place, so building several instances adds no duplicate.
        Security.addProvider(provider);
        this.src = src;
        this.key = publicKey;
    }

    public SimplePgp(byte[] src, String privateKey, String passwd) {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);
        this.src = src;
        this.key = privateKey;
        this.pass = passwd;
    }

    public SimplePgp(ICrypto c, String publicKey) {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);
        this.c = c;
        this.key = publicKey;
    }

    public SimplePgp(ICrypto c, String privateKey, String passwd) {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);
        this.c = c;
        this.key = privateKey;
        this.pass = passwd;
    }

    @Override
    public byte[] decode() {
        if (c != null) {
            byte[] bytes = PgpUtils.decrypt(c.getData(), key, pass);
            // The plaintext replaces the inner step's data, so its decode runs on the decrypted
            // bytes and the wrapped object is changed.
            c.setData(bytes);
            return c.decode();
        }
        return PgpUtils.decrypt(this.src, key, pass);
    }

    @Override
    public byte[] encode() {
        if (c != null) {
            // Integrity protection is always requested, and the output is binary OpenPGP, not
            // ASCII armor.
            return PgpUtils.encrypt(c.encode(), key, true);
        }
        return PgpUtils.encrypt(this.src, key, true);
    }

    @Pure
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Pure
    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

}

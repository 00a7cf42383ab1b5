/*
 * Hashes bytes to SHA-1 as 40 lowercase hex characters returned as bytes; given an inner ICrypto,
 * it hashes that step's encode output instead of src, so hashing steps can be nested.
 */
package cool.taomu.box.crypto;

import org.apache.commons.codec.digest.DigestUtils;

public class Sha1 extends AbsCrypto {

    public Sha1(byte[] src) {
        this.src = src;
    }

    public Sha1(ICrypto c) {
        this.c = c;
    }

    @Override
    public byte[] decode() {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");
    }

    @Override
    public byte[] encode() {
        if (c != null) {
            return DigestUtils.sha1Hex(c.encode()).getBytes();
        } else {
            return DigestUtils.sha1Hex(this.src).getBytes();
        }
    }

}

/*
 * Hashes bytes to MD5 as 32 lowercase hex characters returned as bytes; given an inner ICrypto, it
 * hashes that step's encode output instead of src, so Md5 over Sha1 hashes a 40-character hex
 * string.
 */
package cool.taomu.box.crypto;

import org.apache.commons.codec.digest.DigestUtils;

public class Md5 extends AbsCrypto {

    public Md5(byte[] src) {
        this.src = src;
    }

    public Md5(ICrypto c) {
        this.c = c;
    }

    @Override
    public byte[] decode() {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");
    }

    @Override
    public byte[] encode() {
        if (c != null) {
            return DigestUtils.md5Hex(c.encode()).getBytes();
        } else {
            return DigestUtils.md5Hex(this.src).getBytes();
        }
    }


}

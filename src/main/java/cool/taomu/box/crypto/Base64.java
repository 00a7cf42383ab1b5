/*
 * Turns the held bytes into Base64 text or back through Apache Commons Codec, and decoding skips
 * embedded line breaks.
 */
package cool.taomu.box.crypto;

public class Base64 extends AbsCrypto {

    public Base64(byte[] src) {
        this.src = src;
    }

    @Override
    public byte[] decode() {
        return org.apache.commons.codec.binary.Base64.decodeBase64(this.src);
    }

    @Override
    public byte[] encode() {
        return org.apache.commons.codec.binary.Base64.encodeBase64(this.src);
    }

}

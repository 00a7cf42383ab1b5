/*
 * Base class for ICrypto steps that holds the input bytes and an optional wrapped inner step.
 */
package cool.taomu.box.crypto;

public abstract class AbsCrypto implements ICrypto {

    protected ICrypto c;

    protected byte[] src;

    @Override
    public byte[] getData() {
        return this.src;
    }

    @Override
    public ICrypto setData(byte[] src) {
        this.src = src;
        return this;
    }
}

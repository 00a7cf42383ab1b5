package cool.taomu.box.crypto;

public abstract class AbsCrypto implements ICrypto {

    protected ICrypto c;

    protected byte[] src;

    @Override
    public byte[] getData() {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");
    }

    @Override
    public ICrypto setData(byte[] src) {
        throw new UnsupportedOperationException("TODO: auto-generated method stub");
    }
}

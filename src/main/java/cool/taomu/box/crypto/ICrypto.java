/*
 * Contract for a chainable byte transform step whose input is set through setData.
 */
package cool.taomu.box.crypto;

public interface ICrypto {

    byte[] encode();

    byte[] decode();

    byte[] getData();

    ICrypto setData(byte[] src);
}

/*
 * Holds a byte array that may be null; hasBytes reports whether one is present.
 */
package co.ixveza.paipai_huawei;

public class Thumbnail{
    private byte[] data;

    public Thumbnail(byte[] data) {
        this.data = data;
    }

    public boolean hasBytes() {
        return data != null;
    }

    public byte[] getBytes() {
        return data;
    }
}

/*
 * Packs and unpacks the header, either from its fields or from the first 12 bytes of a buffer.
 * Each field travels as 16 bits, high byte first. The checksum is 0 and the flags are 1 unless
 * they are parsed from bytes.
 */
package cn.solrelin.application.mouse.common;

/**
 * Twelve-byte header of six 16-bit big-endian fields: checksum, flags, frame id,
 * segment count, segment index and data length.
 */
public class PacketHeader {

    protected int checksum = 0;
    protected short flags = 1;
    protected int frameId;
    protected int segmentCount;
    protected int segmentIndex = 0;
    protected int dataLength;

    public PacketHeader(int cmd, int len, int dataLength) {
        this.frameId = cmd;
        // The segment count is capped at 64.
        this.segmentCount = len > 64 ? 64 : len;
        this.segmentIndex = 0;
        this.dataLength = dataLength;
    }

    public PacketHeader(byte[] bytes) {
        // Masking stops a negative byte from spreading its sign: bytes 0x01 and 0xF4 give 256 +
        // 244 = 500. The array needs at least 12 bytes.
        this.checksum = (bytes[0] << 8 & 0xFF00) | (bytes[1] & 0xFF);
        this.flags = (short) ((bytes[2] << 8 & 0xFF00) | (bytes[3] & 0xFF));
        this.frameId = (bytes[4] << 8 & 0xFF00) | (bytes[5] & 0xFF);
        this.segmentCount = (bytes[6] << 8 & 0xFF00) | (bytes[7] & 0xFF);
        this.segmentIndex = (bytes[8] << 8 & 0xFF00) | (bytes[9] & 0xFF);
        this.dataLength = (bytes[10] << 8 & 0xFF00) | (bytes[11] & 0xFF);
    }

    public final int getChecksum() {
        return checksum;
    }

    public final void writeTo(byte[] bytes) {
        // A null or shorter buffer is left unchanged, with no error.
        if (bytes != null && bytes.length >= 12) {
            bytes[0] = (byte) (checksum >> 8 & 0xFF);
            bytes[1] = (byte) (checksum >> 0 & 0xFF);
            bytes[2] = (byte) (flags >> 8 & 0xFF);
            bytes[3] = (byte) (flags >> 0 & 0xFF);
            bytes[4] = (byte) (frameId >> 8 & 0xFF);
            bytes[5] = (byte) (frameId >> 0 & 0xFF);
            bytes[6] = (byte) (segmentCount >> 8 & 0xFF);
            bytes[7] = (byte) (segmentCount >> 0 & 0xFF);
            bytes[8] = (byte) (segmentIndex >> 8 & 0xFF);
            bytes[9] = (byte) (segmentIndex >> 0 & 0xFF);
            // Only the low 16 bits are written, so a length of 70000 (0x11170) goes out as 0x1170,
            // which is 4464.
            bytes[10] = (byte) (dataLength >> 8 & 0xFF);
            bytes[11] = (byte) (dataLength >> 0 & 0xFF);
        }
    }

    public final int getFrameId() {
        return frameId;
    }

    public final int getSegmentCount() {
        return segmentCount;
    }

    public final int getSegmentIndex() {
        return segmentIndex;
    }

    public final int getDataLength() {
        return dataLength;
    }
}

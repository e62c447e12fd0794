package cn.solrelin.application.mouse.common;

/**
 * Twelve-byte header of six 16-bit big-endian fields: version, flags, command, length, status and
 * extra.
 */
public class PacketHeader {

    protected int version = 0;
    protected short flags = 1;
    protected int commandId;
    protected int length;
    protected int status = 0;
    protected int extra;

    public PacketHeader(int cmd, int len, int extra) {
        this.commandId = cmd;
        // The length is capped at 64.
        this.length = len > 64 ? 64 : len;
        this.status = 0;
        this.extra = extra;
    }

    /**
     * Needs at least 12 bytes, or it throws ArrayIndexOutOfBoundsException. Bytes 0x01 and 0x02
     * read as 258.
     */
    public PacketHeader(byte[] bytes) {
        this.version = (bytes[0] << 8 & 0xFF00) | (bytes[1] & 0xFF);
        // flags is a short, so 0xFFFF reads back as -1.
        this.flags = (short) ((bytes[2] << 8 & 0xFF00) | (bytes[3] & 0xFF));
        this.commandId = (bytes[4] << 8 & 0xFF00) | (bytes[5] & 0xFF);
        this.length = (bytes[6] << 8 & 0xFF00) | (bytes[7] & 0xFF);
        this.status = (bytes[8] << 8 & 0xFF00) | (bytes[9] & 0xFF);
        this.extra = (bytes[10] << 8 & 0xFF00) | (bytes[11] & 0xFF);
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Only the low 16 bits of each field are written. A null or short array is left untouched.
     */
    public final void writeTo(byte[] bytes) {
        if (bytes != null && bytes.length >= 12) {
            bytes[0] = (byte) (version >> 8 & 0xFF);
            bytes[1] = (byte) (version >> 0 & 0xFF);
            bytes[2] = (byte) (flags >> 8 & 0xFF);
            bytes[3] = (byte) (flags >> 0 & 0xFF);
            bytes[4] = (byte) (commandId >> 8 & 0xFF);
            bytes[5] = (byte) (commandId >> 0 & 0xFF);
            bytes[6] = (byte) (length >> 8 & 0xFF);
            bytes[7] = (byte) (length >> 0 & 0xFF);
            bytes[8] = (byte) (status >> 8 & 0xFF);
            bytes[9] = (byte) (status >> 0 & 0xFF);
            bytes[10] = (byte) (extra >> 8 & 0xFF);
            bytes[11] = (byte) (extra >> 0 & 0xFF);
        }
    }

    public final int getCommandId() {
        return commandId;
    }

    public final int getLength() {
        return length;
    }

    public final int getStatus() {
        return status;
    }

    public final int getExtra() {
        return extra;
    }
}

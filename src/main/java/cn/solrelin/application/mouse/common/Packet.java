/*
 * Encodes and decodes the app's command packets. Each packet is a 24-byte big-endian header
 * followed by an optional payload. The header holds four magic bytes, major and minor shorts, an
 * int data length, a long sequence and four trailer bytes. A command number is split into its high
 * byte as major and its low byte as minor, and getCommand joins them back. Setting a payload also
 * sets the data length, while parsing fills only the header fields.
 */
package cn.solrelin.application.mouse.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class Packet implements Serializable {
    private byte[] magicHeader = { '@', 'P', 'M', 'H' };
    private short major, minor;
    private int dataLength = 0;
    private long sequence;
    private byte[] magicTrailer = { '@', 'P', 'M', 'T' };
    private byte[] payload;

    public Packet() {
        this.payload = null;
        this.major = 0x02;
        // The default command is 0x20F with sequence zero.
        this.minor = 0x0F;
        this.sequence = 0;
    }

    public Packet(int command, long sequence) {
        this.payload = null;
        this.major = (short) (command >> 8);
        // For example, 0x21C gives major 0x02 and minor 0x1C.
        this.minor = (short) (command & 0xFF);
        this.sequence = sequence;
    }

    /**
     * Reads only the header and ignores any payload after it. Input shorter than the fixed fields
     * ends in a logged EOFException, and the later fields keep their defaults.
     */
    public Packet(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.read(magicHeader);
            major = dis.readShort();
            minor = dis.readShort();
            dataLength = dis.readInt();
            sequence = dis.readLong();
            dis.read(magicTrailer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final int getDataLength() {
        return dataLength;
    }

    public final int setPayloadText(String payload) {
        return setPayloadText(payload, "UTF-8");
    }

    /**
     * Returns the encoded byte count, or 0 when the text is null or the charset is unknown. In
     * both of those cases the earlier payload and length stay.
     */
    public final int setPayloadText(String payload, String charset) {
        int pl = 0;
        if (payload != null)
            try {
                this.payload = payload.getBytes(charset);
                this.dataLength = this.payload.length;
                pl = this.dataLength;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        return pl;
    }

    public final int setPayload(byte[] payload) {
        int pl = 0;
        if (payload != null) {
            this.payload = payload;
            this.dataLength = this.payload.length;
            pl = this.dataLength;
        }

        return pl;
    }

    /**
     * Overrides the header length without touching the payload, so the two can then differ.
     */
    public final void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public final long getSequence() {
        return sequence;
    }

    public final int getCommand() {
        // Major 0x02 and minor 0x11 give 0x211.
        return major << 8 | minor;
    }

    public final byte[] toBytes() {
        byte[] allBytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.write(magicHeader);
            dos.writeShort(major);
            dos.writeShort(minor);
            dos.writeInt(dataLength);
            dos.writeLong(sequence);
            dos.write(magicTrailer);
            // The payload follows the trailer directly, so the total size is 24 bytes plus the
            // payload length.
            if (payload != null)
                dos.write(payload);

            allBytes = baos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return allBytes;
    }
}

/*
 * Builds, once when the class loads, the app's folder paths under the external storage root and
 * the fixed command byte arrays that callers send. Each array is a Packet with no payload, so it
 * holds only the 24-byte header: four magic bytes, major and minor as two shorts, a zero data
 * length, the eight-byte sequence and four trailer bytes.
 */
package cn.solrelin.application.mouse.common;

import android.os.Environment;

import java.io.File;

public final class AppConstants {

    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String smartMouseDir = new File(externalRoot, "/SmartMouse").getAbsolutePath();

    public static final String publicPictureDir = new File(smartMouseDir, "publicPicture").getAbsolutePath();

    public static final String publicMusicDir = new File(smartMouseDir, "publicMusic").getAbsolutePath();

    public static final String publicVideoDir = new File(smartMouseDir, "publicVideo").getAbsolutePath();

    public static final String formatDataDir = new File(smartMouseDir, "MYFORMATDATA@PC").getAbsolutePath();

    /**
     * Keeps the media scanner out of the folder; StorageInitThread makes it anew on each start.
     */
    public static final String markerFile = new File(smartMouseDir, ".nomedia").getAbsolutePath();


    /**
     * Command 0x211 splits into major 0x02 and minor 0x11. These arrays are public and shared, so
     * writing into one changes what every later sender transmits.
     */
    public static final byte[] leftButtonDown = new Packet(0x211, 0).toBytes();

    public static final byte[] leftButtonUp = new Packet(0x212, 0).toBytes();

    public static final byte[] cmdPacket540 = new Packet(0x21C, 0).toBytes();

    /**
     * Differs from dragEnd only in the sequence, 1L << 48 against zero, which is carried
     * big-endian in the header's eight sequence bytes.
     */
    public static final byte[] dragStart = new Packet(0xA00, 1L << 48).toBytes();
    
    public static final byte[] dragEnd = new Packet(0xA00, 0).toBytes();

    public static final byte[] doubleClick = new Packet(0x201, 0).toBytes();

    public static final byte[] closeWindow = new Packet(0x400, 302084865L).toBytes();

    public static final byte[] showDesktop = new Packet(0x400, 1526811905L).toBytes();

    public static final byte[] heartbeat = new Packet(0xB00, 1L << 49).toBytes();

    public static final byte[] snapshotStop = new Packet(0xC00, 0).toBytes();
    
    public static final byte[] snapshotStart = new Packet(0xC00, 1L<<56).toBytes();

    public static final byte[] whoAreYou = new Packet(0xB02, 0).toBytes();

    public static final byte[] silent = new Packet(0x21A, 1L << 57).toBytes();

    public static final byte[] transferStop = new Packet(0x507, 0).toBytes();

    public static final byte[] penOn = new Packet(0x905, 0).toBytes();

    public static final byte[] penOff = new Packet(0x906, 0).toBytes();
}

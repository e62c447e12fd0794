/*
 * Tests ConnectionThread and ConnectionManager without a PC or a radio. The socket tests open a
 * loopback pair and give the phone end to a ConnectionThread for port 3000 or 3001. They write
 * frames from the PC end with send, then read either the handler's recorded messages, the notes
 * file the thread writes, or the bytes it sends back. The Bluetooth tests build a manager for a
 * MAC address, can make the shadow socket's connect block and then throw, and check getState, the
 * messages and the pending attempt's thread. close releases every socket and restores the
 * uncaught-exception handler after each test.
 */
package cn.solrelin.application.mouse.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The links to the PC: ConnectionThread's reader on a loopback socket, with the test as the PC
 * writing each case's frames in one go, so the phone reads them in full 1024-byte pieces; and
 * Bluetooth attempts on Robolectric's shadows, which hand out one socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    /**
     * Robolectric's application; getFileStreamPath resolves the notes and lock files under its
     * files folder.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<Message> told = new LinkedBlockingQueue<>();
    /**
     * Handler's send and post calls go through sendMessageAtTime, so overriding it records every
     * message in told and none is ever dispatched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            told.add(message);
            return true;
        }
    };
    private final List<Throwable> died = new CopyOnWriteArrayList<>();
    /**
     * Saved when the test instance is built, before any test replaces the handler, and put back in
     * close.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private ServerSocket server;
    private Socket pc;
    private ConnectionThread reader;
    private BluetoothSocket bluetooth;

    /** Bluetooth is switched off: no socket can be created. */
    @Implements(BluetoothDevice.class)
    public static class SwitchedOffDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    private void open(int port) throws Exception {
        // Backlog 1 on a free loopback port: one connection per test, accepted right away as the
        // PC end.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        pc = server.accept();
        // The port argument picks the link ConnectionThread serves, 3000 or 3001; the manager's
        // address is loopback.
        reader = new ConnectionThread(new ConnectionManager(context, handler, "127.0.0.1", 0), phone, port);
        reader.start();
    }

    @After
    public void close() throws Exception {
        // The reader is closed before its peer and the server so it stops first.
        if (reader != null) reader.close();
        if (pc != null) pc.close();
        if (server != null) server.close();
        if (bluetooth != null) bluetooth.close();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** A manager for a Bluetooth PC whose connect attempts block until the socket is closed. */
    private ConnectionManager bluetoothPc(IOException connectFails) throws Exception {
        // Installed before any attempt starts, so throwables from the manager's threads land in
        // died rather than ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (connectFails != null) {
            bluetooth = adapter.getRemoteDevice("00:11:22:AA:BB:CC").createRfcommSocketToServiceRecord(UUID.randomUUID());
            // blockConnect keeps connect waiting until the socket is closed; connect then throws
            // the given exception.
            shadowOf(bluetooth).blockConnect();
            shadowOf(bluetooth).setConnectException(connectFails);
        }
        // Same address as the prepared socket.
        return new ConnectionManager(context, handler, "00:11:22:AA:BB:CC", -1);
    }

    @Test
    public void bluetoothAttemptThatTimesOutStaysTimedOut() throws Exception {
        ConnectionManager manager = bluetoothPc(new SocketTimeoutException());
        manager.connect();
        // closed once the attempt waits inside connect(): the shadow's connect() marks the socket
        // connected before it waits, which would overwrite an earlier close
        for (long end = System.currentTimeMillis() + 5000; !bluetooth.isConnected() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        bluetooth.close();
        Thread.sleep(500);
        // A timeout ends the attempt in state -3, and no message with what 4 may be sent for it.
        assertEquals(-3, manager.getState());
        assertTrue(told.stream().noneMatch(m -> m.what == 4));
    }

    @Test
    public void connectAgainCancelsThePendingBluetoothAttempt() throws Exception {
        ConnectionManager manager = bluetoothPc(new IOException("closed"));
        manager.connect();
        // The first attempt's thread, still blocked in connect; the second connect must end it
        // within 2 seconds.
        Thread pending = manager.secureThread;
        manager.connect();
        pending.join(2000);
        assertFalse(pending.isAlive());
    }

    @Test
    @Config(shadows = SwitchedOffDevice.class)
    public void bluetoothWithoutSocketFailsAndCanBeTriedAgain() throws Exception {
        // Null prepares no socket: SwitchedOffDevice makes socket creation throw, so each connect
        // fails at once.
        ConnectionManager manager = bluetoothPc(null);
        manager.connect();
        manager.connect();
        Thread.sleep(500);
        // Two failed attempts in a row leave state -1 and no uncaught throwable.
        assertEquals(-1, manager.getState());
        assertEquals(List.of(), died);
    }

    private static byte[] frame(int command, long sequence, byte[] payload) {
        Packet packet = new Packet(command, sequence);
        packet.setPayload(payload);
        return packet.toBytes();
    }

    private static byte[] notes(String text) {
        // Command 2308 with UTF-16LE text, two bytes a character: 495 characters make a 990-byte
        // body.
        return frame(2308, 0, text.getBytes(StandardCharsets.UTF_16LE));
    }

    private void send(byte[]... frames) throws Exception {
        // Joined into one buffer and written at once, so the reader meets the frames back to back.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] f : frames) all.write(f);
        pc.getOutputStream().write(all.toByteArray());
        pc.getOutputStream().flush();
    }

    /** Waits for the notes file to be told received (message 7, 2308) count times and returns its text. */
    private String notesReceived(int count) throws Exception {
        // Each poll waits up to 5 seconds; messages other than what 7 with arg2 2308 are skipped.
        for (Message m; count > 0 && (m = told.poll(5, TimeUnit.SECONDS)) != null; )
            if (m.what == 7 && m.arg2 == 2308)
                count--;
        assertEquals("notes still to come", 0, count);
        // The file holds the text of the last notes frame received.
        return new String(Files.readAllBytes(context.getFileStreamPath("MYPPTCOMMENT@PC").toPath()), StandardCharsets.UTF_16LE);
    }

    private static String text(char c, int length) {
        // A new char array is all '\0', so replacing it gives length copies of c.
        return new String(new char[length]).replace('\0', c);
    }

    @Test
    public void frameHeaderCutByAReadIsJoinedWithTheNextFullRead() throws Exception {
        open(3000);
        // 24 + 990 bytes, so the first 1024-byte read ends 10 bytes into the next header
        String second = text('b', 600);
        // The first frame is 24 + 990 = 1014 bytes, so the second 1224-byte frame's header is
        // split 10 and 14 bytes across two reads, and its text must still come through whole.
        send(notes(text('a', 495)), notes(second));
        assertEquals(second, notesReceived(2));
    }

    @Test
    public void bodyLongerThanTheBufferIsSkippedAndTheNextFrameRead() throws Exception {
        open(3000);
        // A 2524-byte frame: its 2500-byte body does not fit the 1024-byte buffer, and the notes
        // frame right after it must still be read.
        send(frame(2819, 0, new byte[2500]), notes("after"));
        assertEquals("after", notesReceived(1));
    }

    @Test
    public void endOfStreamOnTheFileLinkEndsTheReader() throws Exception {
        open(3001);
        // Closing the PC end gives the file-link reader end of stream, after which the thread must
        // finish within 3 seconds.
        pc.close();
        reader.join(3000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void fetchWhileAnotherTransferHoldsTheLockIsAnsweredBusyAndKeepsTheLock() throws Exception {
        File lock = context.getFileStreamPath("MYFILE@PC.LOCK"), data = new File(AppConstants.formatDataDir);
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), new byte[] { 1 });
        // The lock file and a one-byte data file exist before the request, so a fetch finds a
        // transfer already under way.
        lock.createNewFile(); // as a receive in progress holds it
        try {
            open(3001);
            // Command 1285 with the package name as a line the file link reads.
            send(frame(1285, 0, "MYFORMATDATA@PC\0\n".getBytes(StandardCharsets.ISO_8859_1)));
            byte[] head = new byte[24];
            // Blocks until the full 24-byte header of the answer has arrived.
            new DataInputStream(pc.getInputStream()).readFully(head);
            Packet answer = new Packet(head);
            assertEquals(1286, answer.getCommand());
            // The answer's top 16 bits are 1, which the test takes as busy.
            assertEquals(1, answer.getSequence() >>> 48);
            Thread.sleep(300);
            // After 300 ms the lock must still exist and no message with what 9 may have been
            // sent.
            assertTrue(lock.exists());
            assertTrue(told.stream().noneMatch(m -> m.what == 9));
        } finally {
            // Removed even on failure, so no later test finds the lock or the data file.
            lock.delete();
            data.delete();
        }
    }
}

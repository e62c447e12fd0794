/*
 * PcStandIn: a stand-in for the PC program that the phone app (cn.solrelin.application.mouse)
 * controls. It answers the app's own protocol, as the app's code speaks it, on 127.0.0.1 only: it
 * binds and sends on the loopback address and nowhere else, and never multicasts (so it sends no
 * screen snapshots). It does not move a real pointer or press real keys; it prints what the PC
 * would do, one line per command, and keeps those lines for tests (log(), awaitLine()).
 *
 *   java stubs/PcStandIn.java [--password P] [--name TITLE] [--id UNIQUE] [--files DIR]
 *        [--inbox DIR] [--level N] [--pace BYTES_PER_S] [--quiet-announce] [--silent-heartbeat] [--push DIR]
 *   stdin: env RAW STATE | notes TEXT | push DIR | reset | heartbeats on|off | quit
 *
 * --files DIR stands for the PC's drive C: the PC files tab lists the documents under it by
 * extension (a shortcut "name.ext.lnk" counts as its target's type), with Windows paths such as
 * C:\Users\me\deck.ppt for DIR/Users/me/deck.ppt, as the app shows them; an open request names
 * the file of DIR that the path stands for.
 *
 * Links: UDP announcement (bare 24-byte 0x700 frame) to 127.0.0.1:5055 every second; TCP
 * 127.0.0.1:3000 main link; TCP 127.0.0.1:3001 secondary link (file transfers).
 * Single file, no dependencies: also compiled into the app's tests (stubs/ is a test source folder).
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.*;

public class PcStandIn implements AutoCloseable {
    public static final int MAIN_PORT = 3000, FILE_PORT = 3001, ANNOUNCE_PORT = 5055;
    /** The name the phone stores a package under (ConnectionThread, port 3001). */
    static final String PACKAGE_NAME = "MYFORMATDATA@PC";
    static final InetAddress LOOPBACK = loopback();
    static final String[][] EXTENSIONS = {
        { "txt", "doc", "docx", "rtf", "pdf", "xls", "xlsx", "wps", "csv" },     // 0 text
        { "htm", "html" },                                                        // 1 web
        { "mp3", "wav", "wma", "mp4", "avi", "wmv", "mkv", "mov", "mpg", "mpeg",
          "rm", "rmvb", "flac", "aac", "ogg", "m4a", "3gp" },                     // 2 media
        { "ppt", "pptx", "pps", "ppsx" },                                         // 3 slides
        { "jpg", "jpeg", "png", "gif", "bmp" } };                                 // 4 pictures

    private String password, title = "Test PC", uniqueId = "PC-STAND-IN-0001", pushOnLogin;
    private File filesDir, inboxDir;
    private int level = 2, pace;
    private boolean announce = true;
    private volatile boolean answerHeartbeats = true, closed;

    private final List<String> lines = new ArrayList<>();
    private final Set<Closeable> open = Collections.synchronizedSet(new HashSet<>());
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    private final Object fileLock = new Object();
    private volatile Link mainLink;
    private volatile Socket secondary;

    public PcStandIn() { }

    /** Takes the command-line options (see the file comment). */
    public PcStandIn(String... args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--quiet-announce": announce = false; continue;
                case "--silent-heartbeat": answerHeartbeats = false; continue;
                default:
            }
            if (!Arrays.asList("--password", "--name", "--id", "--files", "--inbox", "--level", "--pace", "--push").contains(a))
                throw new IllegalArgumentException("unknown option " + a);
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + a);
            String v = args[++i];
            switch (a) {
                case "--password": password(v); break;
                case "--name": name(v); break;
                case "--id": id(v); break;
                case "--files": files(new File(v)); break;
                case "--inbox": inbox(new File(v)); break;
                case "--level": level(Integer.parseInt(v)); break;
                case "--pace": pace(Integer.parseInt(v)); break;
                case "--push": pushOnLogin = v; break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
    }

    // ---- options (set before start) ----
    /** The PC's password; null or "" means an open host (the phone then sends MD5 of ""). */
    public PcStandIn password(String p) { password = p; return this; }
    public PcStandIn name(String t) { title = t; return this; }
    public PcStandIn id(String u) { uniqueId = u; return this; }
    public PcStandIn files(File dir) { filesDir = dir; return this; }
    public PcStandIn inbox(File dir) { inboxDir = dir; return this; }
    /** Protocol level sent in the login answer; 2 or more makes file data chunked. */
    public PcStandIn level(int l) { level = l; return this; }
    /** Reads the phone's chunked file data at most this many bytes a second, as over a slow network (0: no limit). */
    public PcStandIn pace(int bytesPerSecond) { pace = bytesPerSecond; return this; }
    public PcStandIn announce(boolean on) { announce = on; return this; }
    public void setAnswerHeartbeats(boolean on) { answerHeartbeats = on; }

    // ---- log ----
    void say(String line) {
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
        System.out.println(line);
    }

    /** The lines printed so far (a copy). */
    public List<String> log() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** The first line so far containing the text, waiting up to timeoutMs for it; null if none. */
    public String awaitLine(String text, long timeoutMs) { return awaitLine(text, timeoutMs, 0); }

    /** As awaitLine, looking only at lines from index from on (log().size() marks "from now"). */
    public String awaitLine(String text, long timeoutMs, int from) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (int i = Math.max(0, from); i < lines.size(); i++)
                    if (lines.get(i).contains(text)) return lines.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try { lines.wait(left); } catch (InterruptedException e) { return null; }
            }
        }
    }

    // ---- lifecycle ----
    public synchronized PcStandIn start() throws IOException {
        try {
            // a paced link keeps its receive window small, so the phone's sender waits on the PC
            ServerSocket ms = server(MAIN_PORT, 0), fs = server(FILE_PORT, pace > 0 ? 8192 : 0);
            spawn("pc-accept-3000", () -> acceptLoop(ms, true));
            spawn("pc-accept-3001", () -> acceptLoop(fs, false));
            if (announce) {
                DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
                open.add(udp);
                spawn("pc-announce", () -> announceLoop(udp));
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        say("PC stand-in \"" + title + "\" on 127.0.0.1:" + MAIN_PORT + "/" + FILE_PORT
            + (hasPassword() ? " (password required)" : " (open)"));
        if (pushOnLogin != null) {
            File dir = new File(pushOnLogin);
            spawn("pc-push", () -> {
                while (!closed && (mainLink == null || secondary == null)) sleep(100);
                if (!closed) push(dir);
            });
        }
        return this;
    }

    @Override
    public void close() {
        closed = true;
        List<Closeable> all;
        synchronized (open) { all = new ArrayList<>(open); open.clear(); }
        for (Closeable c : all) try { c.close(); } catch (IOException ignored) { }
        mainLink = null;
        secondary = null;
        List<Thread> ts;
        synchronized (threads) { ts = new ArrayList<>(threads); }
        for (Thread t : ts) if (t != Thread.currentThread()) t.interrupt();
        for (Thread t : ts) if (t != Thread.currentThread()) try { t.join(1000); } catch (InterruptedException e) { break; }
    }

    private ServerSocket server(int port, int receiveBuffer) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        if (receiveBuffer > 0) s.setReceiveBufferSize(receiveBuffer);
        open.add(s);
        s.bind(new InetSocketAddress(LOOPBACK, port), 16);
        return s;
    }

    private void spawn(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void announceLoop(DatagramSocket udp) {
        byte[] frame = frame(0x700, 0, null);
        while (!closed) {
            try {
                udp.send(new DatagramPacket(frame, frame.length, LOOPBACK, ANNOUNCE_PORT));
            } catch (IOException e) {
                if (closed) return;
            }
            sleep(1000);
        }
    }

    private void acceptLoop(ServerSocket server, boolean isMain) {
        while (!closed) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { return; }
            try { s.setTcpNoDelay(true); } catch (IOException ignored) { }
            open.add(s);
            if (closed) { try { s.close(); } catch (IOException ignored) { } return; }
            if (isMain) {
                Link link = new Link(s);
                spawn("pc-main-" + s.getPort(), () -> mainLoop(link));
            } else {
                synchronized (fileLock) {
                    Socket old = secondary;
                    secondary = s;
                    if (old != null) { open.remove(old); try { old.close(); } catch (IOException ignored) { } }
                }
                say("secondary link up");
            }
        }
    }

    // ---- frames (common/Packet: 24-byte big-endian header, then dataLength payload bytes) ----
    static byte[] frame(int command, long sequence, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        return frame(command, sequence, n, payload);
    }

    static byte[] frame(int command, long sequence, int dataLength, byte[] payload) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
            d.writeBytes("@PMH");
            d.writeShort(command >> 8);
            d.writeShort(command & 0xFF);
            d.writeInt(dataLength);
            d.writeLong(sequence);
            d.writeBytes("@PMT");
            if (payload != null) d.write(payload);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return bo.toByteArray();
    }

    /** A read header: command, dataLength, sequence. */
    static final class Head {
        final int command, length;
        final long sequence;
        Head(int c, int l, long s) { command = c; length = l; sequence = s; }
    }

    static Head readHead(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(h));
        String magic = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
        String tail = new String(h, 20, 4, StandardCharsets.ISO_8859_1);
        if (!magic.equals("@PMH") || !tail.equals("@PMT"))
            throw new IOException("bad frame magic " + magic + "/" + tail);
        d.skipBytes(4);
        int major = d.readShort(), minor = d.readShort();
        return new Head(major << 8 | (minor & 0xFF), d.readInt(), d.readLong());
    }

    /** One TCP connection on port 3000. */
    final class Link {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        boolean loggedIn;
        Link(Socket s) {
            socket = s;
            try {
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(s.getOutputStream());
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        synchronized void send(byte[] bytes) throws IOException { out.write(bytes); out.flush(); }
    }

    // ---- main link ----
    private void mainLoop(Link link) {
        try {
            while (!closed) {
                Head h = readHead(link.in);
                if (h.length < 0 || h.length > (64 << 20)) throw new IOException("bad data length " + h.length);
                byte[] body = new byte[h.length];
                link.in.readFully(body);
                handle(link, h, body);
            }
        } catch (EOFException | SocketException e) {
            // closed by the phone or by close()
        } catch (IOException e) {
            if (!closed) say("main link error: " + e.getMessage());
        } finally {
            open.remove(link.socket);
            try { link.socket.close(); } catch (IOException ignored) { }
            if (mainLink == link) { mainLink = null; if (!closed) say("main link closed"); }
        }
    }

    private void handle(Link link, Head h, byte[] body) throws IOException {
        long seq = h.sequence;
        int top16 = (int) (seq >>> 48 & 0xFFFF);
        if (h.command == 0xB02) {
            // ConnectionThread case 2819: bit 56 = password required; body = LE short length +
            // UTF-16LE title, LE short length + unique name bytes.
            byte[] t = clip(title, 120).getBytes(StandardCharsets.UTF_16LE);
            byte[] u = clip(uniqueId, 120).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(t.length & 0xFF); b.write(t.length >> 8 & 0xFF); b.write(t);
            b.write(u.length & 0xFF); b.write(u.length >> 8 & 0xFF); b.write(u);
            link.send(frame(0xB03, hasPassword() ? 1L << 56 : 0L, b.toByteArray()));
            say("probe: answered \"" + title + "\"" + (hasPassword() ? " (password required)" : ""));
            return;
        }
        if (h.command == 0x000) {
            login(link, body);
            return;
        }
        String what = describe(h, body);
        if (!link.loggedIn) {
            say("ignored before login: " + what);
            return;
        }
        if (h.command == 0xB00 && !answerHeartbeats) what += " (not answered)";
        if (h.command == 0x902 && top16 != 0) what += " -> " + localFile(new String(body, StandardCharsets.UTF_16LE));
        say(what);
        switch (h.command) {
            case 0xB00: if (answerHeartbeats) link.send(frame(0xB01, 0, null)); break;
            case 0xA00: if (top16 != 1) link.send(frame(0xA01, 0, null)); break;
            // 0xC01 top byte: showing (1) while started, as the PC answers; the images themselves
            // would go by multicast, which the stand-in never sends
            case 0xC00: link.send(frame(0xC01, seq & 0xFF00000000000000L, null)); break;
            case 0x900: sendFileList(link, (int) (seq >> 48)); break;
            case 0x307: spawn("pc-fetch", this::fetchPackage); break;
            default:
        }
    }

    private void login(Link link, byte[] body) throws IOException {
        // ConnectHandler state 4: BE short length + encoded password, BE short length + phone name.
        int code;
        String phone = "?";
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
            byte[] pw = new byte[d.readShort()];
            d.readFully(pw);
            byte[] nm = new byte[d.readShort()];
            d.readFully(nm);
            phone = new String(nm, StandardCharsets.UTF_8);
            code = md5hex(password == null ? "" : password).equals(new String(pw, StandardCharsets.UTF_8)) ? 0 : 1;
        } catch (IOException | RuntimeException e) {
            code = 2;
        }
        // ConnectionThread case 1: top 16 bits the result, bits 32-47 the protocol level.
        link.send(frame(0x001, (long) code << 48 | (long) (level & 0xFFFF) << 32, null));
        if (code == 0) {
            link.loggedIn = true;
            mainLink = link;
            say("login ok phone=\"" + phone + "\"");
        } else {
            say(code == 1 ? "login wrong password phone=\"" + phone + "\"" : "login error: malformed body");
        }
    }

    static String describe(Head h, byte[] body) {
        long seq = h.sequence;
        int top16 = (int) (seq >>> 48 & 0xFFFF);
        switch (h.command) {
            case 0xB00: return "heartbeat";
            case 0x200: return "move dx=" + (short) (seq >> 16) + " dy=" + (short) seq;
            case 0x20F: return "click";
            case 0x201: return "double click";
            case 0x210: return "right click";
            case 0x211: return "button down";
            case 0x212: return "button up";
            case 0x213: {
                int v = (int) (seq >>> 56);
                return v == 1 ? "wheel up" : v == 0xFF ? "wheel down" : String.format("wheel 0x%02X", v);
            }
            case 0x214: return "sleep";
            case 0x215: return "shut down";
            case 0x21B: return "reboot";
            case 0x21A: return "silent";
            case 0x21C: return "play toggle";
            case 0x216: return "app type " + top16;
            case 0x400: return "keys " + chord(seq);
            case 0x401: return "text \"" + oneLine(new String(body, StandardCharsets.UTF_16LE)) + "\"";
            case 0x905: return "pen on";
            case 0x906: return "pen off";
            case 0xA00: return top16 == 1 ? "drag start" : "drag end";
            case 0xC00: return (seq >>> 56 & 0xFF) == 1 ? "snapshots on" : "snapshots off";
            case 0x900: return "list files type " + (int) (seq >> 48);
            case 0x902: {
                String type = " type " + (seq >>> 32 & 0xFFFF);
                return top16 != 0 ? "open \"" + new String(body, StandardCharsets.UTF_16LE) + "\"" + type
                                  : "open (no path)" + type;
            }
            case 0x507: return "transfer stop";
            case 0x307: return "package ready";
            default: return String.format("unknown command 0x%03X seq=0x%016X length=%d", h.command, seq, h.length);
        }
    }

    /** 0x400: four 16-bit groups (virtual-key << 8 | flag); a nonzero flag means pressed. */
    static String chord(long seq) {
        List<Integer> mods = new ArrayList<>(), keys = new ArrayList<>();
        for (int g = 3; g >= 0; g--) {
            int v = (int) (seq >>> (16 * g) & 0xFFFF), vk = v >> 8;
            if ((v & 0xFF) == 0 || vk == 0) continue;
            (vk == 0x10 || vk == 0x11 || vk == 0x12 || vk == 0x5B || vk == 0x5C ? mods : keys).add(vk);
        }
        List<Integer> order = Arrays.asList(0x11, 0x10, 0x12, 0x5B, 0x5C); // Ctrl, Shift, Alt, Win first
        mods.sort(Comparator.comparingInt(order::indexOf));
        mods.addAll(keys);
        return mods.isEmpty() ? "(none)" : mods.stream().map(PcStandIn::keyName).collect(Collectors.joining("+"));
    }

    static String keyName(int vk) {
        if (vk >= 'A' && vk <= 'Z' || vk >= '0' && vk <= '9') return String.valueOf((char) vk);
        if (vk >= 0x70 && vk <= 0x87) return "F" + (vk - 0x6F);
        if (vk >= 0x60 && vk <= 0x69) return "Num" + (vk - 0x60);
        switch (vk) {
            case 0x08: return "Backspace"; case 0x09: return "Tab"; case 0x0D: return "Enter";
            case 0x10: return "Shift"; case 0x11: return "Ctrl"; case 0x12: return "Alt";
            case 0x13: return "Pause"; case 0x14: return "CapsLock"; case 0x1B: return "Esc";
            case 0x20: return "Space"; case 0x21: return "PageUp"; case 0x22: return "PageDown";
            case 0x23: return "End"; case 0x24: return "Home"; case 0x25: return "Left";
            case 0x26: return "Up"; case 0x27: return "Right"; case 0x28: return "Down";
            case 0x2C: return "PrintScreen"; case 0x2D: return "Insert"; case 0x2E: return "Delete";
            case 0x5B: return "Win"; case 0x5C: return "RWin"; case 0x5D: return "Menu";
            case 0x6A: return "NumMul"; case 0x6B: return "NumAdd"; case 0x6D: return "NumSub";
            case 0x6E: return "NumDot"; case 0x6F: return "NumDiv";
            case 0x90: return "NumLock"; case 0x91: return "ScrollLock";
            case 0xAD: return "Mute"; case 0xAE: return "VolumeDown"; case 0xAF: return "VolumeUp";
            case 0xB0: return "NextTrack"; case 0xB1: return "PrevTrack"; case 0xB2: return "StopMedia";
            case 0xB3: return "PlayPause";
            case 0xBA: return ";"; case 0xBB: return "="; case 0xBC: return ","; case 0xBD: return "-";
            case 0xBE: return "."; case 0xBF: return "/"; case 0xC0: return "`"; case 0xDB: return "[";
            case 0xDC: return "\\"; case 0xDD: return "]"; case 0xDE: return "'";
            default: return String.format("VK_0x%02X", vk);
        }
    }

    // ---- 0x900 / 0x901 file lists ----
    private void sendFileList(Link link, int type) throws IOException {
        List<Path> found = listFiles(type);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Path p : found) {
            // FileListActivity: LE short byte length + UTF-16LE name, then the same for the path.
            writeLeString(b, p.getFileName().toString());
            writeLeString(b, pcPath(p));
        }
        link.send(frame(0x901, (long) type << 48, b.toByteArray()));
        say("sent " + found.size() + " files of type " + type);
    }

    List<Path> listFiles(int type) throws IOException {
        if (filesDir == null || type < 0 || type >= EXTENSIONS.length || !filesDir.isDirectory())
            return Collections.emptyList();
        Set<String> ext = new HashSet<>(Arrays.asList(EXTENSIONS[type]));
        try (Stream<Path> s = Files.walk(filesDir.toPath(), 8)) {
            return s.filter(Files::isRegularFile).filter(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.endsWith(".lnk")) n = n.substring(0, n.length() - 4); // a shortcut: its target's type
                int dot = n.lastIndexOf('.');
                return dot >= 0 && ext.contains(n.substring(dot + 1));
            }).filter(p -> p.toAbsolutePath().toString().length() < 16000).sorted().limit(1000)
              .collect(Collectors.toList());
        }
    }

    /** The path as the PC shows it: the files folder is drive C:, separators are backslashes. */
    private String pcPath(Path p) {
        return "C:\\" + filesDir.toPath().relativize(p).toString().replace(File.separatorChar, '\\');
    }

    /** The file of the files folder that a PC path stands for, or why there is none. */
    private String localFile(String pcPath) {
        if (filesDir == null || !pcPath.regionMatches(true, 0, "C:\\", 0, 3)) return "not on drive C:";
        Path root = filesDir.toPath().toAbsolutePath().normalize();
        Path f = root.resolve(pcPath.substring(3).replace('\\', File.separatorChar)).normalize();
        return f.startsWith(root) && Files.isRegularFile(f) ? f.toString() : "no such file";
    }

    private static void writeLeString(ByteArrayOutputStream b, String s) {
        byte[] x = s.getBytes(StandardCharsets.UTF_16LE);
        b.write(x.length & 0xFF);
        b.write(x.length >> 8 & 0xFF);
        b.write(x, 0, x.length);
    }

    // ---- PC -> phone on the main link ----
    private boolean sendMain(byte[] frame, String what) {
        Link l = mainLink;
        if (l == null) { say("no phone logged in: " + what + " not sent"); return false; }
        try { l.send(frame); } catch (IOException e) { say(what + " failed: " + e.getMessage()); return false; }
        say("sent " + what);
        return true;
    }

    /** 0x800: the foreground app's raw type (bits 48-63; 50 or less browser, 65535 none) and state (bits 40-43; 2 = slide show). */
    public boolean sendEnvironment(int rawType, int state) {
        return sendMain(frame(0x800, (long) (rawType & 0xFFFF) << 48 | (long) (state & 0xF) << 40, null),
                        "environment raw type " + rawType + " state " + state);
    }

    /** 0x904: slide notes, UTF-16LE (the phone reads back at most 4096 bytes of them). */
    public boolean sendNotes(String text) {
        return sendMain(frame(0x904, 0, text.getBytes(StandardCharsets.UTF_16LE)), "notes (" + text.length() + " chars)");
    }

    /** 0x101: the remote was reset; the phone stops the link. */
    public boolean sendReset() { return sendMain(frame(0x101, 0, null), "reset"); }

    // ---- secondary link: fetch the phone's package (0x505 -> 0x506 + data) ----
    void fetchPackage() {
        synchronized (fileLock) {
            Socket s = secondary;
            if (s == null) { say("fetch: no secondary link"); return; }
            boolean midTransfer = false;
            try {
                DataInputStream in = new DataInputStream(s.getInputStream()); // unbuffered: nothing read past the answer
                s.setSoTimeout(15000);
                // ConnectionThread state 2: reads a line, drops its last character, compares to the name.
                byte[] req = (PACKAGE_NAME + "\0\n").getBytes(StandardCharsets.ISO_8859_1);
                writeTo(s, frame(0x505, 0, req));
                Head h = readHead(in);
                if (h.command != 0x506) { say(String.format("fetch: unexpected answer 0x%03X", h.command)); return; }
                int top = (int) (h.sequence >>> 48 & 0xFFFF);
                if (top == 1) { say("fetch: phone busy"); return; }
                if (top != 256) { say("fetch: unexpected 0x506 flags " + top); return; }
                midTransfer = true;
                byte[] data = readData(in, h.length);
                midTransfer = false;
                if (data == null) { say("fetch: cancelled by phone"); return; }
                File dir = inboxDir != null ? inboxDir : Files.createTempDirectory("pc-inbox").toFile();
                int n = unpack(data, dir);
                say("received " + n + " files into " + dir);
            } catch (SocketTimeoutException e) {
                say("fetch: no answer from phone (timeout)");
                if (midTransfer) dropSecondary(s);
            } catch (IOException e) {
                say("fetch: failed: " + e.getMessage());
                dropSecondary(s);
            } finally {
                try { s.setSoTimeout(0); } catch (IOException ignored) { }
            }
        }
    }

    /** File data after a 0x506/0x502 header: chunks (2-byte flag, BE int length, data) at level 2+, else raw. Null if cancelled. */
    private byte[] readData(DataInputStream in, int size) throws IOException {
        if (size < 0) throw new IOException("bad size " + size);
        byte[] data = new byte[size];
        if (level < 2) { in.readFully(data); return data; }
        int got = 0;
        long start = System.nanoTime();
        while (got < size) {
            int flag = in.readUnsignedShort(), n = in.readInt();
            if (flag == 1) return null;
            if (flag != 0 || n < 0 || n > size - got) throw new IOException("bad chunk flag " + flag + " length " + n);
            in.readFully(data, got, n);
            got += n;
            if (pace > 0) sleep((start + got * 1_000_000_000L / pace - System.nanoTime()) / 1_000_000);
        }
        return data;
    }

    private void dropSecondary(Socket s) {
        synchronized (fileLock) {
            if (secondary == s) secondary = null;
            open.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private static void writeTo(Socket s, byte[] bytes) throws IOException {
        OutputStream o = s.getOutputStream();
        o.write(bytes);
        o.flush();
    }

    /** Unpacks FolderViewController.writeItems records into dir; returns the number of files. */
    int unpack(byte[] pkg, File dir) throws IOException {
        Path root = dir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pkg));
        int files = 0;
        while (in.available() > 0) {
            boolean isFile = in.readBoolean();
            byte[] nb = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(nb);
            String name = new String(nb, StandardCharsets.UTF_16LE).replace('\\', '/');
            Path target = root.resolve(name.startsWith("/") ? "." + name : name).normalize();
            boolean inside = target.startsWith(root);
            if (!inside) say("skipped entry outside the inbox: " + name);
            if (!isFile) {
                if (inside) Files.createDirectories(target);
                continue;
            }
            byte[] content = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(content);
            if (inside) {
                Files.createDirectories(target.getParent());
                Files.write(target, content);
                files++;
            }
        }
        return files;
    }

    // ---- secondary link: push a package to the phone (0x500 -> 0x501, 0x502 + data) ----
    /**
     * Packs dir's contents (or a single file) as FileImportThread reads it and offers it to the
     * phone. Returns the phone's 0x501 answer: 256 ready (then sent), 1 busy, 3 already has it,
     * 2 cannot write; -1 if there is no link, no answer or an error.
     */
    public int push(File dir) {
        byte[] pkg;
        int[] count = new int[1];
        try { pkg = pack(dir, count); } catch (IOException e) { say("push: cannot pack " + dir + ": " + e.getMessage()); return -1; }
        synchronized (fileLock) {
            Socket s = secondary;
            if (s == null) { say("push: no secondary link"); return -1; }
            try {
                DataInputStream in = new DataInputStream(s.getInputStream()); // unbuffered: nothing read past the answer
                s.setSoTimeout(15000);
                // ConnectionThread state 1: one line "digest\0name"; the phone stores it as MYFORMATDATA@PC whatever the name.
                byte[] offer = (md5hex(pkg) + "\0" + PACKAGE_NAME + "\n").getBytes(StandardCharsets.ISO_8859_1);
                writeTo(s, frame(0x500, 0, offer));
                Head h = readHead(in);
                if (h.command != 0x501) { say(String.format("push: unexpected answer 0x%03X", h.command)); return -1; }
                int code = (int) (h.sequence >>> 48 & 0xFFFF);
                switch (code) {
                    case 256: say("push: phone ready"); break;
                    case 1: say("push: phone busy"); return code;
                    case 3: say("push: phone already has it"); return code;
                    case 2: say("push: phone cannot write"); return code;
                    default: say("push: unexpected answer " + code); return code;
                }
                BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 8192);
                out.write(frame(0x502, 0, pkg.length, null));
                if (level < 2) out.write(pkg);
                else {
                    int off = 0;
                    do { // an empty package still needs one empty chunk to finish the phone's state 3
                        int n = Math.min(1024, pkg.length - off);
                        out.write(new byte[] { 0, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
                        out.write(pkg, off, n);
                        off += n;
                    } while (off < pkg.length);
                }
                out.flush();
                say("push: sent " + count[0] + " files (" + pkg.length + " bytes)");
                return code;
            } catch (IOException e) {
                say("push: failed: " + (e instanceof SocketTimeoutException ? "no answer from phone (timeout)" : e.getMessage()));
                dropSecondary(s);
                return -1;
            } finally {
                try { s.setSoTimeout(0); } catch (IOException ignored) { }
            }
        }
    }

    /** FolderViewController.writeItems format: boolean isFile, LE int name length, UTF-16LE "./dir/name", [LE int length, bytes]. */
    static byte[] pack(File dir, int[] count) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        if (dir.isFile()) packItem(d, dir, ".", count);
        else {
            File[] kids = dir.listFiles();
            if (kids == null) throw new IOException("not a folder");
            Arrays.sort(kids);
            for (File f : kids) packItem(d, f, ".", count);
        }
        d.flush();
        return bo.toByteArray();
    }

    private static void packItem(DataOutputStream d, File f, String path, int[] count) throws IOException {
        String name = path + "/" + f.getName();
        byte[] nb = name.getBytes(StandardCharsets.UTF_16LE);
        d.writeBoolean(!f.isDirectory());
        d.writeInt(Integer.reverseBytes(nb.length));
        d.write(nb);
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) { Arrays.sort(kids); for (File k : kids) packItem(d, k, name, count); }
            return;
        }
        byte[] content = Files.readAllBytes(f.toPath());
        d.writeInt(Integer.reverseBytes(content.length));
        d.write(content);
        count[0]++;
    }

    // ---- helpers ----
    private boolean hasPassword() { return password != null && !password.isEmpty(); }

    /** CommandSender.encodePassword: lowercase hex MD5 of the UTF-8 text. */
    public static String md5hex(String text) { return md5hex(text.getBytes(StandardCharsets.UTF_8)); }

    static String md5hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static String clip(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

    private static String oneLine(String s) { return s.replace("\r", "\\r").replace("\n", "\\n"); }

    private static void sleep(long ms) {
        if (ms <= 0) return;
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static InetAddress loopback() {
        try { return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }); }
        catch (UnknownHostException e) { throw new IllegalStateException(e); }
    }

    // ---- command line ----
    public static void main(String[] args) throws Exception {
        PcStandIn pc;
        try { pc = new PcStandIn(args); } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\nusage: java stubs/PcStandIn.java [--password P] [--name TITLE] [--id UNIQUE]"
                + " [--files DIR] [--inbox DIR] [--level N] [--pace BYTES_PER_S] [--quiet-announce] [--silent-heartbeat] [--push DIR]");
            System.exit(2);
            return;
        }
        pc.start();
        Runtime.getRuntime().addShutdownHook(new Thread(pc::close));
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!pc.closed && (line = r.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "": break;
                    case "env": { String[] n = arg.split("\\s+"); pc.sendEnvironment(Integer.parseInt(n[0]), n.length > 1 ? Integer.parseInt(n[1]) : 0); break; }
                    case "notes": pc.sendNotes(arg); break;
                    case "push": pc.push(new File(arg)); break;
                    case "reset": pc.sendReset(); break;
                    case "heartbeats": pc.setAnswerHeartbeats(!arg.equals("off")); break;
                    case "quit": pc.close(); return;
                    default: System.err.println("commands: env RAW STATE | notes TEXT | push DIR | reset | heartbeats on|off | quit");
                }
            } catch (RuntimeException e) { System.err.println("bad command: " + e); }
        }
        while (!pc.closed) sleep(1000); // stdin closed: keep serving until killed
    }
}

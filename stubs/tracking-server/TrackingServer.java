// Stand-in for the real tracking server (this is not the real one): a minimal listener speaking the
// Teltonika TCP Codec 8 protocol that the app's Tracker uses, printing each received record.
// Usage: java stubs/tracking-server/TrackingServer.java <port> <acceptedId>[,<acceptedId>...]

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

public class TrackingServer {
    static final int MAX_DATA = 1 << 20;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java TrackingServer.java <port> <acceptedId>[,<acceptedId>...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Set<String> accepted = new HashSet<>(Arrays.asList(args[1].split(",")));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            System.out.flush();
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> handle(socket, accepted)).start();
            }
        }
    }

    static void handle(Socket socket, Set<String> accepted) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] idBytes = new byte[in.readUnsignedShort()];
            in.readFully(idBytes);
            String id = new String(idBytes, StandardCharsets.US_ASCII);
            boolean ok = accepted.contains(id);
            out.writeByte(ok ? 1 : 0);
            out.flush();
            if (!ok) {
                log("rejected id=" + id);
                return;
            }
            while (true) {
                int preamble;
                try {
                    preamble = in.readInt();
                } catch (EOFException e) {
                    return; // client closed between packets
                }
                int length = in.readInt();
                if (preamble != 0 || length < 3 || length > MAX_DATA) {
                    log("bad packet header id=" + id + " preamble=" + preamble + " length=" + length);
                    return;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                int crc = in.readInt();
                int expected = crc16(data);
                if (crc != expected) {
                    log("crc mismatch id=" + id + " got=" + Integer.toHexString(crc)
                            + " expected=" + Integer.toHexString(expected));
                    out.writeInt(0);
                    out.flush();
                    continue;
                }
                int count;
                try {
                    count = decode(id, data);
                } catch (EOFException e) {
                    log("truncated data id=" + id);
                    count = 0;
                }
                out.writeInt(count);
                out.flush();
            }
        } catch (EOFException e) {
            // connection ended mid-message
        } catch (IOException e) {
            log("connection error: " + e);
        }
    }

    /** Prints one line per record and returns the record count, or 0 if the data is malformed. */
    static int decode(String id, byte[] data) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
        int codec = d.readUnsignedByte();
        if (codec != 0x08) {
            log("unsupported codec id=" + id + " codec=" + codec);
            return 0;
        }
        int count = d.readUnsignedByte();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long time = d.readLong();
            d.readUnsignedByte(); // priority
            int lon = d.readInt();
            int lat = d.readInt();
            short alt = d.readShort();
            short angle = d.readShort();
            int sats = d.readUnsignedByte();
            short speed = d.readShort();
            d.readUnsignedByte(); // event IO id
            d.readUnsignedByte(); // total IO count
            String motor = "-";
            String siren = "-";
            for (int size : new int[] {1, 2, 4, 8}) {
                int n = d.readUnsignedByte();
                for (int j = 0; j < n; j++) {
                    int ioId = d.readUnsignedByte();
                    byte[] value = new byte[size];
                    d.readFully(value);
                    long v = 0;
                    for (byte b : value) v = (v << 8) | (b & 0xFF);
                    if (ioId == 1) motor = Long.toString(v);
                    if (ioId == 2) siren = Long.toString(v);
                }
            }
            lines.add(String.format(Locale.ROOT,
                    "record id=%s time=%s lat=%.7f lon=%.7f alt=%d angle=%d sats=%d speed=%d motor=%s siren=%s",
                    id, Instant.ofEpochMilli(time), lat / 1e7, lon / 1e7, alt, angle, sats, speed, motor, siren));
        }
        int count2 = d.readUnsignedByte();
        if (count2 != count) {
            log("record count mismatch id=" + id + " " + count + " != " + count2);
            return 0;
        }
        for (String line : lines) log(line);
        return count;
    }

    /** CRC-16/IBM: reflected polynomial 0xA001, initial value 0. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}

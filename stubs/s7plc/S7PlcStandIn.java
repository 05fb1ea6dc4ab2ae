// A plain stand-in for an S7 PLC, used by runs and tests of the operator panel app. It listens on 127.0.0.1 (port 102 by
// default) and answers what Moka7's S7Client sends: the ISO-on-TCP connection request (TPKT/COTP, any TSAP), the S7
// communication setup, read var / write var on inputs (PE), outputs (PA), markers (MK) and data blocks, the session
// password user-data request and the protection SZL read. It keeps every area's bytes, so a write reads back.
// Alone: java stubs/s7plc/S7PlcStandIn.java [port], then console lines such as
// "set I 0 5", "set M 10 255", "set DB1 0 7 8", "get Q 0", "get DB1 0 4", "quit".
package s7plc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class S7PlcStandIn
{
    public static final int INPUTS = 0x81, OUTPUTS = 0x82, MARKERS = 0x83, DB = 0x84;
    public static final int AREA_SIZE = 65536;
    private static final int MAX_PDU = 480;
    /** The loopback address it listens on; 127.0.0.1 unless the property s7plc.host names another. */
    public static final String HOST = System.getProperty("s7plc.host", "127.0.0.1");

    private final int port;
    private final Map<Integer, byte[]> memory = new HashMap<>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private ServerSocket server;
    private Thread acceptThread;

    public S7PlcStandIn()
    {
        this(102);
    }

    public S7PlcStandIn(int port)
    {
        this.port = port;
    }

    public void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        acceptThread = new Thread(this::acceptLoop, "s7plc-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void close()
    {
        try { if (server != null) server.close(); } catch (IOException e) { }
        synchronized (clients)
        {
            for (Socket s : clients) try { s.close(); } catch (IOException e) { }
            clients.clear();
        }
    }

    // ---- memory, for tests and the console; area is INPUTS, OUTPUTS, MARKERS or DB (db counts only for DB)

    public synchronized void setBytes(int area, int db, int offset, byte... values)
    {
        System.arraycopy(values, 0, block(area, db), offset, values.length);
    }

    public synchronized byte[] getBytes(int area, int db, int offset, int count)
    {
        return Arrays.copyOfRange(block(area, db), offset, offset + count);
    }

    public void setByte(int area, int db, int offset, int value) { setBytes(area, db, offset, (byte) value); }
    public int getByte(int area, int db, int offset) { return getBytes(area, db, offset, 1)[0] & 0xFF; }
    public void setInput(int offset, int value) { setByte(INPUTS, 0, offset, value); }
    public int getOutput(int offset) { return getByte(OUTPUTS, 0, offset); }

    private synchronized byte[] block(int area, int db)
    {
        if (area < INPUTS || area > DB) throw new IllegalArgumentException("unknown area " + area);
        return memory.computeIfAbsent(area == DB ? 0x10000 + db : area, k -> new byte[AREA_SIZE]);
    }

    // ---- network

    private void acceptLoop()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "s7plc-client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) { }
        }
    }

    // One client: read whole TPKT frames, answer each; anything unreadable ends the connection.
    private void serve(Socket s)
    {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream())
        {
            s.setTcpNoDelay(true);
            byte[] head = new byte[4];
            while (true)
            {
                in.readFully(head);
                int len = word(head, 2);
                if (head[0] != 3 || len < 7 || len > 4096) return;
                byte[] q = Arrays.copyOf(head, len);
                in.readFully(q, 4, len - 4);
                byte[] r = answer(q);
                if (r == null) return;
                out.write(r);
                out.flush();
            }
        }
        catch (IOException | RuntimeException e) { }
        finally { clients.remove(s); }
    }

    private byte[] answer(byte[] q)
    {
        if ((q[5] & 0xFF) == 0xE0 && q.length >= 11) // COTP connection request: confirm it with the same parameters
        {
            byte[] r = q.clone();
            r[5] = (byte) 0xD0;
            r[6] = q[8]; r[7] = q[9]; r[8] = 0; r[9] = 1;
            return r;
        }
        if ((q[5] & 0xFF) != 0xF0 || q.length < 19 || q[7] != 0x32) return null; // not S7 data: hang up
        if (17 + word(q, 13) + word(q, 15) > q.length) return null;
        int ref = word(q, 11);
        if (q[8] == 1) return job(q, ref);
        if (q[8] == 7) return userData(q, ref);
        return null;
    }

    private byte[] job(byte[] q, int ref)
    {
        int fn = q[17] & 0xFF;
        if (fn == 0xF0 && q.length >= 25) // setup communication: agree on the caller's PDU length, at most 480
        {
            byte[] par = Arrays.copyOfRange(q, 17, 25);
            put(par, 6, Math.min(word(q, 23), MAX_PDU));
            return frame(3, ref, 0, par, new byte[0]);
        }
        if (fn != 4 && fn != 5) return frame(2, ref, 0x8104, new byte[0], new byte[0]); // function not supported
        int count = q[18] & 0xFF, d = 17 + word(q, 13);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0, p = 19; i < count; i++, p += 12)
        {
            if (p + 12 > q.length || q[p] != 0x12) return frame(2, ref, 0x8104, new byte[0], new byte[0]);
            int area = q[p + 8] & 0xFF, db = word(q, p + 6), n = word(q, p + 4);
            int offset = ((q[p + 9] & 0xFF) << 16 | word(q, p + 10)) >> 3;
            int code = q[p + 3] != 2 ? 0x06 : area < INPUTS || area > DB ? 0x0A : offset + n > AREA_SIZE ? 0x05 : 0xFF;
            if (fn == 4) // read var: return code, transport size BYTE (length in bits), data, a fill byte between items
            {
                if (code != 0xFF) { data.write(code); data.write(0); data.write(0); data.write(0); continue; }
                byte[] b = getBytes(area, db, offset, n);
                data.write(0xFF); data.write(4); data.write(n >> 5); data.write(n << 3);
                data.write(b, 0, b.length);
                if (n % 2 == 1 && i < count - 1) data.write(0);
            }
            else // write var: the item's data sits in the data part, each one: 0, transport size, length, bytes
            {
                if (d + 4 > q.length) return null;
                int size = word(q, d + 2), bytes = q[d + 1] == 9 || q[d + 1] == 7 ? size : (size + 7) >> 3;
                if (d + 4 + bytes > q.length) return null;
                if (code == 0xFF && bytes != n) code = 0x07;
                if (code == 0xFF) setBytes(area, db, offset, Arrays.copyOfRange(q, d + 4, d + 4 + n));
                data.write(code);
                d += 4 + bytes + (bytes % 2);
            }
        }
        return frame(3, ref, 0, bytes(fn, count), data.toByteArray());
    }

    // User data: group 5 is security (session password: accepted), group 4 sub 1 reads an SZL (only 0x0232, protection).
    private byte[] userData(byte[] q, int ref)
    {
        if (q.length < 25) return null;
        int group = q[22] & 0x0F, sub = q[23] & 0xFF, d = 17 + word(q, 13);
        byte[] par = bytes(0, 1, 0x12, 8, 0x12, 0x80 | group, sub, q[24], 0, 0, 0, 0);
        if (group == 5) return frame(7, ref, 0, par, bytes(0xFF, 9, 0, 0));
        if (group == 4 && sub == 1 && q.length >= d + 8 && word(q, d + 4) == 0x0232)
        {
            // one record of 20 bytes: index, protection level 1 by the mode switch, no password, valid level 1, RUN
            byte[] data = new byte[32];
            System.arraycopy(bytes(0xFF, 9, 0, 28, 0x02, 0x32, q[d + 6], q[d + 7], 0, 20, 0, 1), 0, data, 0, 12);
            System.arraycopy(bytes(q[d + 6], q[d + 7], 0, 1, 0, 0, 0, 1, 0, 1), 0, data, 12, 10);
            return frame(7, ref, 0, par, data);
        }
        put(par, 10, 0xD401); // not available here
        return frame(7, ref, 0, par, bytes(0x0A, 0, 0, 0));
    }

    // TPKT + COTP data + S7 header (12 bytes with the error word for acks, 10 otherwise) + parameters + data.
    private static byte[] frame(int rosctr, int ref, int error, byte[] par, byte[] data)
    {
        int h = rosctr == 2 || rosctr == 3 ? 12 : 10, n = 7 + h + par.length + data.length;
        byte[] r = new byte[n];
        r[0] = 3; put(r, 2, n); r[4] = 2; r[5] = (byte) 0xF0; r[6] = (byte) 0x80;
        r[7] = 0x32; r[8] = (byte) rosctr; put(r, 11, ref); put(r, 13, par.length); put(r, 15, data.length);
        if (h == 12) put(r, 17, error);
        System.arraycopy(par, 0, r, 7 + h, par.length);
        System.arraycopy(data, 0, r, 7 + h + par.length, data.length);
        return r;
    }

    private static byte[] bytes(int... v)
    {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static int word(byte[] b, int at) { return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF); }
    private static void put(byte[] b, int at, int v) { b[at] = (byte) (v >> 8); b[at + 1] = (byte) v; }

    // ---- console

    // "set <area> <offset> <value>..." or "get <area> <offset> [count]"; area I/E, Q/A, M or DBn. Returns the bytes now held.
    private String command(String[] w)
    {
        String a = w[1].toUpperCase();
        int area = a.startsWith("DB") ? DB : "IE".contains(a) ? INPUTS : "QA".contains(a) ? OUTPUTS : a.equals("M") ? MARKERS : 0;
        if (area == 0 || a.length() != 1 && area != DB) throw new IllegalArgumentException("area I, Q, M or DBn");
        int db = area == DB ? Integer.parseInt(a.substring(2)) : 0, offset = Integer.parseInt(w[2]), count = 1;
        if (w[0].equals("set"))
        {
            byte[] v = new byte[w.length - 3];
            for (int i = 0; i < v.length; i++) v[i] = (byte) (int) Integer.decode(w[3 + i]);
            setBytes(area, db, offset, v);
            count = v.length;
        }
        else if (!w[0].equals("get")) throw new IllegalArgumentException("set, get or quit");
        else if (w.length > 3) count = Integer.parseInt(w[3]);
        StringBuilder sb = new StringBuilder(a + " " + offset + " =");
        for (byte b : getBytes(area, db, offset, count)) sb.append(' ').append(b & 0xFF);
        return sb.toString();
    }

    public static void main(String[] args) throws Exception
    {
        S7PlcStandIn plc = new S7PlcStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 102);
        plc.start();
        System.out.println("S7 PLC stand-in on " + HOST + ":" + plc.port + " (set I|Q|M|DBn offset value..., get I|Q|M|DBn offset [count], quit)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; )
        {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].equals("quit")) { plc.close(); return; }
            try { System.out.println(plc.command(w)); }
            catch (RuntimeException e) { System.out.println("? " + line.trim() + ": " + e.getMessage()); }
        }
        System.out.println("console closed; serving until stopped");
        plc.acceptThread.join();
    }
}

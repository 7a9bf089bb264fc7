/*
 * Each test launches the server in a child JVM on a free port, and a daemon thread copies its
 * merged output into a queue. Tests then drive it through plain sockets that send one JSON object
 * per line, and through keys written to the child's stdin. await consumes queued lines in order,
 * so each wait only sees output after the previous match. Dev's constructor returns only after the
 * server has printed the device's registration, which fixes the order in which devices register.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

/*  Starts Main as users do, in a child JVM, with devices as plain sockets and keys typed at its console  */
class ServerTest {
    Process server;
    PrintWriter keys;
    BlockingQueue<String> console = new LinkedBlockingQueue<String>();
    int port;

    @BeforeEach
    void start() throws Exception {
        // Binding port 0 lets the OS pick an unused port; the socket is closed at once so the
        // child can bind it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // redirectErrorStream puts stderr into the same queue, so await also sees error output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dmulticast.address=127.0.0.1", "Main", String.valueOf(port)).redirectErrorStream(true).start();
        // Autoflush sends each println to the child's console at once.
        keys = new PrintWriter(server.getOutputStream(), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Draining the output keeps the child from blocking on a full pipe; the loop ends when the
        // child's output closes.
        Thread reader = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) console.add(l); } catch (IOException e) {} });
        reader.setDaemon(true);
        reader.start();
    }

    @AfterEach
    void stop() { server.destroyForcibly(); }

    /*  waits for a console line that holds the text; returns the lines read up to it  */
    String await(String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        // The 10 second limit restarts with every line, so a steady stream of unrelated lines can
        // keep the wait going.
        for (String l; (l = console.poll(10, TimeUnit.SECONDS)) != null; ) {
            seen.append(l).append('\n');
            if (l.contains(text)) return seen.toString();
        }
        // fail always throws, and its generic return type lets it stand as the return value.
        return fail("no console line with " + text + " in:\n" + seen);
    }

    class Dev {
        Socket socket;
        BufferedReader in;
        PrintWriter out;

        Dev(String from, String to) throws Exception {
            for (int i = 0; socket == null; i++) {
                // This retries for about ten seconds (over 100 tries, 100 ms apart) while the
                // child JVM starts, then rethrows.
                try { socket = new Socket("127.0.0.1", port); } catch (ConnectException e) { if (i > 100) throw e; Thread.sleep(100); }
            }
            // With this timeout, readLine throws SocketTimeoutException instead of hanging on a
            // missing message.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            await("New client connected");
            out.println(msg(from, to, "connecting"));
            await("\"from\":\"" + from + "\"");
            Thread.sleep(300); // the server ends the registration after it prints the line
        }

        /*  the "from" of each of the next n messages  */
        String froms(int n) throws Exception {
            String s = "";
            for (int i = 0; i < n; i++) s += (i > 0 ? " " : "") + new JSONObject(in.readLine()).getString("from");
            return s;
        }
    }

    static String msg(String from, String to, String status) {
        return new JSONObject().put("from", from).put("to", to).put("status", status).toString();
    }

    @Test
    void startsAndSendsBeacon() throws Exception {
        // The receiver is bound before any device connects, so a beacon sent on connection is not
        // missed.
        try (DatagramSocket beacon = new DatagramSocket(8888, InetAddress.getByName("127.0.0.1"))) {
            beacon.setSoTimeout(10000);
            new Dev("robot:1", "server");
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            beacon.receive(packet);
            assertTrue(Network.checkIsIP(new String(packet.getData(), 0, packet.getLength())));
        }
    }

    @Test
    void registersDevices() throws Exception {
        Dev a = new Dev("robot:1", "server");
        assertEquals("robot:1", a.froms(1));
        Dev b = new Dev("robot:2", "server");
        assertEquals("robot:2", a.froms(1));
        // The newcomer robot:2 hears itself first, then the earlier robot:1.
        assertEquals("robot:2 robot:1", b.froms(2));
        Dev p = new Dev("pult:1", "robot:2");
        assertEquals("pult:1", b.froms(1));
        // A pult's registration reaches only its target, while the pult hears every robot in
        // connection order.
        assertEquals("robot:1 robot:2", p.froms(2));
        new Dev("pult", "robot:1");
        assertEquals("pult", a.froms(1));
    }

    @Test
    void routesMessagesAndKeepsBatteryLevel() throws Exception {
        Dev p = new Dev("pult:1", "none"), r1 = new Dev("robot:1", "none"), r2, r3;
        r1.froms(1);
        (r2 = new Dev("robot:2", "none")).froms(2);
        (r3 = new Dev("robot:3", "none")).froms(3);
        String go = new JSONObject(msg("pult:1", "robot:1,2", "go")).put("batterylevel", 42).toString(), stop = msg("pult:1", "robot:1", "stop");
        // Two messages go out in one write, so the server must split lines within a single read.
        p.out.print(go + "\n" + stop + "\n");
        p.out.flush();
        p.out.println(msg("pult:1", "robot:3", "wait"));
        assertEquals(go, r1.in.readLine());
        assertEquals(stop, r1.in.readLine());
        assertEquals(go, r2.in.readLine());
        assertEquals("wait", new JSONObject(r3.in.readLine()).getString("status"));
        keys.println("p");
        // The pult row shows 42%, the battery level taken from the go message.
        await("1.\tpult\t 1\t 42%");
    }

    @Test
    void announcesDisconnectAndReset() throws Exception {
        Dev a = new Dev("robot:1", "none"), b = new Dev("robot:2", "none"), c;
        b.froms(1);
        (c = new Dev("pult:1", "none")).froms(2);
        a.socket.close();
        JSONObject closed = new JSONObject(b.in.readLine());
        assertEquals("disconnect robot:1", closed.getString("status") + " " + closed.getString("from"));
        // Linger 0 makes close reset the connection, yet a departure from pult:1 must still reach
        // b.
        c.socket.setSoLinger(true, 0);
        c.socket.close();
        assertEquals("pult:1", b.froms(1));
        Socket[] many = new Socket[20];
        for (int i = 0; i < many.length; i++) {
            if (i == 10) {
                await("robot:12");
                Thread.sleep(300);
                // An unfinished JSON line goes to the oldest socket just before it half-closes.
                many[0].getOutputStream().write("{\"from\":\"robot:3\"\n".getBytes()); // a line with no closing brace
            }
            // From i = 10 on, each new connect is paired with a half-close of the socket opened
            // ten steps earlier.
            if (i >= 10) many[i - 10].shutdownOutput(); // one ends as another connects
            many[i] = new Socket("127.0.0.1", port);
            many[i].getOutputStream().write((msg("robot:" + (i + 3), "none", "connecting") + "\n").getBytes());
        }
        await("robot:22");
        Thread.sleep(300);
        b.froms(10);
        for (int i = 10; i < many.length; i++) {
            many[i].shutdownOutput();
            assertEquals("robot:" + (i + 3), b.froms(1));
        }
        keys.println("p");
        keys.println("m");
        String table = await("p - print modules table");
        // Only robot 2 may remain, with an empty battery column, so every raw socket must have
        // been dropped.
        assertTrue(table.contains("1.\trobot\t 2\t %") && !table.contains("2.\t"), table);
    }

    @Test
    void consoleKeys() throws Exception {
        Dev r = new Dev("robot:1", "none");
        keys.println("f");
        keys.println("hello");
        await("Add filter by: hello");
        keys.println("m");
        // A key sent before the menu returns could be taken as part of the filter.
        await("e - to exit server"); // the filter is set before the menu shows again
        r.out.println(msg("robot:1", "robot:1", "hello"));
        await("Sending: ");
        keys.println("c");
        await("e - to exit server");
        keys.println("p");
        await("type \t ID");
        // An empty line prints the table again.
        keys.println("");
        await("type \t ID");
    }

    @Test
    void exitsOnE() throws Exception {
        Dev a = new Dev("robot:1", "none"), b = new Dev("robot:2", "none");
        keys.println("e");
        // waitFor returns false if the child is still running after 10 seconds.
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        for (Dev d : new Dev[]{a, b}) {
            // A read timeout throws SocketTimeoutException, which is not a SocketException, so a
            // device the server did not close fails the test.
            try { while (d.in.readLine() != null); } catch (SocketException e) {}
        }
    }
}

/*
 * Drives the applet as a user would: main opens it in a Frame on a code base URL, the host field
 * is filled in, and button, host, zoom and mouse events are dispatched on the AWT event thread.
 * Samples come from PingServer, started once on a free port, or from an HttpServer with a /graph
 * feed scripted by the test. Private fields are read by reflection and awaited by polling, and
 * each test's windows are stopped and disposed after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applet as main starts it, against the ping server stand-in.
 */
public class PingGrapherAppletTest {
    private static String pingServer;

    @BeforeClass
    public static void startPingServer() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released again so PingServer
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        PingServer.main(new String[] {"" + port});
        pingServer = "http://localhost:" + port + "/";
    }

    @After
    public void closeWindows() {
        for (Frame frame : Frame.getFrames()) {
            // A showing frame is taken to hold the applet as its first component; monitoring is
            // stopped before dispose so no stream keeps feeding a graph.
            if (frame.isShowing()) ((PingGrapherApplet) frame.getComponent(0)).stopMonitoring();
            frame.dispose();
        }
    }

    @Test
    public void startMonitorsTheHost() throws Exception {
        PingGrapherApplet applet = open(pingServer, "localhost");
        Button button = (Button) field(applet, "startButton");
        send(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "Start"));
        assertEquals("Stop", button.getLabel());
        LatencyGraph graph = (LatencyGraph) field(applet, "graph");
        // PingServer writes its first line once one reachability check of localhost ends, so a
        // sample should come well within the 5 s allowed.
        waitFor(() -> samples(graph) > 0, 5);
    }

    @Test
    public void stopEndsTheSamplesAndClosesTheStream() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Writes a line every 100 ms, with times 5000 apart, until a write fails after the applet
        // closes the connection; that failure releases the latch.
        feed.createContext("/graph", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                for (long time = 1000000; ; time += 5000) {
                    exchange.getResponseBody().write((time + ",5\n").getBytes());
                    exchange.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                closed.countDown();
            }
        });
        // The zoom icons are asked for while the stream runs
        feed.setExecutor(Executors.newCachedThreadPool());
        feed.start();
        try {
            PingGrapherApplet applet = open("http://localhost:" + feed.getAddress().getPort() + "/", "x");
            Button button = (Button) field(applet, "startButton");
            LatencyGraph graph = (LatencyGraph) field(applet, "graph");
            send(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "Start"));
            waitFor(() -> samples(graph) > 0, 5);
            send(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "Stop"));
            assertEquals("Start", button.getLabel());
            // The latch shows the connection was closed, and a count unchanged over 300 ms, three
            // feed intervals, shows no more samples were taken.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
            int before = samples(graph);
            Thread.sleep(300);
            assertEquals(before, samples(graph));
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void switchingHostDropsTheOldStream() throws Exception {
        PingGrapherApplet applet = open(pingServer, "localhost");
        TextField hostField = (TextField) field(applet, "hostField");
        LatencyGraph graph = (LatencyGraph) field(applet, "graph");
        send(hostField, new ActionEvent(hostField, ActionEvent.ACTION_PERFORMED, ""));
        waitFor(() -> samples(graph) > 0, 5);
        // Waiting 1 s puts the old stream's first sample at least 1 s before the switch, so its
        // next, 5 s later, comes before switched + 4000.
        Thread.sleep(1000);
        hostField.setText(InetAddress.getLocalHost().getHostName());
        long switched = System.currentTimeMillis();
        send(hostField, new ActionEvent(hostField, ActionEvent.ACTION_PERFORMED, ""));
        // The old stream's next sample comes before the new one's second
        waitFor(() -> (Long) field(graph, "latestTime") >= switched + 5000, 10);
        // Only the new stream's second sample, slotted at switched + 5000 or later, can meet the
        // wait, so two means the graph holds just the new stream's two samples.
        assertEquals(2, samples(graph));
    }

    @Test
    public void zoomBarRegroupsTheSamples() throws Exception {
        PingGrapherApplet applet = open(pingServer, "");
        LatencyGraph graph = (LatencyGraph) field(applet, "graph");
        graph.addSample(1000000, 10, 5000);
        graph.addSample(1005000, 30, 5000);
        assertEquals(2, field(graph, "bucketCount"));
        Component zoom = (Component) field(applet, "zoomChoice");
        // x = 20 is 1 px into the first zoom bar, which selects a 160000 ms window, merging both
        // samples into one bucket averaging 20.
        send(zoom, new MouseEvent(zoom, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 10, 1, false));
        assertEquals(1, field(graph, "bucketCount"));
        assertEquals(20, ((int[]) field(graph, "bucketLatencies"))[0]);
        assertEquals(160000, ((int[]) field(graph, "bucketWindows"))[0]);
    }

    @Test
    public void mouseDownShowsTheReadout() throws Exception {
        PingGrapherApplet applet = open(pingServer, "");
        LatencyGraph graph = (LatencyGraph) field(applet, "graph");
        graph.addSample(1000000, 10, 5000);
        graph.addSample(1005000, 30, 5000);
        // The rightmost column is expected to pick the latest sample, at 1005000 with 30 ms.
        int x = graph.getWidth() - 1;
        send(graph, new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, x, 50, 1, false));
        List<String> readout = painted(graph);
        assertTrue(readout.contains("Date / Time: " + new Date(1005000).toLocaleString()));
        assertTrue(readout.contains("Latency: 30 ms"));
        assertTrue(readout.contains("Packet loss: 0%"));
        send(graph, new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, 0, x, 50, 1, false));
        assertFalse(painted(graph).contains("Latency: 30 ms"));
    }

    @Test
    public void errLinesArePrintedAndBadLinesSkipped() throws Exception {
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        feed.createContext("/graph", exchange -> {
            // After the ERR line come lines missing a comma, time or number, or with text for a
            // number, then 0,5 and 1000,7; exactly one sample must result.
            byte body[] = "ERR no such host\n1000\n,5\nabc,5\n1000,x\n0,5\n1000,7\n".getBytes();
            // A fixed length and close end the response, so the applet reaches end of stream and
            // its ping thread can finish for the join below.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflushed capture of standard output shows whether the ERR line is printed; the
        // finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            PingGrapherApplet applet = open("http://localhost:" + feed.getAddress().getPort() + "/", "x");
            TextField hostField = (TextField) field(applet, "hostField");
            send(hostField, new ActionEvent(hostField, ActionEvent.ACTION_PERFORMED, "x"));
            ((Thread) field(applet, "pingThread")).join(5000);
            assertEquals(1, samples((LatencyGraph) field(applet, "graph")));
            assertTrue(printed.toString().contains("ERR no such host"));
        } finally {
            System.setOut(out);
            feed.stop(0);
        }
    }

    private static PingGrapherApplet open(String codeBase, String host) throws Exception {
        // closeWindows disposed earlier frames, so the first showing frame is the one this main
        // call opened.
        PingGrapherApplet.main(new String[] {codeBase});
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                PingGrapherApplet applet = (PingGrapherApplet) frame.getComponent(0);
                ((TextField) field(applet, "hostField")).setText(host);
                return applet;
            }
        }
        throw new AssertionError("no window");
    }

    private static void send(Component target, AWTEvent event) throws Exception {
        // invokeAndWait returns only after the handler has run on the event thread, so the
        // assertions see its effects.
        EventQueue.invokeAndWait(() -> target.dispatchEvent(event));
    }

    /** The strings the graph paints. */
    private static List<String> painted(LatencyGraph graph) throws Exception {
        List<String> strings = new ArrayList<>();
        // A DebugGraphics subclass collects each drawString text instead of drawing it, and
        // paintContent runs on the event thread as a repaint would.
        Graphics g = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics();
        EventQueue.invokeAndWait(() -> graph.paintContent(new DebugGraphics(g) {
            public void drawString(String s, int x, int y) {
                strings.add(s);
            }
        }));
        return strings;
    }

    private static int samples(LatencyGraph graph) throws Exception {
        return (Integer) field(graph, "sampleCount");
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own class, not inherited ones; the
        // helper is package-private so LatencyGraphTest reuses it.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 50 ms and fails with "timed out" once the deadline passes; exceptions from
        // the condition propagate.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

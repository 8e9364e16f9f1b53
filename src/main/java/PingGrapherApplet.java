/*
 * An AWT applet that graphs one host's latency. Start or Enter in the host field clears the graph
 * and starts a thread that reads lines from the server's /graph address, resolved against the code
 * base. Each line is either an "ERR" message, which is echoed to stdout, or a "timestamp,latency"
 * pair, which is added to the LatencyGraph. A reader thread keeps going only while the pingThread
 * field still refers to it, so stopping just clears that field. The zoom choice sets the graph's
 * time window, and main hosts the applet in a Frame with a BrowserStub.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PingGrapherApplet extends Applet implements Runnable {
    private LatencyGraph graph = new LatencyGraph();
    private TextField hostField = new TextField(25);
    private Button startButton = new Button("Start");
    private ZoomBar zoomChoice;
    private Thread pingThread;
    private boolean running;
    private String host = null;

    public PingGrapherApplet() {
        zoomChoice = new ZoomBar(this);
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        add(new TitledPanel(buildControls(), "Enter Host"),
                GraphicsUtil.makeConstraints(1, 1, "x1f3t5l5r5"));
        add(new TitledPanel(graph, "Graph"),
                GraphicsUtil.makeConstraints(1, 2, "x1y1f3t5b5l5r5"));
    }

    private Panel buildControls() {
        Panel panel = new Panel(new GridBagLayout());
        panel.add(new Label("Enter host to monitor: "), GraphicsUtil.makeConstraints(1, 1, "l10t5b5"));
        panel.add(hostField, GraphicsUtil.makeConstraints(2, 1, "l5t5b5"));
        panel.add(startButton, GraphicsUtil.makeConstraints(3, 1, "l5t5b5"));
        panel.add(new Label("Zoom: "), GraphicsUtil.makeConstraints(4, 1, "l10t5b5x1a6"));
        panel.add(zoomChoice, GraphicsUtil.makeConstraints(5, 1, "r10t5b5"));
        return panel;
    }

    public void startMonitoring() {
        // The old thread is not killed here. Once pingThread points at the new thread, the old one
        // fails its identity check on its next line and breaks out.
        if (pingThread != null) {
            stopMonitoring();
        }
        graph.clear();
        host = hostField.getText();
        running = true;
        startButton.setLabel("Stop");
        pingThread = new Thread(this);
        pingThread.start();
    }

    public void stopMonitoring() {
        running = false;
        startButton.setLabel("Start");
        // Nothing is interrupted, so a blocked reader notices only when its next line arrives or
        // its stream ends or fails.
        pingThread = null;
    }

    private boolean handleErrorLine(String line)
    {
        /* Passes lines starting with
           "ERR"  to stdout. */

        if (line.startsWith("ERR"))
        {
            System.out.println(line);
            return true;
        }
        else
        {
            return false;
        }
    }

    /* Falls back to a local server when loaded from a file. */
    public URL getCodeBase()
    {
        URL superBase = super.getCodeBase();
        // A file: code base has no server to ask, so requests go to localhost on port 80 instead.
        if ("file".equals(superBase.getProtocol())) {
            try {
                return new URL("http://localhost:80/");
            } catch (MalformedURLException mue) {
            }
        }
        return superBase;
    }

    private void processLine(String line)
    {
        long timestamp;
        /* -2 == error condition. */
        int    latency;

        int    commadex;

        timestamp = 0;
        latency = -2;

        // For "1000,42" commadex is 4, giving timestamp 1000 and latency 42. With no comma,
        // indexOf gives -1 and substring(0, -1) throws, so timestamp stays 0 and the line is
        // dropped.
        commadex = line.indexOf(',');
        try {
            timestamp = Long.parseLong(line.substring(0, commadex));
        } catch (Exception e) {}
        try {
            latency   = Integer.parseInt(line.substring(commadex + 1));
        } catch (Exception e) {}

        // The start values 0 and -2 mark a failed parse, so a real timestamp of 0 or latency of -2
        // is dropped as well.
        if (timestamp != 0 && latency != -2)
            graph.addSample(timestamp, latency, 5000);
    }

    /**
     * Runs the applet in a window, as a browser would, with the code base
     * given or else the folder the classes came from.
     */
    public static void main(String args[]) throws MalformedURLException {
        Frame frame = new Frame("PingGrapher");
        // A listener: once the text field has focus, the frame gets no 1.0 events
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        PingGrapherApplet applet = new PingGrapherApplet();
        // The first argument, if given, is the code base; otherwise it is the location the classes
        // were loaded from.
        applet.setStub(new BrowserStub(args.length > 0 ? new URL(args[0])
                : PingGrapherApplet.class.getProtectionDomain().getCodeSource().getLocation()));
        frame.add(applet);
        frame.resize(640, 400);
        applet.init();
        applet.start();
        frame.show();
    }

    public boolean action(Event e, Object arg) {
        if (e.target == startButton && running) {
            stopMonitoring();
        } else if (e.target == startButton && !running) {
            startMonitoring();
        } else if (e.target == hostField) {
            startMonitoring();
        } else if (e.target == zoomChoice) {
            // The index is reversed: selection 0 picks the last TIME_SPANS entry and the last
            // selection picks the first.
            final int chosenIndex =
                    LatencyGraph.TIME_SPANS.length - 1 - zoomChoice.getSelectedIndex();
            graph.setWindowMs(LatencyGraph.TIME_SPANS[chosenIndex]);
        }
        // Every action is reported as handled, even one from a target matched by no branch.
        return true;
    }

    public void run() {
        URL url;
        URLConnection connection;
        DataInputStream input = null;
        String line;

        try {
            // The leading slash replaces the code base's path. The t value makes each request's
            // URL differ.
            url = new URL(getCodeBase(),
                    "/graph?host=" + URLEncoder.encode(host, "UTF-8") + "&delay=5&t="
                            + System.currentTimeMillis());
            connection = url.openConnection();
            input = new DataInputStream(connection.getInputStream());
            while ((line = input.readLine()) != null) {
                // Checked with the graph held, so that clear() can't come in between
                synchronized (graph) {
                    // A thread that has been stopped or replaced leaves without adding anything to
                    // the graph.
                    if (pingThread != Thread.currentThread()) {
                        break;
                    }
                    if (!handleErrorLine(line)) {
                        processLine(line);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the current thread resets the button, so a failing stale thread can't stop a
            // newer session.
            if (pingThread == Thread.currentThread()) stopMonitoring();
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {}
        }
    }
}

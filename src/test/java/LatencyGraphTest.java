/*
 * Checks, without a window, how the latency graph groups samples into buckets for a given window
 * length and which zoom level each zoom bar click picks, reading the graph's private state by
 * field name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

/**
 * The rules the graph and the zoom bar rest on.
 */
public class LatencyGraphTest {

    @Test
    public void bucketsAverageReceivedSamplesAndCountLoss() throws Exception {
        LatencyGraph graph = new LatencyGraph();
        graph.setWindowMs(20000);
        // Four 5 s samples to a 20 s bucket
        int latencies[] = {10, 30, -1, -1, -1, -1, -1, -1, 7};
        for (int i = 0; i < latencies.length; i++) {
            graph.addSample(1000000 + 5000L * i, latencies[i], 5000);
        }
        assertEquals(3, PingGrapherAppletTest.field(graph, "bucketCount"));
        // Bucket 0 gets 10, 30, -1, -1: the two replies average 20 and two lost of four is 50%;
        // bucket 1 is all lost, so -1 and 100%; bucket 2 holds only the 7.
        assertArrayEquals(new int[] {20, -1, 7},
                Arrays.copyOf((int[]) PingGrapherAppletTest.field(graph, "bucketLatencies"), 3));
        assertArrayEquals(new int[] {50, 100, 0},
                Arrays.copyOf((int[]) PingGrapherAppletTest.field(graph, "bucketLoss"), 3));
        // A probe that outlasts the window gets a bucket of its own
        graph.addSample(1000000 + 5000L * 9, 50, 30000);
        // 30000 ms outlasts the 20000 ms window, so this sample opens a fourth bucket with its 50
        // ms as is.
        assertEquals(4, PingGrapherAppletTest.field(graph, "bucketCount"));
        assertEquals(50, ((int[]) PingGrapherAppletTest.field(graph, "bucketLatencies"))[3]);
    }

    @Test
    public void zoomBarIconsStepBarsSelectGapsIgnored() {
        ZoomBar zoom = new ZoomBar(null);
        zoom.mouseDown(null, 5, 10);
        assertEquals(4, zoom.getSelectedIndex());
        // Bars lie 8 px apart from x = 19: x = 38 is 3 px into bar 2, and x = 41 falls in a gap,
        // leaving 2 selected.
        zoom.mouseDown(null, 19 + 8 * 2 + 3, 10);
        assertEquals(2, zoom.getSelectedIndex());
        zoom.mouseDown(null, 19 + 8 * 2 + 6, 10);
        assertEquals(2, zoom.getSelectedIndex());
        // x = 67, past the bars, steps up to 3, and three more steps stop at 5.
        zoom.mouseDown(null, 19 + 8 * 6, 10);
        assertEquals(3, zoom.getSelectedIndex());
        zoom.mouseDown(null, 19 + 8 * 6 + 10, 10);
        zoom.mouseDown(null, 19 + 8 * 6 + 10, 10);
        zoom.mouseDown(null, 19 + 8 * 6 + 10, 10);
        assertEquals(5, zoom.getSelectedIndex());
        zoom.mouseDown(null, 19, 10);
        zoom.mouseDown(null, 5, 10);
        assertEquals(0, zoom.getSelectedIndex());
    }
}

/*
 * Records timed latency samples, groups them into fixed-width time buckets, and draws the buckets
 * as a line graph with packet-loss bars and labelled axes inside the double-buffered panel.
 * addSample keeps the raw times, latencies and durations sorted by time in parallel arrays and
 * rebuilds every bucket on each call; setWindowMs rebuilds them for a new bucket width.
 * paintContent, called from BufferedPanel.paint, picks the visible time range from scrollTime (or
 * from latestTime when scrollTime is 0), scales the Y axis to the visible buckets and places
 * labels that do not overlap. Mouse down and drag store a point that paintContent snaps to the
 * nearest plotted bucket and reports in a readout box; mouse up removes it. clear, addSample,
 * setWindowMs and paintContent are synchronized on the panel, so a rebuild and a paint do not
 * interleave.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Panel to display time-series (with magnitudes) data with a X time axis.
 */

public class LatencyGraph extends BufferedPanel {

    // millis duration of an entire axis at each zoom level
    public static final int TIME_SPANS[] = {5 * 1000, 10 * 1000, 20 * 1000, 40 * 1000, 80 * 1000, 160 * 1000};

    /**
     * Parallel sample arrays that grow in steps of 200; only the first sampleCount entries are
     * valid, and they stay in ascending time order.
     */
    private long times[] = null;
    /**
     * A latency of -1 is counted as a loss when buckets are built and shows as "(no result)" in
     * the readout.
     */
    private int latencies[] = null;
    private int durations[] = null;
    private int sampleCount = 0;
    /**
     * 0 means follow the newest sample; any other value is the left edge of the visible range.
     */
    private long scrollTime = 0;
    private long latestTime;
    // grouped data in the specified time bucket
    private long bucketTimes[];
    /**
     * Parallel to bucketTimes: the average latency (or -1 when every sample in the bucket was
     * lost), the loss percentage 0 to 100, and the bucket width used.
     */
    private int bucketLatencies[];
    private int bucketLoss[];
    private int bucketWindows[];
    private int bucketCount = 0;
    private String title;
    /**
     * Bucket width in ms; since each bucket gets 5 px, it also sets how much time the graph spans.
     */
    private int windowMs = 5000;
    /**
     * Set by mouse down or drag in panel coordinates, null otherwise.
     */
    private Point mousePoint;

    /**
     * Reset to a blank state
     */
    public synchronized void clear() {
        // The bucket arrays stay allocated, but every paint loop is bounded by sampleCount, which
        // becomes 0, so nothing is drawn.
        times = null;
        latencies = null;
        durations = null;
        sampleCount = 0;
        scrollTime = 0;
        latestTime = 0;
        repaint();
    }

    /**
     * Draws background, axes, labels, data, sight and readout in that order, so each later layer
     * sits on top of the earlier ones.
     */
    public synchronized void paintContent(Graphics g) {
        // Some constants
        final int
                X_MARGIN = 3,
                X_LABEL_MARGIN = 10,
                BOTTOM_MARGIN = 20,
                LEFT_MARGIN = 20,
                LOSS_DEPTH = 100;

        GraphicsUtil.drawGradient(g, 0, 0, size().width, size().height + 1, new Color(247, 247, 247), new Color(226, 234, 243));
        g.setColor(Color.black);

        // For sizing axes
        final int BUCKET_WIDTH = 5;

        // Bounding rectangle in which to draw the graph
        final int
                xOrigin = LEFT_MARGIN,
                graphWidth = size().width - xOrigin,
                graphHeight = size().height - BOTTOM_MARGIN;

        // Compute the maximum Y value, exclude time offsets outside
        // of the displayed range
        long timeLo = scrollTime, timeHi = scrollTime + ((long) windowMs * graphWidth) / BUCKET_WIDTH;
        // Either way the span is windowMs * graphWidth / 5; for example 5000 ms buckets on 400 px
        // give a 400,000 ms range.
        if (scrollTime == 0) {
            timeHi = latestTime;
            timeLo = timeHi - ((long) windowMs * graphWidth) / BUCKET_WIDTH;
        }
        // yMax starts at 10 so an empty range still gets an axis; lost buckets (-1) add nothing to
        // the total or the count.
        int yMax = 10;
        int totalLatency = 0;
        int latencyCount = 0;
        if (bucketTimes != null) {
            for (int i = 0; i < this.sampleCount; i++) {
                if (bucketTimes[i] > timeLo && bucketTimes[i] <= timeHi) {
                    yMax = Math.max(yMax, bucketLatencies[i]);
                    totalLatency += bucketLatencies[i] == -1 ? 0 : bucketLatencies[i];
                    latencyCount += bucketLatencies[i] == -1 ? 0 : 1;
                } else if (bucketTimes[i] > timeHi) break;
            }
        }
        // Avoids a division by zero when no valid latency is visible. The axis top then becomes
        // roundUpStep of the larger of twice the average and the peak: average 40 and peak 95 give
        // 95, rounded up to 100.
        latencyCount = Math.max(latencyCount, 1);

        FontMetrics fm = g.getFontMetrics();
        final int textHeight = fm.getAscent();

        // This is sort of a kludge to start the axis around
        // twice as much as the average
        yMax = roundUpStep(Math.max((2 * totalLatency) / latencyCount, yMax), yMax);

        // Paint axes
        // The vertical [Y] axis
        g.drawLine(xOrigin, 0, xOrigin, graphHeight + X_MARGIN);
        // Horizontal [X] axis 
        g.drawLine(xOrigin - X_MARGIN, graphHeight, graphWidth + xOrigin, graphHeight);

        // Draw numeric labels on the [Y] axis. For simplicity,
        // use multiples of 10 only (roundUpStep)
        int yStep = 10;
        Vector labels = new Vector();
        int magnitude = 1;
        // Finds the power of ten that keeps about ten ticks or fewer: yMax 100 gives 10, yMax 250
        // gives 100, so ticks fall at 0, 100 and 200.
        while (yMax / magnitude > 10) {
            magnitude *= 10;
        }

        for (int y = 0; y <= yMax; y += Math.max(yStep, magnitude)) {
            // Maps value 0 to the bottom (graphHeight) and yMax to the top (0).
            int yPos = ((yMax - y) * graphHeight) / yMax;
            g.drawLine(xOrigin - X_MARGIN, yPos, xOrigin, yPos);
            int sw = fm.stringWidth(y + "");
            // Passing graphWidth as the label width makes the boxes span the graph, so the overlap
            // test depends only on vertical position.
            drawLabel(g, y + "", xOrigin - X_MARGIN - 1 - sw, yPos + textHeight / 2, graphWidth, textHeight, labels, 0);
        }
        // From here x is measured from the Y axis, which is why the mouse x is later shifted by
        // xOrigin.
        g.translate(xOrigin, 0);

        // Draw labels on the [X] axis
        labels.removeAllElements();
        if (bucketTimes != null) {
            for (int i = 0; i < this.sampleCount; i++) {
                if (bucketTimes[i] > timeLo && bucketTimes[i] <= timeHi) {
                    String label;
                    // Spans under one day (86,400,000 ms) are labelled HH:MM.SS; longer spans use
                    // the full local date.
                    if (timeHi - timeLo < 1000 * 3600 * 24)
                        label = formatTime(bucketTimes[i]);
                    else
                        label = new Date(bucketTimes[i]).toLocaleString();
                    final int sw = fm.stringWidth(label);
                    // Special case for labels which would go over the line
                    int labelX = timeToX(bucketTimes[i], timeLo, timeHi, graphWidth);
                    // The label is centered on its tick unless it would pass the right edge, where
                    // it is right-aligned; the tick is drawn only when the label fits, and the
                    // margin of 10 keeps labels spaced apart.
                    if (drawLabel(g, label,
                            (labelX + sw / 2 > graphWidth ? graphWidth - sw : labelX - sw / 2),
                            graphHeight + textHeight + X_MARGIN + 1,
                            sw, textHeight,
                            labels,
                            X_LABEL_MARGIN)) {
                        g.drawLine(labelX, graphHeight, labelX, graphHeight + X_MARGIN);
                    }
                } else if (bucketTimes[i] > timeHi) break;
            }
        }

        // The actual graph
        long snapTime = 0L;
        // snapTime stays 0 unless the sight is placed, and 0 suppresses the readout.
        int snapLatency = -1;
        int snapLoss = LOSS_DEPTH;
        int snapWindow = 5000;
        Point lastPoint = null, centerPoint = null;
        if (bucketTimes != null) {
            for (int i = 0; i < this.sampleCount; i++) {
                if (bucketTimes[i] > timeLo && bucketTimes[i] <= timeHi) {
                    int x = timeToX(bucketTimes[i], timeLo, timeHi, graphWidth);
                    // Draw the packet-loss bar
                    if (bucketLoss[i] > 0) {
                        // The bar rises from the bottom in proportion to the loss percentage: 25%
                        // loss on a 200 px graph starts at y 150 with height 50, 3 px wide around
                        // x.
                        GraphicsUtil.drawGradient(
                                g, x - (BUCKET_WIDTH - 1) / 2, (LOSS_DEPTH - bucketLoss[i]) * graphHeight / LOSS_DEPTH,
                                BUCKET_WIDTH - 2, bucketLoss[i] * graphHeight / LOSS_DEPTH, new Color(255, 103, 103), new Color(255, 20, 20));
                    }

                    Point p = new Point(x, graphHeight * (yMax - bucketLatencies[i]) / yMax);
                    // Lines join only valid points, and lastPoint skips lost buckets, so a gap of
                    // lost buckets is bridged from the last valid point to the next.
                    if (lastPoint != null && bucketLatencies[i] >= 0)
                        g.drawLine(lastPoint.x, lastPoint.y, p.x, p.y);
                    // Compute snap point along X axis if mouse is present
                    if (mousePoint != null) {
                        // Does this point straddle the mouse's X offset?
                        int xMousePoint = mousePoint.x - xOrigin;
                        // Matches the first point at or right of the mouse whose previous point
                        // lies to its left; after that centerPoint sits at or past the mouse, so
                        // the sight is drawn at most once per paint.
                        if (p.x >= xMousePoint && (centerPoint == null || centerPoint.x < xMousePoint)) {
                            // Picks the nearer point, ties going to the earlier one: mouse 100,
                            // previous 96, current 103 gives 103; previous 98, current 102 gives
                            // 98.
                            int xSnapPoint
                                    = centerPoint != null && p.x - xMousePoint >= xMousePoint - centerPoint.x
                                    ? centerPoint.x : p.x;
                            // Draw snap sight (a thick vertical line)
                            Color c = g.getColor();
                            g.setColor(new Color(155, 30, 30));
                            g.drawLine(xSnapPoint - 1, 0, xSnapPoint - 1, graphHeight);
                            g.drawLine(xSnapPoint, 0, xSnapPoint, graphHeight);
                            g.drawLine(xSnapPoint + 1, 0, xSnapPoint + 1, graphHeight);
                            g.setColor(c);
                            // Save data points to display later (outside of loop)
                            snapTime = xSnapPoint == p.x ? bucketTimes[i] : bucketTimes[i - 1];
                            snapLatency = xSnapPoint == p.x ? bucketLatencies[i] : bucketLatencies[i - 1];
                            snapLoss = xSnapPoint == p.x ? bucketLoss[i] : bucketLoss[i - 1];
                            snapWindow = xSnapPoint == p.x ? bucketWindows[i] : bucketWindows[i - 1];
                        }
                    }
                    // Don't move lastPoint backwards
                    if (bucketLatencies[i] >= 0) lastPoint = p;
                    // Unlike lastPoint, centerPoint follows every visible bucket, lost ones
                    // included.
                    centerPoint = p;
                } else if (bucketTimes[i] > timeHi) break;
            }
        }

        // A readout "box"
        if (snapTime > 0) {
            // The box is centered in the graph and its width comes from the date line alone.
            String readout1 = "Date / Time: " + new Date(snapTime).toLocaleString();
            int maxInfoWidth = fm.stringWidth(readout1);
            final int INFO_WIN_X_PAD = 10, INFO_WIN_Y_PAD = 10;
            int infoWinX = graphWidth / 2 - maxInfoWidth / 2 - INFO_WIN_X_PAD;
            // Room for three text lines plus padding, centered vertically.
            int infoWinY = graphHeight / 2 - INFO_WIN_Y_PAD - (textHeight * 3) / 2;
            int infoWinW = maxInfoWidth + INFO_WIN_X_PAD * 2;
            int infoWinH = INFO_WIN_Y_PAD * 2 + textHeight * 3;

            GraphicsUtil.drawGradient(g, infoWinX, infoWinY, infoWinW, infoWinH, new Color(247, 247, 247), new Color(192, 208, 240));

            g.setColor(new Color(21, 50, 144));
            g.drawRoundRect(infoWinX, infoWinY, infoWinW, infoWinH, 3, 3);

            g.drawString(readout1, infoWinX + INFO_WIN_X_PAD, infoWinY + INFO_WIN_Y_PAD - 2 + textHeight);
            g.drawString("Latency: " + (snapLatency != -1 ? snapLatency + " ms" : "(no result)"), infoWinX + INFO_WIN_X_PAD, infoWinY + INFO_WIN_Y_PAD - 2 + textHeight * 2);
            g.drawString("Packet loss: " + snapLoss + "%", infoWinX + INFO_WIN_X_PAD, infoWinY + INFO_WIN_Y_PAD - 2 + textHeight * 3);
        }
    }

    /**
     * Mouse events for snap mode
     */
    public boolean mouseUp(Event evt, int x, int y) {
        // Removes the sight; repaints only once samples exist.
        mousePoint = null;
        if (times != null) repaint();
        return true;
    }

    /**
     * Draw the label if it does not overlap some other label
     * (as specified by vector of previously occupied rectangles).
     */
    private boolean drawLabel(Graphics g, String label, int x, int y, int swidth, int textHeight, Vector labels, int margin) {
        // The padded rectangle is tested against earlier labels, but only the unpadded one is
        // stored; returns true when the label was drawn.
        Rectangle maybe = new Rectangle(x, y - textHeight / 2, swidth, textHeight);
        Rectangle extended
                = new Rectangle(
                x - margin,
                y - margin,
                swidth + margin * 2,
                textHeight + margin * 2);
        if (noOverlap(labels, extended)) {
            labels.addElement(maybe);
            g.drawString(label, x, y);
            return true;
        } else
            return false;
    }

    /**
     * Scrolling
     */
    public void setScrollTime(long scrollTime) {
        // 0 returns to following the newest sample.
        this.scrollTime = scrollTime;
        repaint();
    }

    /**
     * Compute the bucket times and average values from the raw samples.
     */
    private void rebuildBuckets(int windowMs) {
        // The bucket list is the same size as the time list, though there may not be as many buckets
        long tempTimes[] = new long[sampleCount];
        // Each bucket takes at least one sample, so sampleCount slots always suffice; new arrays
        // start at zero, which the sums rely on.
        int tempLatencies[] = new int[sampleCount];
        int tempLoss[] = new int[sampleCount];
        int tempWindows[] = new int[sampleCount];

        // Average data
        int sampleIndex = 0;
        int bucketCount = 0;
        while (sampleIndex < sampleCount) {
            tempTimes[bucketCount] = times[sampleIndex];
            tempWindows[bucketCount] = windowMs;
            int count = 0;
            // A bucket starts at its first sample and keeps taking samples whose time plus
            // duration ends within windowMs of that start: with 5000 ms, samples at 0 and 2000
            // lasting 100 ms share a bucket, and one at 4950 lasting 100 ms opens the next.
            while (sampleIndex < sampleCount && (count == 0 || times[sampleIndex] + durations[sampleIndex] <= tempTimes[bucketCount] + windowMs)) {
                if (times[sampleIndex] >= tempTimes[bucketCount]) {
                    count++;
                    tempLatencies[bucketCount] += latencies[sampleIndex] == -1 ? 0 : latencies[sampleIndex];
                    tempLoss[bucketCount] += latencies[sampleIndex] == -1 ? 1 : 0;
                }
                sampleIndex++;
            }
            // Compute the final averages
            if (count > 0) {
                // Averages over the non-lost samples only: latencies 20, -1, 40, -1 give 60 / 2 =
                // 30 and 50% loss.
                tempLatencies[bucketCount] = tempLoss[bucketCount] == count ? -1 : tempLatencies[bucketCount] / (count - tempLoss[bucketCount]);
                tempLoss[bucketCount] = 100 * tempLoss[bucketCount] / count;
            }
            bucketCount++;
        }

        // Save state
        this.bucketCount = bucketCount;
        // The arrays are replaced whole; both callers hold the panel lock, so a paint sees the old
        // set or the new one.
        bucketLatencies = tempLatencies;
        bucketLoss = tempLoss;
        bucketWindows = tempWindows;
        bucketTimes = tempTimes;
    }

    public int timeToX(long time, long timeLo, long timeHi, int graphWidth) {
        // Linear map from [timeLo, timeHi] to [0, graphWidth]: range 0 to 400,000 on 400 px puts
        // 100,000 at x 100. Equal bounds make the long division throw.
        return (int) (graphWidth * (time - timeLo) / (timeHi - timeLo));
    }

    public boolean mouseDown(Event evt, int x, int y) {
        // Repaints only when there is data to snap to.
        mousePoint = new Point(x, y);
        if (times != null) repaint();
        return true;
    }

    /**
     * Add a data sample.
     */
    public synchronized void addSample(long time, int latency, int duration) {
        // Buffer size padding
        final int BUFFER_INCREMENT = 200;

        // Make room in the buffers
        if (times == null) {
            times = new long[BUFFER_INCREMENT];
            latencies = new int[BUFFER_INCREMENT];
            durations = new int[BUFFER_INCREMENT];
        }
        // Grows all three arrays by 200 slots, keeping existing entries.
        while (sampleCount >= times.length) {
            long tempTimes[] = new long[times.length + BUFFER_INCREMENT];
            int tempLatencies[] = new int[latencies.length + BUFFER_INCREMENT];
            int tempDurations[] = new int[durations.length + BUFFER_INCREMENT];

            System.arraycopy(times, 0, tempTimes, 0, times.length);
            System.arraycopy(latencies, 0, tempLatencies, 0, latencies.length);
            System.arraycopy(durations, 0, tempDurations, 0, durations.length);
            times = tempTimes;
            latencies = tempLatencies;
            durations = tempDurations;
        }
        // Find insertion point
        int index = 0;
        if (this.sampleCount > 0) {
            // Scans back past every time at or after the new one, so a sample goes before equal
            // times: times 10, 20, 30 with new 20 give index 1.
            index = this.sampleCount - 1;
            while (index >= 0 && time <= times[index]) index--;
            index++;
        }
        // Shift stuff if needed
        if (index < sampleCount) {
            // Entries from index on move up one slot to open the gap.
            long tempTimes[] = new long[sampleCount - index];
            int tempLatencies[] = new int[sampleCount - index];
            int tempDurations[] = new int[sampleCount - index];
            System.arraycopy(times, index, tempTimes, 0, sampleCount - index);
            System.arraycopy(latencies, index, tempLatencies, 0, sampleCount - index);
            System.arraycopy(durations, index, tempDurations, 0, sampleCount - index);
            System.arraycopy(tempTimes, 0, times, index + 1, tempTimes.length);
            System.arraycopy(tempLatencies, 0, latencies, index + 1, tempLatencies.length);
            System.arraycopy(tempDurations, 0, durations, index + 1, tempDurations.length);
        }
        // Save datum
        times[index] = time;
        latencies[index] = latency;
        durations[index] = duration;
        // All done
        this.sampleCount++;
        // scrollTime 0 uses this to place the right edge of the graph.
        latestTime = Math.max(latestTime, time);

        // Rebuild buckets on each new datum
        rebuildBuckets(windowMs);
        repaint();
    }

    /**
     * Find if r overlapped any Rectangle in v.
     */
    private static boolean noOverlap(Vector v, Rectangle r) {
        Enumeration e = v.elements();
        while (e.hasMoreElements())
            if (((Rectangle) e.nextElement()).intersects(r)) return false;
        return true;
    }

    /**
     * Increments the power of ten to reach the next significant number
     * (at least as big as min)
     */
    private int roundUpStep(int number, int min) {
        // Finds the power of ten just below the number and returns the next multiple of it above:
        // 95 gives step 10 and 100; 80 gives 90; 7 gives step 1 and 8.
        int exp = 10;
        while (number > exp) exp *= 10;
        exp /= 10;

        int next = (number / exp + 1) * exp;
        if (next < min)
            return (min / exp + 1) * exp;
        else
            return next;
    }

    public synchronized void setWindowMs(int ms) {
        // Rebuilds only on a real change, since every rebuild walks all samples.
        if (windowMs != ms) {
            windowMs = ms;
            // Regroup the samples into the new window
            rebuildBuckets(windowMs);
            repaint();
        }
    }

    private static String twoDigits(int x) {
        return (x < 10 ? "0" : "") + x;
    }

    public boolean mouseDrag(Event evt, int x, int y) {
        // Dragging moves the sight exactly as a fresh press would.
        return mouseDown(evt, x, y);
    }

    public static String formatTime(Date t) {
        // Uses the local time zone, giving for example 09:05.07 for 9:05:07.
        return twoDigits(t.getHours()) + ":" + twoDigits(t.getMinutes()) + "." + twoDigits(t.getSeconds());
    }

    public static String formatTime(long t) {
        return formatTime(new Date(t));
    }

    public void setTitle(String s) {
        title = s;
    }

}

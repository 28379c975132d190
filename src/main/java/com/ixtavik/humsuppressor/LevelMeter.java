/*
 * Draws a two-channel horizontal peak meter in decibels as a Swing component. setLevels clips each
 * linear level to 1, converts it to dB with a -100 floor, updates a held peak per channel and
 * queues a repaint. paintComponent then draws bars, readouts and peak lines from those peaks. The
 * peaks are volatile because the setLevels caller writes them and painting reads them. The scale
 * maps -100 dB to x=140 and 0 dB to x=490 at 3.5 px per dB.
 */
package com.ixtavik.humsuppressor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LevelMeter extends JComponent implements Runnable {

    /**
     * -100 dB is the value used for silence and gives a zero-width bar.
     */
    private volatile double leftPeakDb = -100.0;
    private volatile double rightPeakDb = -100.0;
    private final double decayDb;
    private final String label;

    private final int barOffsetX = 140;
    private final int labelY = 35;
    private final double pixelsPerDb = 3.5;

    public LevelMeter(String label, double decayDb) {
        this.label = label;
        this.decayDb = decayDb;
    }

    public void setLevels(double leftLinear, double rightLinear) {
        if (leftLinear > 1) {
            leftLinear = 1;
        }
        if (rightLinear > 1) {
            rightLinear = 1;
        }

        // 0.00001 is exactly -100 dB, so any level at or below it takes the floor value; a level
        // of 0.5 gives about -6.02 dB.
        double newLeftDb = (leftLinear > 0.00001) ? 20.0 * Math.log10(leftLinear) : -100.0;
        double newRightDb = (rightLinear > 0.00001) ? 20.0 * Math.log10(rightLinear) : -100.0;

        if (leftPeakDb < newLeftDb) {
            leftPeakDb = newLeftDb;
        }
        // The peak jumps up at once but falls by decayDb per call, even past the new level. With
        // decayDb 3, a peak of -10 and a new level of -11 leave -13; a later call with a higher
        // level lifts it again.
        if (leftPeakDb > newLeftDb) {
            leftPeakDb -= decayDb;
        }

        if (rightPeakDb < newRightDb) {
            rightPeakDb = newRightDb;
        }
        if (rightPeakDb > newRightDb) {
            rightPeakDb -= decayDb;
        }

        requestRepaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        FontMetrics fm = g2d.getFontMetrics();

        g2d.drawString(label, 0, labelY);

        // Left channel meter
        g2d.setColor(Color.decode("#CCCCCC"));
        // Bar length is (100 + dB) × 3.5 px from x=140, so -20 dB gives 280 px and the bar ends at
        // 420.
        g2d.fillRect(barOffsetX, 0, (int) ((100 + leftPeakDb) * pixelsPerDb), 16);
        // Peaks at or above -3 dB draw the readout and peak line in red; lower peaks draw them in
        // blue.
        if (leftPeakDb >= -3) {
            g2d.setColor(Color.decode("#FF0000"));
        } else {
            g2d.setColor(Color.decode("#0000FF"));
        }
        String leftText = String.valueOf(Math.round(leftPeakDb)) + " dB";
        // The readout text is right-aligned to end at x=105, left of the bar.
        g2d.drawString(leftText, 105 - fm.stringWidth(leftText), 12);
        // 140 + 350 is the 0 dB position, so the peak line lands where the bar ends: -20 dB gives
        // 490 - 70 = 420.
        int leftPeakX = (int) (barOffsetX + 350 + leftPeakDb * pixelsPerDb);
        g2d.setStroke(new BasicStroke(2));
        g2d.drawLine(leftPeakX, 0, leftPeakX, 15);

        // Right channel meter
        g2d.setColor(Color.decode("#CCCCCC"));
        g2d.fillRect(barOffsetX, 45, (int) ((100 + rightPeakDb) * pixelsPerDb), 16);
        if (rightPeakDb >= -3) {
            g2d.setColor(Color.decode("#FF0000"));
        } else {
            g2d.setColor(Color.decode("#0000FF"));
        }
        String rightText = String.valueOf(Math.round(rightPeakDb)) + " dB";
        g2d.drawString(rightText, 105 - fm.stringWidth(rightText), 58);
        int rightPeakX = (int) (barOffsetX + 350 + rightPeakDb * pixelsPerDb);
        g2d.setStroke(new BasicStroke(2));
        g2d.drawLine(rightPeakX, 60, rightPeakX, 46);

        // Draw scale markers
        g2d.setStroke(new BasicStroke(1));
        g2d.setColor(Color.decode("#000000"));

        // The fixed ticks follow the same mapping, 140 + (100 + dB) × 3.5, which gives 210 for -80
        // and 420 for -20. Each tick is drawn across both channel bars.
        g2d.drawLine(140, 0, 140, 15);
        String scale100 = "-100";
        g2d.drawString(scale100, 140 - fm.stringWidth(scale100) / 2, labelY);
        g2d.drawLine(140, 60, 140, 45);

        g2d.drawLine(210, 0, 210, 15);
        String scale80 = "-80";
        g2d.drawString(scale80, 210 - fm.stringWidth(scale80) / 2, labelY);
        g2d.drawLine(210, 60, 210, 45);

        g2d.drawLine(280, 0, 280, 15);
        String scale60 = "-60";
        g2d.drawString(scale60, 280 - fm.stringWidth(scale60) / 2, labelY);
        g2d.drawLine(280, 60, 280, 45);

        g2d.drawLine(350, 0, 350, 15);
        String scale40 = "-40";
        g2d.drawString(scale40, 350 - fm.stringWidth(scale40) / 2, labelY);
        g2d.drawLine(350, 60, 350, 45);

        g2d.drawLine(420, 0, 420, 15);
        String scale20 = "-20";
        g2d.drawString(scale20, 420 - fm.stringWidth(scale20) / 2, labelY);
        g2d.drawLine(420, 60, 420, 45);

        // Clipping warning area
        g2d.setColor(Color.decode("#FF0000"));

        // -3 dB maps to 479.5, which is drawn at 479.
        g2d.drawLine(479, 0, 479, 15);
        String scaleMinus3 = "-3";
        g2d.drawString(scaleMinus3, 479 - 4 - fm.stringWidth(scaleMinus3) / 2, labelY);
        g2d.drawLine(479, 60, 479, 45);

        g2d.drawLine(490, 0, 490, 15);
        String scale0 = "0";
        g2d.drawString(scale0, 490 + 1 - fm.stringWidth(scale0) / 2, labelY);
        g2d.drawLine(490, 60, 490, 45);
    }

    /**
     * The repaint is posted to the event dispatch thread with invokeLater, so setLevels returns
     * without waiting for painting.
     */
    private void requestRepaint() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LevelMeter.this.repaint();
            }
        });
    }

    /**
     * The method is empty; the meter changes only through setLevels.
     */
    @Override
    public void run() {
    }
}

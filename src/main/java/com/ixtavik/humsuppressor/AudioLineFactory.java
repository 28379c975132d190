package com.ixtavik.humsuppressor;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComboBox;

/**
 * Opens the input and output lines on the mixers chosen in the device boxes, in the format the
 * processing code reads and writes: signed PCM, stereo, little-endian.
 */
public class AudioLineFactory {

    public TargetDataLine openInputLine(int sampleRate, int bitDepth, JComboBox box, int[] mixerIndices) {
        return (TargetDataLine) openLine(TargetDataLine.class, sampleRate, bitDepth, box, mixerIndices);
    }

    public SourceDataLine openOutputLine(int sampleRate, int bitDepth, JComboBox box, int[] mixerIndices) {
        return (SourceDataLine) openLine(SourceDataLine.class, sampleRate, bitDepth, box, mixerIndices);
    }

    public void close(Line line) {
        if (line instanceof DataLine) {
            ((DataLine) line).stop();
        }
        if (line != null) {
            line.close();
        }
    }

    /**
     * Opens and starts the line, or reports on the console and answers null when it can't be had.
     */
    private DataLine openLine(Class<? extends DataLine> type, int sampleRate, int bitDepth, JComboBox box, int[] mixerIndices) {
        AudioFormat format = new AudioFormat(sampleRate, bitDepth, 2, true, false);
        Mixer.Info mixer = AudioSystem.getMixerInfo()[mixerIndices[box.getSelectedIndex()]];
        try {
            DataLine line = (DataLine) AudioSystem.getMixer(mixer).getLine(new DataLine.Info(type, format));
            if (line instanceof TargetDataLine) {
                ((TargetDataLine) line).open(format);
            } else {
                ((SourceDataLine) line).open(format);
            }
            line.start();
            return line;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            System.out.println("Could not open the line on " + mixer.getName() + ": " + e.getMessage());
            return null;
        }
    }
}

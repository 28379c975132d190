/*
 * Feeds synthetic stereo PCM through the processing chain on mocked lines and checks the result in
 * both the frequency and the time domain. run() packs two channels of doubles into little-endian
 * PCM and serves it from a mocked input line in reads capped by readFrames. It then runs the
 * processor on the test thread and unpacks what the writer put on the mocked output line. Tests
 * change the settings fields before each run(), so every run uses the values set just before it.
 */
package com.ixtavik.humsuppressor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The processing chain as startProcessing joins it: input line, AudioProcessingThread with the
 * two SpectralSuppressor pairs, AudioOutputWriter, output line, on mocked lines.
 */
class AudioPipelineTest {

    /**
     * The sample rate shared by the synthetic signals, the filter setup, the writer and level().
     */
    private static final int RATE = 48000;
    /**
     * 96 blocks of 2048 frames give 196608 frames, about 4.1 s at 48000 Hz.
     */
    private static final int BLOCKS = 96;
    private static final int FRAMES = BLOCKS * 2048;

    /**
     * A mocked owner, so AGC warnings and the per-block monitorSignal calls can be verified.
     */
    private final HUMSuppressor owner = mock(HUMSuppressor.class);
    private final LevelMeter inputMeter = mock(LevelMeter.class);
    private final LevelMeter outputMeter = mock(LevelMeter.class);

    /**
     * Settings read by run(), pack() and unpack(); JUnit creates a new instance per test, so each
     * test starts from these values.
     */
    private int bits = 16;
    private double humFrequency = 50;
    private int harmonics = 100;
    private int mode = 1;
    private boolean suppression = true;
    private boolean narrow = false;
    private boolean left = true;
    private double gainDb = 0;
    private boolean agc = true;
    /**
     * The most frames handed out per read; 2048 matches one block.
     */
    private int readFrames = 2048;

    @Test
    void suppressionRemovesHumAndHarmonicsAndKeepsTheTone() {
        double[] in = hummedTone(50);
        double[][] out = run(in, in);
        for (double f : new double[] {50, 150, 250}) {
            // 50, 150 and 250 Hz must each drop below a thirtieth of their input amplitude, about
            // −29.5 dB, while the 1025 Hz tone stays within 5%.
            assertTrue(level(out[0], f) < level(in, f) / 30, f + " Hz stays");
        }
        assertEquals(level(in, 1025), level(out[0], 1025), 0.05 * level(in, 1025));

        suppression = false;
        out = run(in, in);
        // With suppression off, the 50 Hz hum must pass within 2%.
        assertEquals(level(in, 50), level(out[0], 50), 0.02 * level(in, 50));
    }

    @Test
    void settingsChooseWhichHumIsRemoved() {
        double[] in = hummedTone(50);
        humFrequency = 60;
        // Left carries 60 Hz hum and right carries 50 Hz hum; only the left output is measured, so
        // this checks that the 60 Hz setting removes its own hum.
        assertTrue(level(run(hummedTone(60), in)[0], 60) < level(in, 50) / 30);
        assertTrue(level(run(in, in)[0], 50) > level(in, 50) * 0.9, "60 Hz setting removes 50 Hz");

        humFrequency = 50;
        harmonics = 1;
        // With one harmonic only the fundamental is notched: 50 Hz falls below a thirtieth, while
        // 150 Hz keeps over 90%.
        double[] fundamentalOnly = run(in, in)[0];
        assertTrue(level(fundamentalOnly, 50) < level(in, 50) / 30);
        assertTrue(level(fundamentalOnly, 150) > level(in, 150) * 0.9);

        // Normal smooths the notches: shallower than Brute Force, the tone kept alike.
        harmonics = 100;
        mode = 0;
        double[] normal = run(in, in)[0];
        mode = 1;
        double[] bruteForce = run(in, in)[0];
        // Normal still cuts 50 Hz more than threefold, but Brute Force leaves under a tenth of
        // what Normal leaves; at 1025 Hz the two differ by at most 0.01.
        assertTrue(level(normal, 50) < level(in, 50) / 3);
        assertTrue(level(normal, 50) > 10 * level(bruteForce, 50));
        assertEquals(level(bruteForce, 1025), level(normal, 1025), 0.01);
    }

    @Test
    void narrowFilterTakesTheLongerPair() {
        double[] in = hummedTone(50);
        double[] wide = run(in, in)[0];
        narrow = true;
        double[] slim = run(in, in)[0];
        // The 32768-point pair delays by 24576 frames, the 65536-point pair by 49152.
        assertTrue(Math.abs(wide[30000]) > 0.01);
        // Frame 30000 lies between the two delays, so only the wide run has output there; exact
        // zero shows the narrow run used the longer pair, which also cuts 50 Hz more than a
        // hundredfold.
        assertEquals(0.0, slim[30000], 0.0);
        assertTrue(level(slim, 50) < level(in, 50) / 100);
    }

    @Test
    void shortReadsAreFilteredAndWrittenAlike() {
        double[] in = hummedTone(50);
        double[][] fullReads = run(in, in);
        // Reads of 1000 frames (4000 bytes at 16 bits) don't line up with 2048-frame blocks, yet
        // the output must equal the full-read run sample for sample.
        readFrames = 1000;
        assertArrayEquals(fullReads[0], run(in, in)[0]);
    }

    @Test
    void humBelowTheThirdBinIsNotched() {
        // 50 Hz falls in bin 1 of 1024 bins at 96000 Hz; its notch reaches round to bin 0, DC.
        SpectralSuppressor filter = new SpectralSuppressor(1024);
        // The bin width is 96000 / 1024 = 93.75 Hz. A constant 0.5 is pure DC, so every output
        // from sample 1024 on must be zero within 1e-6; the first 1024 samples are left out of the
        // check.
        filter.configure(96000, 50, 1, 1);
        double[] x = new double[4096];
        Arrays.fill(x, 0.5);
        filter.process(x.length, x, new double[x.length]);
        assertEquals(0.0, peak(Arrays.copyOfRange(x, 1024, x.length)), 1e-6);
    }

    @Test
    void uncheckedChannelComesOutSilent() {
        double[] in = hummedTone(50);
        suppression = false;
        left = false;
        double[][] out = run(in, in);
        // With suppression off and the left gate closed, left must be exactly silent while right
        // still peaks above 0.1.
        assertEquals(0.0, peak(out[0]), 0.0);
        assertTrue(peak(out[1]) > 0.1);
    }

    @Test
    void gainAndLimiter() {
        double[] in = hummedTone(50);
        suppression = false;
        agc = false;
        gainDb = 6;
        double[][] out = run(in, in);
        // 6 dB is a factor of 10^(6/20) ≈ 1.995; with the limiter off, sample 1000 scales by
        // exactly that and no AGC warning is raised.
        assertEquals(in[1000] * Math.pow(10, 6 / 20.0), out[0][1000], 1e-4);
        verify(owner, never()).setAgcWarning(anyBoolean());

        gainDb = 20;
        agc = true;
        out = run(in, in);
        // At 20 dB (×10) a peak of up to 0.6 would reach up to 6; with the limiter on, both
        // channels must stay within ±1 yet still exceed 0.9, and the owner gets the warning.
        assertTrue(peak(out[0]) <= 1.0 && peak(out[1]) <= 1.0);
        assertTrue(peak(out[0]) > 0.9);
        verify(owner).setAgcWarning(true);
    }

    @Test
    void overloadWithoutAgcIsClippedAndPassesFullScaleToTheMeter() {
        double[] in = hummedTone(50);
        suppression = false;
        agc = false;
        gainDb = 20;
        // For each depth the expected output is the quantized input times 10, clipped to ±1,
        // compared within 1.5 LSB.
        for (int depth : new int[] {16, 24}) {
            bits = depth;
            double[] clipped = quantize(in, depth);
            for (int i = 0; i < in.length; i++) {
                clipped[i] = Math.max(-1, Math.min(1, clipped[i] * 10));
            }
            assertArrayEquals(clipped, run(in, in)[0], 1.5 / (1 << (depth - 1)));
        }
        ArgumentCaptor<Double> level = ArgumentCaptor.forClass(Double.class);
        verify(outputMeter, atLeastOnce()).setLevels(level.capture(), anyDouble());
        // The last output meter level exceeds 4, while clipped samples never exceed 1, so the
        // meter is fed the gained level before clipping.
        assertTrue(level.getValue() > 4);
    }

    @Test
    void metersGetInputAndOutputPeaks() {
        double[] in = hummedTone(50);
        suppression = false;
        gainDb = -6;
        run(in, in);
        ArgumentCaptor<Double> input = ArgumentCaptor.forClass(Double.class);
        ArgumentCaptor<Double> output = ArgumentCaptor.forClass(Double.class);
        // There is one input and one output meter update per block; the final values must match
        // the input peak and that peak times 10^(−6/20) ≈ 0.501, within 0.02.
        verify(inputMeter, times(BLOCKS)).setLevels(input.capture(), anyDouble());
        verify(outputMeter, times(BLOCKS)).setLevels(output.capture(), anyDouble());
        assertEquals(peak(in), input.getValue(), 0.02);
        assertEquals(peak(in) * Math.pow(10, -6 / 20.0), output.getValue(), 0.02);
    }

    @Test
    void samplesPassUnchangedAt16And24Bits() {
        double[] in = hummedTone(50);
        suppression = false;
        for (int depth : new int[] {16, 24}) {
            bits = depth;
            double[][] out = run(in, in);
            // The tolerance is 1.5 LSB: 1.5/32768 at 16 bits and 1.5/8388608 at 24 bits.
            double lsb = 1.5 / (1 << (depth - 1));
            assertArrayEquals(quantize(in, depth), out[0], lsb);
            assertArrayEquals(quantize(in, depth), out[1], lsb);
        }
        // Each block asks whether the free-mode time has run out.
        verify(owner, times(2 * BLOCKS)).monitorSignal(false);
    }

    /** Runs the chain over the whole input, the way startProcessing sets it up. */
    private double[][] run(double[] leftIn, double[] rightIn) {
        // Two 32768-point and two 65536-point filters, all configured from the current settings
        // before each run.
        SpectralSuppressor[] filters = {
            new SpectralSuppressor(1 << 15), new SpectralSuppressor(1 << 15),
            new SpectralSuppressor(1 << 16), new SpectralSuppressor(1 << 16)};
        for (SpectralSuppressor filter : filters) {
            filter.configure(RATE, humFrequency, harmonics, mode);
        }
        byte[] in = pack(leftIn, rightIn);
        TargetDataLine inputLine = mock(TargetDataLine.class);
        AudioProcessingThread processor = new AudioProcessingThread(bits, inputLine);
        int[] position = {0};
        // Each read hands out the smallest of three lengths: what was asked, readFrames frames
        // (bits/4 bytes per stereo frame, so 2048 × 4 = 8192 bytes at 16 bits), and what is left.
        when(inputLine.read(any(byte[].class), eq(0), anyInt())).thenAnswer(call -> {
            int length = Math.min(call.<Integer>getArgument(2),
                    Math.min(readFrames * bits / 4, in.length - position[0]));
            System.arraycopy(in, position[0], call.getArgument(0), 0, length);
            position[0] += length;
            // Marks the processor stopped once the last byte is handed out; the test relies on
            // this to let the synchronous run() end.
            processor.setStopped(position[0] == in.length);
            return length;
        });
        SourceDataLine outputLine = mock(SourceDataLine.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects every written byte in order, so the output can be unpacked and compared.
        when(outputLine.write(any(byte[].class), eq(0), anyInt())).thenAnswer(call -> {
            out.write((byte[]) call.getArgument(0), 0, call.getArgument(2));
            return call.getArgument(2);
        });

        AudioOutputWriter writer = new AudioOutputWriter(RATE, bits, outputLine);
        writer.setGainDb(gainDb);
        writer.setLimiterEnabled(agc);
        writer.setLevelListener(outputMeter);
        writer.setSuppressor(owner);
        processor.setSuppressor(owner);
        processor.setOutputWriter(writer);
        processor.setBlockProcessors(filters[0], filters[1], filters[2], filters[3]);
        processor.setFilterEnabled(suppression);
        processor.setNarrowFilter(narrow);
        processor.setLevelListener(inputMeter);
        processor.setChannelGates(left, true);
        processor.setSuppressionActive(false);
        // Runs on the test thread, so every verification after it sees all calls made during
        // processing.
        processor.run();
        return unpack(out.toByteArray());
    }

    /** A 1025 Hz tone with a hum at the given frequency and its 3rd and 5th harmonics. */
    private static double[] hummedTone(double hum) {
        double[] x = new double[FRAMES];
        for (int i = 0; i < FRAMES; i++) {
            double t = (double) i / RATE;
            // Four sines of 0.15 each give a peak of at most 0.6, so the mix never clips at unity
            // gain.
            x[i] = 0.15 * (Math.sin(2 * Math.PI * 1025 * t) + Math.sin(2 * Math.PI * hum * t)
                    + Math.sin(2 * Math.PI * 3 * hum * t) + Math.sin(2 * Math.PI * 5 * hum * t));
        }
        return x;
    }

    /** Amplitude at frequency f over the second half of the signal, past the filter's delay. */
    private static double level(double[] x, double f) {
        // Starts at frame 98304 of 196608, beyond the 49152-frame delay of the longer pair.
        int from = x.length / 2;
        double re = 0;
        double im = 0;
        double weight = 0;
        for (int i = from; i < x.length; i++) {
            // Hann window over the analysed span; twice the magnitude of the windowed correlation,
            // divided by the window sum, gives a sine's amplitude, for example 0.15 for each
            // hummedTone component.
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * (i - from) / (x.length - from));
            re += w * x[i] * Math.cos(2 * Math.PI * f * i / RATE);
            im += w * x[i] * Math.sin(2 * Math.PI * f * i / RATE);
            weight += w;
        }
        return 2 * Math.hypot(re, im) / weight;
    }

    private static double peak(double[] x) {
        double peak = 0;
        for (double v : x) {
            peak = Math.max(peak, Math.abs(v));
        }
        return peak;
    }

    private static double[] quantize(double[] x, int depth) {
        // Full scale is 2^(depth−1), 32768 at 16 bits; rounding to that grid gives the values the
        // PCM samples can hold.
        double full = 1 << (depth - 1);
        double[] q = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            q[i] = Math.round(x[i] * full) / full;
        }
        return q;
    }

    private byte[] pack(double[] leftIn, double[] rightIn) {
        int bytes = bits / 8;
        double full = 1 << (bits - 1);
        byte[] pcm = new byte[FRAMES * 2 * bytes];
        // Interleaves left samples (even i) with right samples (odd i), each written little-endian
        // by shifting the rounded value right 8 bits per byte.
        for (int i = 0; i < 2 * FRAMES; i++) {
            long v = Math.round((i % 2 == 0 ? leftIn : rightIn)[i / 2] * full);
            for (int b = 0; b < bytes; b++) {
                pcm[i * bytes + b] = (byte) (v >> (8 * b));
            }
        }
        return pcm;
    }

    private double[][] unpack(byte[] pcm) {
        int bytes = bits / 8;
        double full = 1 << (bits - 1);
        double[][] out = new double[2][pcm.length / bytes / 2];
        for (int i = 0; i < pcm.length / bytes; i++) {
            // The top byte is read signed, so shifting the lower bytes in below it sign-extends
            // the sample; at 16 bits, bytes 0x00 then 0x80 give −32768, which is −1.0.
            int v = pcm[i * bytes + bytes - 1];
            for (int b = bytes - 2; b >= 0; b--) {
                v = (v << 8) | (pcm[i * bytes + b] & 0xFF);
            }
            // Even samples go to channel 0 (left) and odd samples to channel 1 (right).
            out[i % 2][i / 2] = v / full;
        }
        return out;
    }
}

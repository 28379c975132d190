/*
 * Runs a capture loop that reads fixed-size blocks of stereo PCM from an input line, converts them
 * to normalized doubles, silences disabled channels, reports input peaks, optionally passes each
 * channel through one of two pairs of spectral filters and hands the result to the output writer.
 * The writer, filters, level listener and suppressor must be set through the setters before run
 * starts, because the loop calls them on every block. The volatile switches may be flipped from
 * another thread and take effect on the next block; setStopped(true) ends the loop once the block
 * in progress finishes.
 */
package com.ixtavik.humsuppressor;

import javax.sound.sampled.TargetDataLine;

public class AudioProcessingThread implements Runnable {

    /**
     * Frames per block; also the length of the sample and imaginary arrays handed to the filters.
     */
    private final int bufferFrames = 2048;

    private final int bitDepth;
    private final int bufferBytes;

    private volatile boolean filterEnabled = false;
    private volatile boolean narrowFilter = false;
    private volatile boolean leftEnabled = true;
    private volatile boolean rightEnabled = true;
    private volatile boolean stopped = false;
    private volatile boolean suppressionActive = false;

    /**
     * Sized for the largest supported format, 24-bit stereo at 6 bytes per frame, so it fits
     * either bit depth.
     */
    private final byte inputBuffer[] = new byte[bufferFrames * 6];

    private final TargetDataLine inputLine;

    private AudioOutputWriter outputWriter;
    private SpectralSuppressor wideLeftProcessor;
    private SpectralSuppressor wideRightProcessor;
    private SpectralSuppressor narrowLeftProcessor;
    private SpectralSuppressor narrowRightProcessor;
    private LevelMeter levelListener;
    private HUMSuppressor suppressor;

    public AudioProcessingThread(int bitDepth, TargetDataLine inputLine ) {

        this.bitDepth = bitDepth;
        this.inputLine = inputLine;
        // 16 bits gives 2048*16/8*2 = 8192 bytes, 24 gives 12288, both stereo.
        this.bufferBytes = bufferFrames * bitDepth/8 * 2;

    }

    public void setSuppressionActive(boolean suppressionActive) {
        this.suppressionActive = suppressionActive;

    }

    public void setSuppressor( HUMSuppressor suppressor ) {
        this.suppressor = suppressor;
    }

    public void setOutputWriter( AudioOutputWriter outputWriter ) {
        this.outputWriter = outputWriter;

    }

    public void setBlockProcessors( SpectralSuppressor wideLeftProcessor, SpectralSuppressor wideRightProcessor,
                                    SpectralSuppressor narrowLeftProcessor, SpectralSuppressor narrowRightProcessor ) {

        this.wideLeftProcessor = wideLeftProcessor;
        this.wideRightProcessor = wideRightProcessor;
        this.narrowLeftProcessor = narrowLeftProcessor;
        this.narrowRightProcessor = narrowRightProcessor;

    }

    public void setFilterEnabled( boolean filterEnabled ) {
        this.filterEnabled = filterEnabled;
    }

    public void setLevelListener( LevelMeter levelListener ) {
        this.levelListener = levelListener;
    }

    public void setChannelGates(boolean leftEnabled, boolean rightEnabled ) {

        this.leftEnabled = leftEnabled;
        this.rightEnabled = rightEnabled;

    }

    public void setNarrowFilter( boolean narrowFilter ) {
        this.narrowFilter = narrowFilter;

    }

    public void setStopped( boolean stopped ) {
        this.stopped = stopped;

    }

    // Converts interleaved little-endian stereo PCM (16 or 24 bit) into normalized samples
    private void unpackSamples( int bitsPerSample, int inputBytes, byte buffer[], double leftSamples[], double rightSamples[] ) {

        int sampleIndex = 0;

        if (bitsPerSample == 16) {

            for (int byteIndex = 0; byteIndex < inputBytes; byteIndex += 4) {

                // The high byte keeps its sign when widened to int and the low byte is masked to
                // stay unsigned, so the bytes 0x00 then 0x80 give -32768.
                int leftSigned = (buffer[byteIndex + 1] << 8) | (buffer[byteIndex + 0] & 0xFF);
                int rightSigned = (buffer[byteIndex + 3] << 8) | (buffer[byteIndex + 2] & 0xFF);

                leftSamples[sampleIndex] = leftSigned/32768.0;
                rightSamples[sampleIndex] = rightSigned/32768.0;

                sampleIndex++;

            }

        } else {

            // Any depth other than 16 is read as 24-bit: three bytes per channel, low byte first.
            for (int byteIndex = 0; byteIndex < inputBytes; byteIndex += 6) {

                // Same sign handling as the 16-bit case, built in two shifts so that only the top
                // byte carries the sign.
                int leftSigned = (buffer[byteIndex + 2] << 8) | (buffer[byteIndex + 1] & 0xFF);
                leftSigned = (leftSigned << 8) | (buffer[byteIndex + 0] & 0xFF);

                int rightSigned = (buffer[byteIndex + 5] << 8) | (buffer[byteIndex + 4] & 0xFF);
                rightSigned = (rightSigned << 8) | (buffer[byteIndex + 3] & 0xFF);

                // Dividing by 2^23 maps the range -8388608 to 8388607 onto -1.0 up to just under
                // 1.0.
                leftSamples[sampleIndex] = leftSigned/8388608.0;
                rightSamples[sampleIndex] = rightSigned/8388608.0;

                sampleIndex++;

            }

        }

    }

    private void processAudio() {

        // Allocated once and reused for every block; the writer changes the sample arrays in
        // place, and the next read overwrites them.
        double leftImag[] = new double[bufferFrames];
        double leftSamples[] = new double[bufferFrames];
        double rightImag[] = new double[bufferFrames];
        double rightSamples[] = new double[bufferFrames];

        while (!stopped) {

            int bytesRead = inputLine.read(inputBuffer, 0, bufferBytes);
            // Bytes to frames: 8192 bytes at 16 bits gives 8192*4/16 = 2048 frames.
            int framesRead = bytesRead*4/bitDepth;

            unpackSamples( bitDepth, bytesRead, inputBuffer, leftSamples, rightSamples );

            double leftPeak = 0.0;
            double rightPeak = 0.0;

            // A disabled channel is zeroed, so it passes silence downstream and its peak stays at
            // 0.0.
            for (int i = 0; i < framesRead; i++) {

                if (leftEnabled) {

                    double tmp = Math.abs( leftSamples[i] );

                    if (leftPeak < tmp) {
                        leftPeak = tmp;
                    }

                } else {

                    leftSamples[i] = 0.0;
                }

                if (rightEnabled) {

                    double tmp = Math.abs( rightSamples[i] );

                    if (rightPeak < tmp) {
                        rightPeak = tmp;
                    }

                } else {

                    rightSamples[i] = 0.0;

                }

            }

            // These are input peaks, measured before any filtering.
            levelListener.setLevels( leftPeak, rightPeak );

            if( filterEnabled ) {

                // Only one filter pair runs per block, and each channel has its own processor
                // within each pair.
                if(narrowFilter){

                    // The filters return their output in leftSamples/rightSamples, which the
                    // writer receives below; leftImag/rightImag take the imaginary part.
                    narrowLeftProcessor.process( framesRead, leftSamples, leftImag);
                    narrowRightProcessor.process( framesRead, rightSamples, rightImag);

                } else {

                    wideLeftProcessor.process( framesRead, leftSamples, leftImag);
                    wideRightProcessor.process( framesRead, rightSamples, rightImag);

                }

            }

            // Passes framesRead, so a short read writes only the frames it read.
            outputWriter.loadSamples( framesRead, leftSamples, rightSamples );

            // Each block written while suppression is not active also reports false to the
            // suppressor's monitorSignal.
            if(!suppressionActive) {

                suppressor.monitorSignal( false );
            }

        }

    }

    @Override
    public void run() {

        // Returns only after setStopped(true) has been seen.
        processAudio();

    }

}

package com.ixtavik.humsuppressor;

import javax.sound.sampled.TargetDataLine;

/**
 * Reads stereo PCM from the input line in blocks of up to 2048 frames, meters it, optionally
 * filters it and hands the result to the output writer until stopped.
 */
public class AudioProcessingThread implements Runnable {

    private final int bufferFrames = 2048;

    private final int channelCount;
    private final int bufferBytes;

    private volatile boolean filterEnabled = false;
    private volatile boolean alternateRoute = false;
    private volatile boolean leftEnabled = true;
    private volatile boolean rightEnabled = true;
    private volatile boolean stopped = false;
    private volatile boolean suppressionActive = false;

    /**
     * Six bytes per frame holds one 2048-frame stereo block at 24 bits, the largest format
     * unpackSamples handles.
     */
    private final byte inputBuffer[] = new byte[bufferFrames * 6];

    private final TargetDataLine inputLine;

    private AudioOutputWriter outputWriter;
    private SpectralSuppressor leftProcessor;
    private SpectralSuppressor rightProcessor;
    private SpectralSuppressor altLeftProcessor;
    private SpectralSuppressor altRightProcessor;
    private LevelMeter levelListener;
    private HUMSuppressor suppressor;

    public AudioProcessingThread(int channelCount, TargetDataLine inputLine ) {

        this.channelCount = channelCount;
        this.inputLine = inputLine;
        // Here channelCount is used as the bit depth: 16 gives 2048*16/8*2 = 8192 bytes, 24 gives
        // 12288, both stereo.
        this.bufferBytes = bufferFrames * channelCount/8 * 2;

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

    public void setBlockProcessors( SpectralSuppressor leftProcessor, SpectralSuppressor rightProcessor,
                                    SpectralSuppressor altLeftProcessor, SpectralSuppressor altRightProcessor ) {

        this.leftProcessor = leftProcessor;
        this.rightProcessor = rightProcessor;
        this.altLeftProcessor = altLeftProcessor;
        this.altRightProcessor = altRightProcessor;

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

    public void setAlternateRoute( boolean alternateRoute ) {
        this.alternateRoute = alternateRoute;

    }

    public void setStopped( boolean stopped ) {
        this.stopped = stopped;

    }

    // Converts interleaved little-endian stereo PCM (16 or 24 bit) into normalized samples
    private void unpackSamples( int bitsPerSample, int inputBytes, byte buffer[], double leftSamples[], double rightSamples[] ) {

        int sampleIndex = 0;

        if (bitsPerSample == 16) {

            for (int byteIndex = 0; byteIndex < inputBytes; byteIndex += 4) {

                // The high byte keeps its sign when widened to int and the low byte is masked, so
                // the result lies in -32768..32767.
                int leftSigned = (buffer[byteIndex + 1] << 8) | (buffer[byteIndex + 0] & 0xFF);
                int rightSigned = (buffer[byteIndex + 3] << 8) | (buffer[byteIndex + 2] & 0xFF);

                leftSamples[sampleIndex] = (double)leftSigned/32768.0;
                rightSamples[sampleIndex] = (double)rightSigned/32768.0;

                sampleIndex++;

            }

        } else {

            for (int byteIndex = 0; byteIndex < inputBytes; byteIndex += 6) {

                // The top byte carries the sign; two shifts of 8 place it in bits 16-23 above the
                // two masked lower bytes.
                int leftSigned = (buffer[byteIndex + 2] << 8) | (buffer[byteIndex + 1] & 0xFF);
                leftSigned = (leftSigned << 8) | (buffer[byteIndex + 0] & 0xFF);

                int rightSigned = (buffer[byteIndex + 5] << 8) | (buffer[byteIndex + 4] & 0xFF);
                rightSigned = (rightSigned << 8) | (buffer[byteIndex + 3] & 0xFF);

                leftSamples[sampleIndex] = (double)leftSigned/8388608.0;
                rightSamples[sampleIndex] = (double)rightSigned/8388608.0;

                sampleIndex++;

            }

        }

    }

    private void processAudio() {

        double outA[] = new double[bufferFrames];
        double inA[] = new double[bufferFrames];
        double outB[] = new double[bufferFrames];
        double inB[] = new double[bufferFrames];

        while (!stopped) {

            int bytesRead = inputLine.read(inputBuffer, 0, bufferBytes);
            // Bytes to frames assuming channelCount is the bit depth: 8192 bytes at 16 bits gives
            // 8192*4/16 = 2048 frames.
            int framesRead = bytesRead*4/channelCount;

            unpackSamples( channelCount, bytesRead, inputBuffer, inA, inB );

            double leftPeak = 0.0;
            double rightPeak = 0.0;

            // Disabled channels are zeroed rather than skipped so the filters and output still get
            // a full stereo pair.
            for (int i = 0; i < framesRead; i++) {

                if (leftEnabled) {

                    double tmp = Math.abs( inA[i] );

                    if (leftPeak < tmp) {
                        leftPeak = tmp;
                    }

                } else {

                    inA[i] = 0.0;
                }

                if (rightEnabled) {

                    double tmp = Math.abs( inB[i] );

                    if (rightPeak < tmp) {
                        rightPeak = tmp;
                    }

                } else {

                    inB[i] = 0.0;

                }

            }

            // Input levels are the peaks after gating, so a muted channel reports 0.
            levelListener.setLevels( leftPeak, rightPeak );

            if( filterEnabled ) {

                if(alternateRoute){

                    // The filters return their output in inA/inB, which the writer receives
                    // below; outA/outB take the imaginary part.
                    altLeftProcessor.process( framesRead, inA, outA);
                    altRightProcessor.process( framesRead, inB, outB);

                } else {

                    leftProcessor.process( framesRead, inA, outA);
                    rightProcessor.process( framesRead, inB, outB);

                }

            }

            // Passes framesRead, so a short read writes only the frames it read.
            outputWriter.loadSamples( framesRead, inA, inB );

            if(!suppressionActive) {

                suppressor.monitorSignal( false );
            }

        }

    }

    @Override
    public void run() {

        processAudio();

    }

}

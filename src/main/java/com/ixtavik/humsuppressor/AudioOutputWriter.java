/*
 * Takes one block of normalized stereo samples at a time, scales it by a user gain, optionally
 * passes it through a peak limiter, reports the block's output peaks to a level meter and writes
 * it as interleaved little-endian PCM to a sound output line. The caller drives everything through
 * loadSamples, which runs gain, limiter, metering and writing in that order on the caller's thread
 * and changes the passed arrays in place. Gain and the limiter switch are volatile, so a change
 * made from another thread is seen by the next block; the limiter gain and its limiting flag carry
 * over from block to block.
 */
package com.ixtavik.humsuppressor;

import javax.sound.sampled.SourceDataLine;

public class AudioOutputWriter   {

    private final int bitDepth;
    private final SourceDataLine outputLine;

    private int frameCount;

    private double leftSamples[];
    private double rightSamples[];
    private volatile double gainLinear = 1.0;
    /**
     * Current limiter multiplier, at most 1.0; it is kept across blocks, so a release in progress
     * continues into the next block.
     */
    private double limiterGain = 1.0;
    /**
     * Amount the limiter gain rises per frame while there is no overload; with releaseFrames of
     * 1000 it is 0.001, so recovering from 0.5 to 1.0 takes 500 frames.
     */
    private final double releaseStep;
    /**
     * Tracks whether the limiter is below unity, so the suppressor's warning is set only when this
     * state changes rather than on every frame.
     */
    private boolean limiting = false;
    private volatile boolean limiterEnabled = false;

    private LevelMeter levelListener;
    private HUMSuppressor suppressor;

    public AudioOutputWriter( int releaseFrames, int bitDepth, SourceDataLine outputLine ) {

        this.bitDepth = bitDepth;
        this.outputLine = outputLine;
        releaseStep = 1.0D/releaseFrames;

    }

    public void setSuppressor( HUMSuppressor suppressor ) {
        this.suppressor = suppressor;

    }

    public void setGainDb( double gainDb ) {

        // Decibels to an amplitude factor: -6 dB gives about 0.501, +6 dB about 1.995 and 0 dB
        // exactly 1.0.
        gainLinear = Math.pow( 10.0, gainDb/20.0);

    }

    public void setLimiterEnabled( boolean enabled ) {
        this.limiterEnabled = enabled;

    }

    public void setLevelListener( LevelMeter listener ) {

        levelListener = listener;
    }

    /**
     * The arrays must hold at least framesRead samples; they are modified in place and written out
     * before this returns.
     */
    public void loadSamples(int framesRead, double[] left, double[] right ) {

        frameCount = framesRead;

        leftSamples = left;
        rightSamples = right;

        applyLimiterAndMeter();

    }

    // Converts normalized samples back into interleaved little-endian stereo PCM
    private void packSamples( int bitsPerSample, int framesOut, double left[], double right[], byte buffer[] ) {

        if(bitsPerSample == 16) {

            int outputBytes = framesOut*4;

            int sampleIndex = 0;

            for (int byteIndex = 0; byteIndex < outputBytes; byteIndex += 4) {

                // Scaled by 32767, not 32768, so +1.0 maps to the largest positive 16-bit value;
                // a value beyond ±1.0 that escapes the limiter is clipped to ±1.0.
                int leftSigned = (int)Math.round(Math.max(-1.0, Math.min(1.0, left[sampleIndex]))*32767);
                int rightSigned = (int)Math.round(Math.max(-1.0, Math.min(1.0, right[sampleIndex]))*32767);

                // Low byte first, then the high byte; the right sample follows the left within
                // each 4-byte frame.
                buffer[byteIndex + 0] = (byte)leftSigned;
                buffer[byteIndex + 1] = (byte)(leftSigned >> 8);
                buffer[byteIndex + 2] = (byte)rightSigned;
                buffer[byteIndex + 3] = (byte)(rightSigned >> 8);

                sampleIndex++;

            }
        }

        if(bitsPerSample == 24) {

            int outputBytes = framesOut*6;

            int sampleIndex = 0;

            for (int byteIndex = 0; byteIndex < outputBytes; byteIndex += 6) {

                // Scaled by 8388607 so +1.0 maps to the largest positive 24-bit value, clipped
                // like the 16-bit samples.
                int leftSigned = (int)Math.round(Math.max(-1.0, Math.min(1.0, left[sampleIndex]))*8388607);
                int rightSigned = (int)Math.round(Math.max(-1.0, Math.min(1.0, right[sampleIndex]))*8388607);

                buffer[byteIndex + 0] = (byte)leftSigned;
                buffer[byteIndex + 1] = (byte)(leftSigned >> 8);
                buffer[byteIndex + 2] = (byte)(leftSigned >> 16);
                buffer[byteIndex + 3] = (byte)rightSigned;
                buffer[byteIndex + 4] = (byte)(rightSigned >> 8);
                buffer[byteIndex + 5] = (byte)(rightSigned >> 16);

                sampleIndex++;

            }
        }

    }

    private void writeBlock(){

        // Bytes for the block: 16 bits gives 4 bytes per stereo frame and 24 gives 6, so 2048
        // frames need 8192 or 12288 bytes.
        int bytesRequired = frameCount*bitDepth/4;

        byte outputBuffer[] = new byte[bytesRequired];

        packSamples( bitDepth, frameCount, leftSamples, rightSamples, outputBuffer );

        if( outputLine.write( outputBuffer, 0, bytesRequired ) != bytesRequired ) {

            System.out.println("Write Error!");
        }

    }

    private void applyLimiterAndMeter() {

        double levelLeft = 0.0D;

        double levelRight = 0.0D;

        for( int i=0; i<frameCount; i++ ) {

            // Gain is applied before the limiter, so a gain above 0 dB can push samples past 1.0,
            // where the limiter or the clip in packSamples catches them.
            leftSamples[i] = gainLinear *leftSamples[i];
            rightSamples[i] = gainLinear *rightSamples[i];

        }

        // Peak limiter: drops the gain instantly on overload, then releases it linearly back to unity
        if( limiterEnabled ) {

            double peakLevel = 0.0D;
            double tL, tR;

            for (int i = 0; i < frameCount; i++) {

                double inL = leftSamples[i];
                double inR = rightSamples[i];

                tL = Math.abs(inL);
                tR = Math.abs(inR);

                if (peakLevel < tL) {
                    peakLevel = tL;
                }

                if (peakLevel < tR) {
                    peakLevel = tR;
                }

                if (peakLevel > 1.0) {

                    // On overload the target gain is the reciprocal of the peak, so a peak of 1.25
                    // yields 0.8.
                    peakLevel = 1.0 / peakLevel;

                    // The gain only drops here, and only to a lower target; it rises again solely
                    // through the release step.
                    if (peakLevel < limiterGain) {

                        limiterGain = peakLevel;

                        if (!limiting) {
                            limiting = true;
                            suppressor.setAgcWarning(limiting);

                        }

                    }

                } else {

                    // With no overload the gain climbs by releaseStep each frame and is capped at
                    // unity, which ends the limiting state.
                    limiterGain = limiterGain + releaseStep;

                    if (limiterGain > 1.0) {

                        limiterGain = 1.0;

                        if (limiting) {
                            limiting = false;
                            suppressor.setAgcWarning(limiting);
                        }

                    }

                }

                leftSamples[i] = limiterGain * inL;

                rightSamples[i] = limiterGain * inR;

            }

        }

        double tL;

        double tR;

        // Output peaks are taken after gain and limiting, so the meter shows what is written.
        for( int i=0; i<frameCount; i++ ) {

            tL = Math.abs(leftSamples[i]);

            if (levelLeft < tL) {
                levelLeft = tL;
            }

            tR = Math.abs(rightSamples[i]);

            if (levelRight < tR) {
                levelRight = tR;
            }

        }

        levelListener.setLevels( levelLeft, levelRight );

        writeBlock();

    }

}

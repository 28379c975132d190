/*
 * Removes a base frequency and its harmonics from a stream of real samples by filtering
 * overlapping frames in the frequency domain. configure turns the frequency and harmonic count
 * into spectrum bin indices and builds the mask. Until configure runs, the zero-filled mask makes
 * every processed frame silent. process feeds an input ring and, every frameSize/2 samples, calls
 * processFrame. processFrame transforms the latest frameSize samples, multiplies them by the mask,
 * transforms them back and writes the centre half into an output ring that process reads one
 * sample per input. The public methods are synchronized.
 */
package com.ixtavik.humsuppressor;

public class SpectralSuppressor {

    private final int bufferSize;
    private final int halfFrameSize;
    private final int frameSize;
    private final double scaleFactor = 2D;

    private int writePos;
    private int outputPos;
    private int readPos;
    private int hopCount;

    private final double[] inputRing;
    private final double[] inputImagRing;
    private final double[] outputRing;
    private final double[] outputImagRing;
    private final double[] frameReal;
    private final double[] frameImag;

    private double[] taperWindow;
    private double[] maskReal;
    private double[] maskImag;

    private double maskScale = 1.0D;
    private final double maskFloor = Math.pow(10, -10);
    private final FftEngine frameFft;
    private final FftEngine maskFft;

    private int[] harmonicBins;
    private int harmonicCount;
    private int mode;

    public SpectralSuppressor(int frameSize) {
        this.frameSize = frameSize;
        this.bufferSize = frameSize;
        this.halfFrameSize = frameSize / 2;

        writePos = 0;
        // outputPos starts half a ring ahead of readPos. The first frame fills positions
        // frameSize/2 onward just before readPos reaches them, so the first frameSize/2 samples
        // returned come from the zero-filled start of the ring.
        outputPos = bufferSize / 2;
        readPos = 0;
        hopCount = 0;

        inputRing = new double[bufferSize];
        inputImagRing = new double[bufferSize];
        outputRing = new double[bufferSize];
        outputImagRing = new double[bufferSize];

        frameReal = new double[frameSize];
        frameImag = new double[frameSize];
        maskReal = new double[frameSize];
        maskImag = new double[frameSize];

        frameFft = new FftEngine(frameSize);
        maskFft = new FftEngine(frameSize);
        initWindow();
    }

    public synchronized void configure(int sampleRate, double baseFrequency, int numHarmonics, int mode) {
        // Index 0 of harmonicBins is never set or read. Harmonics 1..numHarmonics sit at indices
        // 1..numHarmonics, hence the +1.
        harmonicCount = numHarmonics + 1;
        this.mode = mode;
        harmonicBins = new int[numHarmonics + 1];

        // This is the bin width in Hz. For 48000 Hz and a 4096 frame it is 11.71875, so a 50 Hz
        // base lands in bin round(4.27)=4 and its second harmonic in round(8.53)=9.
        double binResolution = (double) sampleRate / frameSize;

        for (int i = 1; i < numHarmonics + 1; i++) {
            harmonicBins[i] = (int) Math.round(baseFrequency * i / binResolution);
        }

        // In mode 1 the mask passes other bins at 0.49 × 2 = 0.98; other modes use 0.49. Only mode
        // 0 is smoothed afterwards.
        if (mode == 1) {
            maskScale = scaleFactor;
        } else {
            maskScale = 1.0D;
        }

        buildMask();
    }

    /**
     * Samples enter a ring of frameSize; each time frameSize/2 samples have arrived a frame is
     * processed, whatever the block sizes. The filtered samples replace the input in realInput;
     * imagInput receives their imaginary part.
     */
    public synchronized void process(int sampleCount, double[] realInput, double[] imagInput) {
        for (int i = 0; i < sampleCount; i++) {
            inputRing[writePos] = realInput[i];
            // The input is treated as real, so the imaginary ring only ever holds zeros.
            inputImagRing[writePos] = 0.0D;
            writePos++;
            if (writePos == bufferSize) {
                writePos = 0;
            }
            hopCount++;

            if (hopCount == frameSize / 2) {
                hopCount = 0;
                processFrame();
            }

            realInput[i] = outputRing[readPos];
            imagInput[i] = outputImagRing[readPos];
            readPos++;
            if (readPos == bufferSize) {
                readPos = 0;
            }
        }
    }

    private void initWindow() {
        taperWindow = new double[halfFrameSize];
        for (int i = 0; i < halfFrameSize; i++) {
            double v = (2.0D * Math.PI * i) / (halfFrameSize - 1);
            taperWindow[i] = 0.27105140069342000D - (0.43329793923448000D * Math.cos(v))
                    + (0.21812299954311000D * Math.cos(2.0D * v))
                    - (0.06592544638803000D * Math.cos(3.0D * v))
                    + (0.01081174209837000D * Math.cos(4.0D * v))
                    - (0.00077658482522000D * Math.cos(5.0D * v))
                    + (0.00001388721735000D * Math.cos(6.0D * v));
        }
    }

    private void processFrame() {
        // After a write, writePos points at the oldest sample, so copying frameSize entries from
        // it yields the frame in time order.
        int pos = writePos;
        for (int i = 0; i < frameSize; i++) {
            frameReal[i] = inputRing[pos];
            frameImag[i] = inputImagRing[pos];
            pos++;
            if (pos == bufferSize) {
                pos = 0;
            }
        }

        // The forward pass divides by frameSize and the inverse adds no scale, so a mask of all
        // ones would return the frame unchanged.
        frameFft.transform(1, false, frameReal, frameImag);
        applyMask(frameReal, frameImag);
        frameFft.transform(-1, false, frameReal, frameImag);

        // Only indices frameSize/4 to 3·frameSize/4 - 1 are kept. That is frameSize/2 samples,
        // equal to the hop, so successive frames fill the output ring back to back. The dropped
        // ends are where the circular filtering by the mask wraps.
        for (int i = frameSize / 4; i < 3 * frameSize / 4; i++) {
            outputRing[outputPos] = frameReal[i];
            outputImagRing[outputPos] = frameImag[i];
            outputPos++;
            if (outputPos == bufferSize) {
                outputPos = 0;
            }
        }
    }

    /**
     * Multiplies the centre half, indices frameSize/4 to 3·frameSize/4 - 1, by 2 × taperWindow and
     * zeroes both outer quarters.
     */
    private void applyWindowTaper(double[] realArr, double[] imagArr) {
        for (int i = 0; i < halfFrameSize; i++) {
            realArr[i + frameSize / 4] = scaleFactor * taperWindow[i] * realArr[i + frameSize / 4];
            imagArr[i + frameSize / 4] = scaleFactor * taperWindow[i] * imagArr[i + frameSize / 4];
        }
        for (int i = 0; i < frameSize / 4; i++) {
            realArr[i] = 0.0D;
            realArr[frameSize - i - 1] = 0.0D;
            imagArr[i] = 0.0D;
            imagArr[frameSize - i - 1] = 0.0D;
        }
    }

    private void applyMask(double[] realArr, double[] imagArr) {
        for (int i = 0; i < frameSize; i++) {
            // The product is element-wise: the real part uses only maskReal and the imaginary part
            // uses only maskImag.
            realArr[i] = maskReal[i] * realArr[i];
            imagArr[i] = maskImag[i] * imagArr[i];
        }
    }

    private synchronized void buildMask() {
        for (int i = 0; i < frameSize; i++) {
            maskReal[i] = 0.49D * maskScale;
            maskImag[i] = 0.49D * maskScale;
        }

        for (int i = 1; i < harmonicCount; i++) {
            // Clears seven bins, centre -3 to +3, at each harmonic and at its mirror
            // frameSize-bin; bins wrap around the ends of the spectrum.
            for (int j = -3; j < 4; j++) {
                // floorMod wraps negative indices: with bin 2 and j = -3 the index is -1, which
                // becomes frameSize - 1.
                maskReal[Math.floorMod(harmonicBins[i] + j, frameSize)] = maskFloor;
                maskImag[Math.floorMod(harmonicBins[i] + j, frameSize)] = maskFloor;
                maskReal[Math.floorMod(frameSize - harmonicBins[i] + j, frameSize)] = maskFloor;
                maskImag[Math.floorMod(frameSize - harmonicBins[i] + j, frameSize)] = maskFloor;
            }
        }

        if (mode == 0) {
            smoothMask(maskReal, maskImag);
        }
    }

    /**
     * Reverses the order within each half, reading from copies of the input, so frameSize=8 turns
     * indices 0..7 into 3,2,1,0,7,6,5,4. Applying it twice restores the order.
     */
    private void swapHalves(double[] realArr, double[] imagArr) {
        double[] tempReal = new double[frameSize];
        double[] tempImag = new double[frameSize];

        System.arraycopy(realArr, 0, tempReal, 0, frameSize);
        System.arraycopy(imagArr, 0, tempImag, 0, frameSize);

        for (int i = 0; i < frameSize / 2; i++) {
            realArr[i] = tempReal[frameSize / 2 - 1 - i];
            imagArr[i] = tempImag[frameSize / 2 - 1 - i];
        }

        int j = 1;
        for (int i = frameSize / 2; i < frameSize; i++) {
            realArr[i] = tempReal[frameSize - j];
            imagArr[i] = tempImag[frameSize - j];
            j++;
        }
    }

    /**
     * The inverse transform gives the mask's time response. Between the two swaps, the centre half
     * holds the original entries 0..frameSize/4-1 and 3·frameSize/4..frameSize-1, the ones nearest
     * index 0 on both sides. The taper therefore weights those entries and zeroes the rest, and
     * the forward transform returns the smoothed mask.
     */
    private void smoothMask(double[] realArr, double[] imagArr) {
        maskFft.transform(-1, false, realArr, imagArr);
        swapHalves(realArr, imagArr);
        applyWindowTaper(realArr, imagArr);
        swapHalves(realArr, imagArr);
        maskFft.transform(1, false, realArr, imagArr);
    }
}

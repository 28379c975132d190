/*
 * Computes an in-place radix-2 fast Fourier transform over parallel real and imaginary arrays
 * whose length is the power-of-two size given to the constructor. The constructor fixes the stage
 * count and precomputes a cosine-sum window and its scale. transform can window the input, then
 * reorders it by bit reversal, runs the butterfly stages and scales the result. Direction 1 is
 * forward: it is scaled by normScale when windowed and by 1/size otherwise. Any other direction is
 * left unscaled, so an unwindowed forward call followed by an inverse call returns the input.
 */
package com.ixtavik.humsuppressor;

public class FftEngine {

    private final int size;
    private final int log2Size;
    private double[] window;
    /**
     * Two divided by the sum of all window values; only the output of a windowed forward transform
     * is multiplied by it.
     */
    private double normScale;

    public FftEngine(int fftSize) {
        this.size = fftSize;
        // Integer count of butterfly stages; the transform assumes fftSize is a power of two, e.g.
        // 1024 gives 10. Rounded, as the quotient may land just below the whole number.
        this.log2Size = (int) Math.round(Math.log10(fftSize) / Math.log10(2));
        initWindow();
    }

    private synchronized void initWindow() {
        window = new double[size];
        normScale = 0.0D;

        for (int i = 0; i < size; i++) {
            // Ratio runs from 0 at i=0 to 2π at i=size-1, so the window is symmetric and its two
            // end values are equal.
            double ratio = i * 2.0D * Math.PI / (size - 1);
            window[i] = 0.27105140069342000D
                    - (0.43329793923448000D * Math.cos(ratio))
                    + (0.21812299954311000D * Math.cos(2.0D * ratio))
                    - (0.06592544638803000D * Math.cos(3.0D * ratio))
                    + (0.01081174209837000D * Math.cos(4.0D * ratio))
                    - (0.00077658482522000D * Math.cos(5.0D * ratio))
                    + (0.00001388721735000D * Math.cos(6.0D * ratio));
            normScale += window[i];
        }

        normScale = (1.0D / normScale) * 2.0D;
    }

    public void transform(int direction, boolean applyWindow, double[] realPart, double[] imagPart) {
        int n = size;
        int levels = log2Size;

        if (direction == 1 && applyWindow) {
            for (int i = 0; i < size; i++) {
                realPart[i] = window[i] * realPart[i];
                imagPart[i] = window[i] * imagPart[i];
            }
        }

        int n2 = n / 2;
        int nm1 = n - 1;
        int i = 0;

        // bit reversal
        for (int j = 0; j < nm1; j++) {
            if (j < i) {
                double temp = realPart[j];
                realPart[j] = realPart[i];
                realPart[i] = temp;
                temp = imagPart[j];
                imagPart[j] = imagPart[i];
                imagPart[i] = temp;
            }
            int k = n2;
            while (k <= i) {
                i -= k;
                k = k / 2;
            }
            i += k;
        }

        // butterfly operations
        double theta;
        // The twiddle step starts at the half turn -1 for the first stage; after each stage the
        // half-angle update below halves its angle.
        double wr = -1.0D;
        double wi = 0.0D;
        int l2 = 1;
        for (int l = 0; l < levels; l++) {
            int l1 = l2;
            l2 = l2 * 2;
            double ur = 1.0D;
            double ui = 0.0D;
            for (int j = 0; j < l1; j++) {
                i = j;
                // Each butterfly pairs index i with i+l1, the two halves of a block of length l2;
                // ur, ui is the twiddle for offset j within the block.
                for (; i < n; i += l2) {
                    int i1 = i + l1;
                    double tr = ur * realPart[i1] - ui * imagPart[i1];
                    double ti = ur * imagPart[i1] + ui * realPart[i1];
                    realPart[i1] = realPart[i] - tr;
                    imagPart[i1] = imagPart[i] - ti;
                    realPart[i] += tr;
                    imagPart[i] += ti;
                }
                double urTemp = ur * wr - ui * wi;
                ui = ur * wi + ui * wr;
                ur = urTemp;
            }
            // Half-angle identities: the new sine is sqrt((1-cos)/2) and the new cosine is
            // sqrt((1+cos)/2). The sine is negated for the forward direction.
            theta = Math.sqrt((1.0D - wr) / 2.0D);
            if (direction == 1) {
                wi = -theta;
            } else {
                wi = theta;
            }
            wr = Math.sqrt((1.0D + wr) / 2.0D);
        }

        // apply forward scaling
        if (direction == 1 && applyWindow) {
            for (int j = 0; j < size; j++) {
                realPart[j] *= normScale;
                imagPart[j] *= normScale;
            }
        } else if (direction == 1 && !applyWindow) {
            for (int j = 0; j < size; j++) {
                realPart[j] /= size;
                imagPart[j] /= size;
            }
        }
    }
}

/*
 * Filter history stays in the fields between calls, so consecutive buffers of one stream must pass
 * through the same instance.
 */
package com.cybevel.ipcamera.audio;

// Second-order IIR filter applied in place to 16-bit samples.
public class IirFilter {

    private int inputOrder = 2;

    private int outputOrder = 2;

    private double gain = 1.757359313;

    private double[] inputHistory = new double[inputOrder + 1];

    private double[] outputHistory = new double[outputOrder + 1];

    public void filter(short[] s) {
        for (int i = 0; i < s.length; i++) {
            inputHistory[0] = inputHistory[1];
            inputHistory[1] = inputHistory[2];

            // Each input is divided by the gain before entering the history.
            inputHistory[2] = ((double) s[i]) / gain;

            outputHistory[0] = outputHistory[1];
            outputHistory[1] = outputHistory[2];

            // y = x[n-2] + 2x[n-1] + x[n] - 0.3333 y[n-2] - 0.9428 y[n-1].
            outputHistory[2] = (inputHistory[0] + inputHistory[2])
                    + 2 * inputHistory[1] + (-0.3333333333 * outputHistory[0])
                    + (-0.9428090416 * outputHistory[1]);

            s[i] = (short) outputHistory[2];
        }
    }
}

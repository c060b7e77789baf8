/*
 * Draws a live sweeping ECG trace on a surface view and reports the heart rate, in a background
 * thread. run takes sample blocks from the EcgBuffer and writes them into per-channel arrays at
 * writeIndex. After every fourth sample it calls drawWaveform, which repaints the grid, axis
 * labels and the trace from index 0 up to writeIndex. Heart rate estimates from RttEstimator are
 * posted to the handler as message 20 with key "hr", and a failure posts message 19. While the
 * screen is off nothing is drawn, but recording is kept running.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.SurfaceView;

import com.valdavio.R;
import com.valdavio.RttEstimator;
import com.valdavio.SpyderHelper;

import app.ecg.EcgBuffer;
import app.storage.FileLogger;

public class WaveformThread extends Thread {
    /**
     * Checked in the outer loop, per sample and inside drawWaveform, so a stop request also cuts
     * short a block or a frame in progress.
     */
    volatile boolean running = true;

    int height = 0;
    int width = 0;

    private EcgBuffer source;
    /**
     * The sample arrays are static, so every instance shares them. Each constructor replaces them
     * with new arrays of its width, and drawWaveform may replace them with copies.
     */
    static int[]  channel1Data;
    static int[]  channel2Data;

    static int[]  channel3Data;

    Handler handler;
    SurfaceView surface;
    Canvas canvas = null;
    Paint textPaint;
    Paint linePaint;
    //Color theme: 1 = red background with white trace, otherwise blue background with green trace
    private int colorMode;
    /**
     * End point of the previous trace segment, kept between frames so that each new segment joins
     * the last one. lastX returns to 0 whenever writeIndex wraps.
     */
    private float lastX = 0;
    private float lastY1 = 0;
    private float lastY2 = 0;
    private float lastY3 = 0;
    /**
     * Next slot in the channel arrays; it is also the number of samples drawn in each frame.
     */
    private int writeIndex = 0;

    PowerManager powerManager;
    int offset = 0;
    int zeroLevel = 100;
    private volatile int lastHeartRate = 0;
    private Context context;

    /**
     * Axis labels from top to bottom: the unit, then 4 down to -5. The eleven entries are indexed
     * by the grid loop's label counter.
     */
    private static final String[] voltageLabels = new String[]{"mV", "4", "3", "2", "1", "0", "-1", "-2", "-3", "-4",
            "-5"};

    int maxSamples = 100;
    int sampleCapacity = 300;
    int mode = 0;
    int columnCount = 20;
    int[] markers = new int[300];
    int[] markerBuffer = new int[20];

    //pixels between two grid lines.
    private int gridStep = 0;

    //pixel/sample
    private float scale = 0;

    // divides the grid step to give the pixels per sample
    private float scaleDivisor = 25;

    /**
     * The sample arrays are sized to the width given here. drawWaveform later takes width and
     * height from the surface whenever it reports non-zero sizes.
     */
    public WaveformThread(final EcgBuffer source, final Handler handler,
                          final int width, final int height, final SurfaceView surface, PowerManager pm,
                          int colorModeValue, Context context) {
        this.powerManager = pm;
        this.source = source;
        this.handler = handler;
        this.colorMode = colorModeValue;
        this.surface = surface;
        this.linePaint = new Paint();
        this.textPaint = new Paint();
        channel1Data = new int[width];
        channel2Data = new int[width];
        channel3Data = new int[width];
        this.width = width;
        this.height = height;
        this.writeIndex = 0;
        running = true;
        this.lastHeartRate = 0;
        this.context = context;
    }

    public synchronized void requestStop() {
        running = false;
    }

    /**
     * Returns the most recently computed heart rate. Returns the special value -1
     * when no samples were available or the thread has ended.
     *
     * @return the most recently computed heart rate
     */
    public synchronized int getHeartRate() {
        return this.lastHeartRate;
    }

    @Override
    public void run() { // takes samples from the buffer, draws them and reports the heart rate
        int s;
        try {
            while (running) {
                // With the screen off no frame is drawn, but the buffer is put back into recording
                // if it stopped, polling every 100 ms.
                if (!powerManager.isScreenOn()) {
                    if (!this.source.isRecording()) {
                        this.source.startRecording();
                    }
                    Thread.sleep(100);
                    continue;
                }
                // Each block holds one row per channel. Row 0 is required, while rows 1 and 2 are
                // optional and are read at row 0's positions, so they are taken to be at least as
                // long.
                int[][] buffer = source.takeSamples();

                if (buffer != null && buffer[0] != null) {
                    for (s = 0; s < buffer[0].length && running; s++) {
                        channel1Data[writeIndex] = buffer[0][s];
                        // Whether rows 1 and 2 exist sets SpyderHelper's Gen2 flag, which picks
                        // three-channel or single-channel drawing below. Channel 3 is checked
                        // last, so when only one of the two rows is present the flag ends up
                        // matching row 2.
                        if (buffer[1] != null) {
                            channel2Data[writeIndex] = buffer[1][s];
                            if (!SpyderHelper.is_Gen2Waveform()) {
                                SpyderHelper.setGen2WaveformType(true);
                            }
                        } else {
                            if (SpyderHelper.is_Gen2Waveform()) {
                                SpyderHelper.setGen2WaveformType(false);
                            }
                        }

                        if (buffer[2] != null) {
                            channel3Data[writeIndex] = buffer[2][s];
                            if (!SpyderHelper.is_Gen2Waveform()) {
                                SpyderHelper.setGen2WaveformType(true);
                            }
                        } else {
                            if (SpyderHelper.is_Gen2Waveform()) {
                                SpyderHelper.setGen2WaveformType(false);
                            }
                        }

                        writeIndex++;
                        // Reaching the end of the array wraps to the start without drawing.
                        if (writeIndex >= channel1Data.length) {
                            writeIndex = 0;
                            lastX = 0;
                            continue;
                        } else {
                            // Drawing goes on only while height * writeIndex / 250 stays below
                            // width + 20, in integer arithmetic; past that the sweep restarts at
                            // 0. Example: height 500 and width 1000 give 2 * writeIndex < 1020, so
                            // the sweep wraps at writeIndex 510.
                            if ((height * writeIndex / 250) < (width + 20)) {
                                // A frame is drawn after every fourth sample, covering writeIndex
                                // samples, on the view SpyderHelper returns rather than on the
                                // surface field.
                                if (writeIndex % 4 == 0) {
                                    if (!running)
                                        return;
                                    if (SpyderHelper.getWaveformView(context, null) != null) {
                                        if (SpyderHelper.is_Gen2Waveform()) {
                                            drawWaveform(channel1Data, channel2Data, channel3Data, writeIndex, context,
                                                    SpyderHelper.getWaveformView(context, null));
                                        } else {
                                            drawWaveform(channel1Data, null, null, writeIndex, context,
                                                    SpyderHelper.getWaveformView(context, null));
                                        }
                                    }
                                }
                                if (writeIndex >= width) {
                                    writeIndex = 0;
                                    lastX = 0;
                                }
                                // The estimate is read on every sample but published only at
                                // writeIndex 2, 6, 10 and so on, between the drawn frames.
                                int hr = RttEstimator.getEstimate();
                                if ((writeIndex + 2) % 4 == 0) {
                                    lastHeartRate = hr;

                                    // 20: heart rate update
                                    Message msg = this.handler.obtainMessage(20);
                                    Bundle data = new Bundle();
                                    data.putInt("hr", lastHeartRate);
                                    msg.setData(data);
                                    this.handler.sendMessage(msg);
                                }

                            } else {
                                writeIndex = 0;
                                lastX = 0;
                                continue;
                            }
                        }
                    }
                } else {
                    // An empty take marks the heart rate as unknown and polls again after 10 ms.
                    lastHeartRate = -1;
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            // Any exception ends the thread; it is written to the file log before the handler is
            // told.
            FileLogger.writeLog("ShowThread:" + e, context);
            e.printStackTrace();
            // 19: the waveform could not be shown
            Message msg = this.handler.obtainMessage(19);
            this.handler.sendMessage(msg);
        } finally {
            // However the loop ends, readers of getHeartRate then see -1.
            this.lastHeartRate = -1;
        }
    }

    //set grid color
    public synchronized void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Repaints the whole frame: background, grid with labels, then the trace of samples 0 to
     * numSamples - 1 for each channel that is present and enabled. It returns false without
     * drawing when the surface is missing or invalid, the thread is stopping, or no canvas can be
     * locked.
     */
    private synchronized boolean drawWaveform(int[] samples, int[] samples2, int[] samples3, int numSamples, Context context, SurfaceView surface) {
        long gen1MaxY = 1024L;
        float gen1Gain = 2F;
        // maxY is the full sample range and gain stretches the trace about its middle. These Gen2
        // values apply unless the branch below switches to the smaller range.
        long maxY = 65536L;
        float gain = 3f;

        if (surface == null)
            return false;
        if (!running)
            return false;

        // single-channel data outside Gen2 mode 2 uses the smaller range and gain
        if (!SpyderHelper.is_Gen2DeviceMode2() && samples2 == null) {
            maxY = gen1MaxY;
            gain = gen1Gain;
        }


        // Copies the four newest samples, indices numSamples - 4 to numSamples - 1, into the
        // shared arrays. With fewer than five samples the whole array is replaced by a copy
        // instead.
        if (channel1Data != null && numSamples >= 5) {
            for (int i = numSamples - 4; i < numSamples; i++) {
                channel1Data[i] = samples[i];
            }
        } else {
            channel1Data = samples.clone();
        }

        if (samples2 != null) {
            if (channel2Data != null && numSamples >= 5) {
                for (int i = numSamples - 4; i < numSamples; i++) {
                    channel2Data[i] = samples2[i];
                }
            } else {
                channel2Data = samples2.clone();
            }
        }

        if (samples3 != null) {
            if (channel3Data != null && numSamples >= 5) {
                for (int i = numSamples - 4; i < numSamples; i++) {
                    channel3Data[i] = samples3[i];
                }
            } else {
                channel3Data = samples3.clone();
            }
        }

        // Width and height follow the surface when it reports a size, so the grid fits the view
        // even if it differs from the constructor values.
        if (surface.getWidth() != 0)
            this.width = surface.getWidth();

        if (surface.getHeight() != 0)
            this.height = surface.getHeight();

        if (!running)
            return false;

        if (!surface.getHolder().getSurface().isValid())
            return false;

        // The canvas stays locked until unlockCanvasAndPost at the end, which posts the frame.
        canvas = surface.getHolder().lockCanvas(new Rect(0, 0, width, height));

        if (this.canvas == null) {
            return false;
        }

        if (colorMode == 1) {
            this.canvas.drawColor(0xFF800000);// Deep Red Color
        } else {
            this.canvas.drawColor(0xFF000058);// Deep Blue Color
        }

        linePaint.setStrokeWidth(1);

        // The typeface and text size are reloaded on every frame.
        Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        textPaint.setTypeface(roboto);

        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.canvasFontSize));

        // Ten grid rows. Height 500 gives gridStep 50 and numLevels 10, so lines run from i = 10
        // at y 0 down to i = 1 at y 450, with every fifth line thicker.
        gridStep = height / 10;

        int numLevels = height / gridStep;
        int labelCnt = 0;
        for (int i = numLevels; i >= 1 && running; i--, labelCnt++) {
            if (i % 5 == 0) {
                linePaint.setColor(0xFF003340);
                linePaint.setStrokeWidth(2);
                canvas.drawLine(0, height - gridStep * i, width, height - gridStep * i,
                        linePaint);
            } else {
                linePaint.setColor(0xFF003330);
                linePaint.setStrokeWidth(1);
                canvas.drawLine(0, height - gridStep * i, width,
                        height - gridStep * i, linePaint);
            }
            // The first label, the unit, sits a quarter step below the top line so it stays on
            // screen; the others sit one pixel above their line.
            if (labelCnt == 0) {
                textPaint.setStrokeWidth(2);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(voltageLabels[labelCnt], 5, height - gridStep * i
                        + (gridStep / 4), textPaint);
            } else {
                textPaint.setStrokeWidth(2);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(voltageLabels[labelCnt], 5, height - gridStep * i - 1,
                        textPaint);
            }

            // At the last row the bottom label, -5, is also written 5 px above the lower edge. No
            // line is drawn there because the loop stops at i = 1.
            if (labelCnt == 9 || labelCnt == 10) {
                textPaint.setStrokeWidth(2);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(voltageLabels[10], 5, height - 5, textPaint);
            }
        }
        // Vertical lines use the same step: width 1000 with gridStep 50 gives 20 lines, every
        // fifth one thicker.
        int verticalGridLines = width / gridStep;

        for (int i = 1; i <= verticalGridLines && running; i++) // vertical grid lines.
        {
            if (i % 5 == 0) {
                linePaint.setColor(0xFF003340);
                linePaint.setStrokeWidth(2);
                canvas.drawLine(gridStep * i, 0, gridStep * i, height, linePaint);
            } else {
                linePaint.setColor(0xFF003330);
                linePaint.setStrokeWidth(1);
                canvas.drawLine(gridStep * i, 0, gridStep * i, height, linePaint);
            }
        }


        if (colorMode == 1) {
            linePaint.setColor(Color.WHITE);
        } else {
            linePaint.setColor(Color.GREEN);
        }

        linePaint.setStrokeWidth(1);

        // Pixels per sample, at least 1. gridStep 50 gives 2, so sample i is drawn at x = 2i.
        scale = gridStep / scaleDivisor;
        if (scale < 1)
            scale = 1;

        for (int i = 0; i < numSamples && running; i++) {
            final float newX = scale * i;
            // The sample is centred on maxY / 2, multiplied by gain, and scaled so that maxY fills
            // the height, with y measured from the bottom. Example with the single-channel values
            // (maxY 1024, gain 2) and height 500: 512 maps to y 250. For 640, 2 * 128 + 512 = 768,
            // then 768 * 500 / 1024 = 375, so y is 125.
            final float newY1 = height - (gain * (channel1Data[i] - (maxY / 2)) + (maxY / 2)) * height / maxY;
            float newY2 = 0;
            if (samples2 != null) {
                newY2 = height - (gain * (channel2Data[i] - (maxY / 2)) + (maxY / 2)) * height / maxY;
            }
            float newY3 = 0;
            if (samples3 != null) {
                newY3 = height - (gain * (channel3Data[i] - (maxY / 2)) + (maxY / 2)) * height / maxY;
            }

            // A channel 1 value of 888888 is a marker. A full-height vertical line is drawn in the
            // theme's marker colour instead of a trace segment, and the last point is left
            // unchanged.
            if (channel1Data[i] == 888888) {
                if (colorMode == 1) {//Draw marker line.
                    linePaint.setColor(Color.YELLOW);//Red theme
                } else {
                    linePaint.setColor(0xFF8B0000);//Blue theme
                }
                linePaint.setStrokeWidth(2);
                canvas.drawLine(newX, 0, newX, height,
                        linePaint);//Draw new marker line.
                if (colorMode == 1) {
                    linePaint.setColor(Color.WHITE);
                } else {
                    linePaint.setColor(Color.GREEN);
                }
                linePaint.setStrokeWidth(1);
            } else {
                // Keeps each segment exactly one sample step long, so a gap in x, such as after a
                // marker or a wrap, does not produce a long connecting line.
                if (newX - lastX != scale) {
                    lastX = newX - scale;
                }
                // For the first samples of a sweep (x below 3), the previous y is set to the
                // current one, so the trace does not start with a line from the previous frame's
                // last point.
                if (newX < 3) {
                    lastY1 = newY1;
                    if (samples2 != null) {
                        lastY2 = newY2;
                    }
                    if (samples3 != null) {
                        lastY3 = newY3;
                    }
                }

                // SpyderHelper decides per channel whether its trace is shown.
                if (SpyderHelper.is_drawWaveform(1)) {
                    //draw channel1 waveform
                    canvas.drawLine(lastX, lastY1, newX, newY1, linePaint);
                }

                if (samples2 != null && SpyderHelper.is_drawWaveform(2)) {
                    //draw  channel 2 waveform
                    canvas.drawLine(lastX, lastY2, newX, newY2, linePaint);
                }

                if (samples3 != null && SpyderHelper.is_drawWaveform(3)) {
                    //draw  channel 3 waveform
                    canvas.drawLine(lastX, lastY3, newX, newY3, linePaint);
                }

                lastX = newX;
                lastY1 = newY1;

                if (samples2 != null) {
                    lastY2 = newY2;
                }

                if (samples3 != null) {
                    lastY3 = newY3;
                }

            }
        }

        // The frame is posted only if the surface is still valid.
        if (surface.getHolder().getSurface().isValid())
            surface.getHolder().unlockCanvasAndPost(this.canvas);
        return true;
    }
}

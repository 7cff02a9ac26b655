/*
 * Counts wrist, trunk and step movements from accelerometer readings. Each reading's magnitude,
 * less gravity, goes into a 40-slot history. Three coefficient kernels turn that history into low,
 * mid and high band values. RMS levels of these bands decide when each movement kind is active,
 * and while it is active, local maxima in a delayed copy of its band are counted. start resets all
 * state and registers the listener. stop unregisters and returns the counts of finished episodes
 * plus the ongoing one.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.kl.kitlocate.shared.KLConstants;

import java.util.List;

public class MotionSensor implements SensorEventListener
{
    private static final String TAG = MotionSensor.class.getSimpleName()
                                     + ": ";
    
    /**
     * Snapshot of the three counts that stop returns.
     */
    public static class MotionResult
    {
        
        private int wristCount;
        private int trunkCount;
        private int stepCount;
        
        MotionResult(int wristCount, int trunkCount, int stepCount)
        {
            this.wristCount = wristCount;
            this.trunkCount = trunkCount;
            this.stepCount = stepCount;
        }
        
        
        public int getWristCount()
        {
            return wristCount;
        }


        public int getTrunkCount()
        {
            return trunkCount;
        }


        public int getStepCount()
        {
            return stepCount;
        }
    }
    
    
    /**
     * Fixed-size circular buffer. head is the next slot to write, so once full the oldest value is
     * overwritten.
     */
    class RingBuffer
    {
        int capacity;
        int head;
        double[] data;
        
        RingBuffer(int capacity)
        {
            this.capacity = capacity;
            data = new double[capacity];
            clear();
        }
        

        void clear()
        {
            head = 0;
            for (int i = 0; i < capacity; i++)
            {
                data[i] = 0.0;
            }
        }
        

        void push(final double newValue)
        {
            data[head++] = newValue;
            head = wrap(head);
        }
        
        
        /**
         * Maps only one step past either end: -1 becomes capacity-1 and capacity becomes 0.
         * Callers move by one slot at a time.
         */
        int wrap(int value)
        {
            if (value < 0)
            {
                return (capacity - 1);
            }
            else if (value >= capacity)
            {
                return 0;
            }
            else
            {
                return value;
            }
        }


        int getCapacity()
        {
            return capacity;
        }

        
        int getHead()
        {
            return head;
        }
        
        
        /**
         * Reads a raw slot index, not a position relative to head.
         */
        double valueAt(int i)
        {
            return data[i];
        }
    }
    
    
    /**
     * Root mean square of the last size values. Slots cleared by reset count as zeros until the
     * window fills. For example, with size 5, one push of 1.0 gives sqrt(1/5), about 0.447.
     */
    class RmsWindow
    {
        int size;
        int index;
        double[] squares;
        
        RmsWindow(int size)
        {
            this.size = size;
            squares = new double[size];
            reset();
        }
        
        
        void reset()
        {
            index = 0;
            for (int i = 0; i < size; i++)
            {
                squares[i] = 0.0;
            }
        }
        

        double pushRms(final double value)
        {
            squares[index] = value * value;
            // Increments and then wraps. For example, with size 20, index 19 becomes 0.
            index = ++index % size;
            double sum = 0.0;
            for (double sq : squares)
            {
                sum += sq;
            }
            return Math.sqrt(sum / size);
        }
    }
    
    
    /**
     * Returns the value passed in size calls earlier. The first size calls after reset return 0.0.
     */
    class DelayLine
    {
        int size;
        int index;
        double[] values;
        
        DelayLine(int size)
        {
            this.size = size;
            values = new double[size];
            reset();
        }
        
        
        void reset()
        {
            index = 0;
            for (int i = 0; i < size; i++)
            {
                values[i] = 0.0;
            }
        }
        

        double shift(double newValue)
        {
            double shiftedValue = values[index];
            values[index] = newValue;
            index = ++index % size;
            return shiftedValue;
        }
    }
    
    
    /**
     * Peak hold. An input above the held value replaces it and restarts the countdown. Otherwise
     * the held value is returned until the countdown drops below zero, after which the next input
     * is taken as is.
     */
    class HoldFilter
    {
        int holdSize;
        double heldValue;
        int holdCount;
        
        HoldFilter(int holdSize)
        {
            this.holdSize = holdSize;
            reset();
        }
        

        void reset()
        {
            holdCount = 0;
        }
        
        
        double hold(final double input)
        {
            double result = input;
            // With holdSize 60, after a new peak the count goes 59 down to 0 over 60 calls that
            // all return the peak. On the 61st call it reaches -1 and the input replaces it. After
            // reset, holdCount 0 means the next input is taken at once.
            holdCount--;
            if ((holdCount < 0) || (input > heldValue))
            {
                heldValue = input;
                holdCount = holdSize;
            }
            else
            {
                result = heldValue;
            }
            return result;
        }
    }

    
    private boolean started = false;
    
    private SensorManager sensorManager;
    
    private boolean stepActive = false;
    private boolean wristActive = false;
    private boolean trunkActive = false;
    
    private int stepCount = 0;
    private int wristCount = 0;
    private int trunkCount = 0;
    
    /**
     * For each movement kind, Total sums the counts of finished active episodes and Pending holds
     * the count of the episode still in progress. stop reports their sum.
     */
    private int wristTotal;
    private int wristPending;
    private int stepTotal;
    private int stepPending;
    private int trunkTotal;
    private int trunkPending;
    
    /**
     * Clears every filter, buffer and counter so each start begins a fresh cycle from zero.
     * Without an accelerometer nothing is registered, yet started still becomes true and stop then
     * returns all zeros.
     */
    public void start(final Context context)
    {
        if (started)
        {
            return;
        }
        
        sampleCount = 0;
        
        for (int i = 0; i < samples.length; i++)
        {
            samples[i] = 0.0;
        }
        sampleIndex = 0;
        
        lowRms.reset();
        midRms.reset();
        highRms.reset();
        
        lowPeaks.clear();
        midPeaks.clear();
        highPeaks.clear();

        wristDelay.reset();
        wristPeaks.clear();
        stepDelay.reset();
        stepPeakBuffer.clear();
        trunkDelay.reset();
        trunkPeaks.clear();
        spareDelay.reset();
        holdFilter.reset();
        
        lastWristTime = -1;
        lastTrunkTime = -1;
        lastStepTime = -1;
        
        stepActive = false;
        stepPeaks = 0;
        stepCount = 0;
        stepPending = 0;
        stepTotal = 0;
        
        wristActive = false;
        wristCount = 0;
        wristPending = 0;
        wristTotal = 0;
        
        trunkActive = false;
        trunkCount = 0;
        trunkPending = 0;
        trunkTotal = 0;
        
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Uses the first accelerometer the sensor service lists.
        accelerometer = (accelerometers.size() == 0 ? null : accelerometers.get(0));
        
        if (accelerometer != null)
        {
            LocationDatabase settings = new LocationDatabase(context);
            // The stored ACCELEROMETER_SENSOR_DELAY value is passed as the rate argument to
            // registerListener.
            int interval = settings.getIntSetting(KLConstants.ACCELEROMETER_SENSOR_DELAY);
            sensorManager.registerListener(this, accelerometer, interval);
        }        
        
        started = true;
    }
    
    
    /**
     * Returns null if start was not called since the last stop. Counts include any episode still
     * active, through the Pending fields.
     */
    public MotionResult stop()
    {
        if (!started)
        {
            return null;
        }
        if ((sensorManager != null) && (accelerometer != null))
        {
            sensorManager.unregisterListener(this);
        }
        started = false;
        
        int activeWristCount = wristPending + wristTotal;
        int activeTrunkCount = trunkPending + trunkTotal;
        int activeStepCount = stepPending + stepTotal;
        
        return new MotionResult(activeWristCount, activeTrunkCount, activeStepCount);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        processSample(event.values);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // not needed
    }
    

    private void processSample(final float[] values)
    {
        // Readings with fewer than three axes are skipped and do not advance the sample count.
        if (values.length < 3)
        {
            return;
        }
        
        sampleCount++;
        // Peak times in findPeak are derived from this counter, so after this reset they start
        // again from small numbers.
        if (sampleCount > 0xfffffff0L)
        {
            sampleCount = 0;
        }
        
        double magnitude = Math.sqrt((double) values[0] * (double) values[0]
                                     + (double) values[1] * (double) values[1]
                                     + (double) values[2] * (double) values[2]);
        
        // Remove standard gravity from the magnitude
        magnitude -= 9.81;
        
        // samples is a circular history. sampleIndex ends up pointing at the oldest slot, which
        // the next reading overwrites.
        samples[sampleIndex++] = magnitude;
        sampleIndex = (sampleIndex % samples.length);
        
        double lowPassed = convolve(lowKernel);
        double midPassed = convolve(midKernel);
        double highPassed = convolve(highKernel);
        lowPeaks.push(lowPassed);
        midPeaks.push(midPassed);
        highPeaks.push(highPassed);
        
        double lowRmsValue = lowRms.pushRms(lowPassed);
        double midRmsValue = midRms.pushRms(midPassed);
        double highRmsValue = highRms.pushRms(highPassed);
        
        // Holding the high-band RMS keeps wrist and trunk detection off for up to 60 further
        // readings after strong high-band motion, since both require the held value to stay below
        // a limit.
        double heldHighRmsValue = holdFilter.hold(highRmsValue);
        updateStep(highPassed, highRmsValue);
        updateWrist(lowPassed, lowRmsValue, midRmsValue, heldHighRmsValue);
        updateTrunk(midPassed, midRmsValue, heldHighRmsValue);
    }
    
    
    /**
     * Coefficient k multiplies the reading k steps before the newest one, wrapping from slot 0 to
     * slot 39. The mid and high kernels, being shorter than 40, use only the newest 21 and 10
     * readings.
     */
    private double convolve(double[] kernel)
    {
        int index = sampleIndex - 1;
        double sum = 0.0;
        for (double coeff : kernel)
        {
            if (index < 0)
            {
                index = samples.length - 1;
            }
            sum += coeff * samples[index];
            index--;
        }
        return sum;
    }
    

    // Returns the sample number of the buffer's maximum if it lies strictly inside the buffer, else -1
    private long findPeak(RingBuffer peaks)
    {
        double maxValue = 0.0;
        boolean started = false;
        int maxIndex = 0;
        int capacity = peaks.getCapacity();
        int index = peaks.getHead();
        // Walks from the newest value (i = -1) back to the oldest (i = -capacity). Because the
        // comparison is strict, a tie keeps the newer position.
        for (int i = -1; i >= -capacity; i--)
        {
            index--;
            index = peaks.wrap(index);
            if (!started || (peaks.valueAt(index) > maxValue))
            {
                maxValue = peaks.valueAt(index);
                started = true;
                maxIndex = i;
            }
        }
        // A maximum in the newest or oldest slot yields -1, so a peak is reported only once values
        // on both sides of it are in the buffer. For example, with the 3-slot step buffer, only
        // the middle slot qualifies, when it is above the newest value and not below the oldest.
        // The result is sampleCount - 2.
        return ((maxIndex > -capacity) && (maxIndex < -1) ? (sampleCount + maxIndex) : -1);
    }
    
    
    /**
     * Example: counts 1, 2, 3 during an episode leave wristPending at 3. When the episode ends, 3
     * is added to wristTotal and Pending returns to 0.
     */
    private void accumulateWrist(boolean active, int count)
    {
        if (!active)
        {
            wristTotal += count;
            wristPending = 0;
        }
        else
        {
            wristPending = count;
        }
    }
    

    private void accumulateTrunk(boolean active, int count)
    {
        if (!active)
        {
            trunkTotal += count;
            trunkPending = 0;
        }
        else
        {
            trunkPending = count;
        }
    }
    

    private void accumulateStep(boolean active, int count)
    {
        if (!active)
        {
            stepTotal += count;
            stepPending = 0;
        }
        else
        {
            stepPending = count;
        }
    }
    
    
    /**
     * Steps are active while the high-band RMS exceeds 0.4. Becoming active zeroes the peak and
     * step counts, and becoming inactive commits stepCount to stepTotal.
     */
    private void updateStep(double highPassed, double highRmsValue)
    {
        boolean newStepActive = (highRmsValue > 0.4);
        if (newStepActive != stepActive)
        {
            stepActive = newStepActive;
            if (stepActive)
            {
                stepPeaks = 0;
                stepCount = 0;
            }
            accumulateStep(stepActive, stepCount);
        }
        
        double stepDelayValue = stepDelay.shift(highPassed);
        stepPeakBuffer.push(stepDelayValue);
        
        if (stepActive)
        {
            long stepPeakTime = findPeak(stepPeakBuffer);
            // A peak keeps the same absolute sample number as it shifts back. For example, at
            // sampleCount 100 a maximum at -2 is sample 98, and on the next call at -3 it is still
            // 101-3 = 98, so comparing with lastStepTime counts it once.
            if ((stepPeakTime >= 0) && (stepPeakTime != lastStepTime))
            {
                lastStepTime = stepPeakTime;
                stepPeaks++;
                // Two high-band peaks make one counted step.
                if (stepPeaks >= 2)
                {
                    stepPeaks = 0;
                    stepCount++;
                    accumulateStep(stepActive, stepCount);
                }
            }
        }
    }
    
    
    /**
     * Trunk motion is active while the held high-band RMS is below 0.7 and the mid-band RMS is
     * above 0.4. Each new peak in the delayed mid band counts once.
     */
    private void updateTrunk(double midPassed, double midRmsValue, double heldHighRmsValue)
    {
        boolean newTrunkActive = ((heldHighRmsValue < 0.7) && (midRmsValue > 0.4));
        if (newTrunkActive != trunkActive)
        {
            trunkActive = newTrunkActive;
            if (trunkActive)
            {
                trunkCount = 0;
            }
            accumulateTrunk(trunkActive, trunkCount);
        }
        
        double trunkDelayValue = trunkDelay.shift(midPassed);
        trunkPeaks.push(trunkDelayValue);
        
        if (trunkActive)
        {
            long trunkPeakTime = findPeak(trunkPeaks);
            if ((trunkPeakTime >= 0) && (trunkPeakTime != lastTrunkTime))
            {
                lastTrunkTime = trunkPeakTime;
                trunkCount++;
                accumulateTrunk(trunkActive, trunkCount);
            }
        }
    }
    

    private void updateWrist(double lowPassed, double lowRmsValue, double midRmsValue, double heldHighRmsValue)
    {
        // Wrist motion is active while the held high-band RMS is below 0.4 and either the low-band
        // RMS lies in (0.2, 0.8) or the mid-band RMS lies in (0.2, 0.4).
        boolean newWristActive = ((heldHighRmsValue < 0.4) && (((lowRmsValue > 0.2) && (lowRmsValue < 0.8)) || ((midRmsValue > 0.2) && (midRmsValue < 0.4))));
        if (newWristActive != wristActive)
        {
            wristActive = newWristActive;
            if (wristActive)
            {
                wristCount = 0;
                wristPending = 0;
            }
            accumulateWrist(wristActive, wristCount);
        }
        
        double wristDelayValue = wristDelay.shift(lowPassed);
        wristPeaks.push(wristDelayValue);
        
        if (wristActive)
        {
            long wristPeakTime = findPeak(wristPeaks);
            if ((wristPeakTime >= 0) && (wristPeakTime != lastWristTime))
            {
                lastWristTime = wristPeakTime;
                wristCount++;
                accumulateWrist(wristActive, wristCount);
            }
        }
    }
    
    private Sensor accelerometer;
    private long sampleCount;
    /**
     * 40 slots, matching the length of lowKernel, the longest kernel.
     */
    private double samples[] = new double[40];
    private int sampleIndex = 0;

    /**
     * RMS windows of 20, 20 and 5 readings for the low, mid and high bands.
     */
    private RmsWindow lowRms = new RmsWindow(20);
    private RmsWindow midRms = new RmsWindow(20);
    private RmsWindow highRms = new RmsWindow(5);
    
    private RingBuffer lowPeaks = new RingBuffer(10);
    private RingBuffer midPeaks = new RingBuffer(10);
    private RingBuffer highPeaks = new RingBuffer(5);
    
    /**
     * Each movement kind delays its band before peak search: wrist by 10 readings into a 10-slot
     * buffer, trunk by 10 into 5 slots, and step by 5 into 3 slots.
     */
    private DelayLine wristDelay = new DelayLine(10);
    private RingBuffer wristPeaks = new RingBuffer(10);

    private DelayLine trunkDelay = new DelayLine(10);
    private RingBuffer trunkPeaks = new RingBuffer(5);

    private DelayLine stepDelay = new DelayLine(5);

    private RingBuffer stepPeakBuffer = new RingBuffer(3);
    private DelayLine spareDelay = new DelayLine(10);
    
    private HoldFilter holdFilter = new HoldFilter(60);
    
    /**
     * -1 means no peak has been counted yet in this cycle.
     */
    private long lastWristTime = -1;
    private long lastTrunkTime = -1;
    private long lastStepTime = -1;
    private int stepPeaks = 0;

    
    // FIR filter coefficients applied to the last samples
    private double[] lowKernel = { -0.000489182807048, -0.000858652010111,
            -0.00113583821754, -0.00106498662267, -0.000358029941802,
            0.00116294815188, 0.00338024348745, 0.00573592771904,
            0.00724126323981, 0.00672663269903, 0.00332167463362,
            -0.00298492586564, -0.0109709108507, -0.0182613771714,
            -0.0219854832897, -0.0198603493183, -0.0112878078472,
            0.00205783949989, 0.0165239993424, 0.0276563694057, 0.0318309886184,
            0.0276563694057, 0.0165239993424, 0.00205783949989, -0.0112878078472,
            -0.0198603493183, -0.0219854832897, -0.0182613771714,
            -0.0109709108507, -0.00298492586564, 0.00332167463362,
            0.00672663269903, 0.00724126323981, 0.00573592771904,
            0.00338024348745, 0.00116294815188, -0.000358029941802,
            -0.00106498662267, -0.00113583821754, -0.000858652010111 };
    
    /**
     * Twenty-one coefficients, so only the newest 21 readings contribute.
     */
    private double[] midKernel = { -0.000978365614096, -0.00227167643509,
            -0.000716059883604, 0.0067604869749, 0.0144825264796,
            0.00664334926724, -0.0219418217014, -0.0439709665794,
            -0.0225756156944, 0.0330479986849, 0.0636619772368, 0.0330479986849,
            -0.0225756156944, -0.0439709665794, -0.0219418217014,
            0.00664334926724, 0.0144825264796, 0.0067604869749,
            -0.000716059883604, -0.00227167643509, -0.000978365614096 };
    
    /**
     * Ten coefficients, so only the newest 10 readings contribute.
     */
    private double[] highKernel = { -0.00195673122819, -0.00143211976721,
            0.0289650529593, -0.0438836434028, -0.0451512313887, 0.127323954474,
            -0.0451512313887, -0.0438836434028, 0.0289650529593,
            -0.00143211976721 };
}

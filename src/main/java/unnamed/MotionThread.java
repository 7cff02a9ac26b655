/*
 * Runs motion sampling in repeated cycles until interrupted. Each cycle starts the sensor and
 * waits on a condition for the interval. It then stops the sensor and, if the wait ended without
 * interruption, classifies the counts and passes the result to FeatureManager.runIteration. The
 * run loop holds the lock except while awaiting, and interrupt signals the same condition, so a
 * stop request wakes a waiting cycle early.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MotionThread extends Thread
{
    private final String TAG = "MotionThread: ";
    
    private final MotionClassifier classifier;
    private final MotionSensor motionSensor;
    
    private final LocationDatabase settings;

    private final Lock lock;
    private final Condition condition;
    private long intervalMs;
    
    public MotionThread(LocationDatabase settings, MotionClassifier classifier, MotionSensor motionSensor, long intervalMs)
    {
        this.classifier = classifier;
        this.motionSensor = motionSensor;
        this.settings = settings;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.intervalMs = intervalMs;
    }
    
    @Override
    public void interrupt()
    {
        // The interrupt flag is set before signalling, so the loop test sees it after the thread
        // wakes. Taking the lock blocks until run is inside await, the only point where it
        // releases the lock.
        super.interrupt();
        this.lock.lock();
        try
        {
            this.condition.signalAll();
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
    @Override
    public void run()
    {
        this.lock.lock();
        
        try
        {
            while (!isInterrupted())
            {
                this.motionSensor.start(settings.getContext());
                
                boolean waitResult = true;
                try
                {
                    // The boolean result of await is not checked, so a timeout and a signal are
                    // both handled as a completed wait.
                    this.condition.await(this.intervalMs, TimeUnit.MILLISECONDS);
                    waitResult = true;
                }
                catch (InterruptedException e)
                {
                    waitResult = false;
                    // The exception cleared the interrupt; set it again so the loop ends
                    Thread.currentThread().interrupt();
                }
                
                // The sensor is stopped on every path, so the listener is unregistered even when
                // the cycle is interrupted.
                MotionSensor.MotionResult motionResult = this.motionSensor.stop();
                if (waitResult)
                {
                    // The wait was not interrupted
                    HashMap result = this.classifier.classifyActivity(settings.getContext(), settings, motionResult);
                    
                    ProcessPayload payload = new ProcessPayload(false, false, null, result);
                    FeatureManager.runIteration(settings.getContext(), payload);
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

}

package unnamed;

/**
 * Detection feature whose start and stop are gated by a counter kept in the store.
 */
public abstract class CounterFeature extends DetectionFeature
{
    //gets the key of the counter
    public abstract LclSetting<Integer> getCounterKey();

    //decreases the store counter while more iterations are left;
    // returns true when the counter goes from 1 to 0
    @Override
    public final boolean shouldStart(LocationDatabase store)
    {
        // Example: a stored 3 becomes 2 and returns false, and 1 becomes 0 and returns true. A
        // value of 0 or below stays unchanged and returns false.
        int remaining = store.getIntSetting(getCounterKey());
        if(remaining > 1) {
            remaining--;
            store.putInt(getCounterKey(), remaining);
        }
        else if(remaining == 1) {
            store.putInt(getCounterKey(), 0);
            return true;
        }
        return false;
    }

    //increases a running store counter;
    // returns true when the counter goes from 0 to 1
    @Override
    public boolean shouldStop(LocationDatabase store)
    {
        // Example: 0 becomes 1 and returns true, and 2 becomes 3 and returns false. Negative
        // values stay unchanged.
        int remaining = store.getIntSetting(getCounterKey());
        if(remaining == 0) {
            store.putInt(getCounterKey(), 1);
            return true;
        }
        else if(remaining > 0)
            store.putInt(getCounterKey(), remaining + 1);
        return false;
    }
}

/*
 * Base for features whose on/off state is a FlagState setting stored in LocationDatabase under
 * getStateKey(). applyFromStore and applyFromContext first ask shouldStart or shouldStop, which
 * CounterFeature overrides with a counter, then call the subclass hook and write the new state.
 * enableWithFlag and enableInStore may log a statistic and then pass the request on to the child
 * features returned by filterChildren. The methods that change state are synchronized on the
 * instance.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract feature which can be controlled from the store or the application context.
 */
public abstract class DetectionFeature
{
    public final synchronized void applyFromStore(LocationDatabase store, boolean enabled) {
        if(shouldStart(store)) {
            onActivateStore(store, enabled);
            // The state is written after the hook, so the hook still reads the old stored state.
            setEnabled(store, false);
        }
    }

    public final synchronized void applyFromContext(Context context, boolean enabled) {
        // A new LocationDatabase is opened from the context on each call.
        LocationDatabase store = new LocationDatabase(context);
        if(shouldStop(store)) {
            onActivateContext(context, enabled);
            setEnabled(store, true);
        }
    }

    public boolean shouldStart(LocationDatabase store) {
        return isEnabled(store);
    }

    public boolean shouldStop(LocationDatabase store) {
        return !isEnabled(store);
    }

    protected abstract void onActivateStore(LocationDatabase store, boolean enable);

    protected abstract void onActivateContext(Context context, boolean enable);

    public abstract LclSetting<FlagState> getStateKey();

    //is enabled from store
    public final boolean isEnabled(LocationDatabase store) {
        // Default states count by their value, so DEFAULT_TRUE reads as enabled.
        return store.getEnumSetting(getStateKey()).getValue();
    }

    //set enable from store
    public final void setEnabled(LocationDatabase store, boolean value)
    {
        // Always stores an explicit state, TRUE or FALSE, never a DEFAULT one.
        store.putEnum(getStateKey(), FlagState.of(value, false));
    }

    public abstract void cancelEvents(LocationDatabase store);

    public abstract FeatureParameters detect(Context context, LocationDatabase store, FeatureContext fc);


    public final synchronized void enableWithFlag(Context context, boolean enable, String flagName)
    {
        boolean wasEnabled = false;
        LocationDatabase store = new LocationDatabase(context);
        if (enable) {
            FlagState state = store.getEnumSetting(getStateKey());
            // Logs only when the stored state is still a default or is currently off.
            if (state.isDefaultState() || !state.getValue()) {
                store.logStatistic(flagName, "1", KLConstants.STAT_FEATURE_ENABLED);
                wasEnabled = true;
            }
        }

        List<CounterFeature> children = new ArrayList<>();
        // The base filterChildren returns the list unchanged, so with no override there are no
        // children and the loop does nothing.
        children = filterChildren(children);

        for(CounterFeature child : children)
            child.applyFromContext(context, enable);

        // Because wasEnabled is set only when enable is true, this flag is true only when this
        // call turned the feature on.
        ConfigLoader.startLocating(context, false, wasEnabled & enable);
    }


    public final synchronized void enableInStore(LocationDatabase store, boolean enable, String flagName)
    {
        if(enable)
        {
            FlagState state = store.getEnumSetting(getStateKey());
            if (state.isDefaultState() || state.getValue())
                store.logStatistic(flagName, "0", KLConstants.STAT_FEATURE_DISABLED);
        }



        List<CounterFeature> children = new ArrayList<>();
        children = filterChildren(children);

        for(CounterFeature child : children)
            child.applyFromStore(store, enable);
    }


    public List<CounterFeature> filterChildren(List<CounterFeature> list) {
        return list;
    }
}

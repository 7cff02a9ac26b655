package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.interfaces.KLMotionDetection.MotionFeature;
import com.kl.kitlocate.interfaces.KLMotionDetection.MotionState;
import com.kl.kitlocate.shared.KLConstants;

import static com.kl.kitlocate.interfaces.KLMotionDetection.MotionState.ACTIVE;
import static com.kl.kitlocate.interfaces.KLMotionDetection.MotionState.NOT_ACTIVE;
import static com.kl.kitlocate.interfaces.KLMotionDetection.MotionState.SUSPECT_ACTIVE;
import static com.kl.kitlocate.interfaces.KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;

/**
 * Detects driving from the speed of the found locations.
 * The motion state and an iteration counter are stored between evaluations.
 */
public class DrivingDetection extends CounterFeature
{
    /**
     * Lazily created. getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static DrivingDetection instance = null;

    public static synchronized DrivingDetection getInstance()
    {
        if(instance == null)
            instance = new DrivingDetection();
        return instance;
    }

    @Override
    public LclSetting<Integer> getCounterKey()
    {
        return KLConstants.DRIVING_COUNTER;
    }

    @Override
    public LclSetting<FlagState> getStateKey()
    {
        return KLConstants.DRIVING_STATE;
    }

    @Override
    protected void onActivateContext(Context context, boolean enable)
    {
        enableWithFlag(context, enable, "FUN_INTERNAL_DRIVING");
    }

    @Override
    protected void onActivateStore(LocationDatabase store, boolean enable)
    {
        enableInStore(store, enable, "FUN_INTERNAL_DRIVING");
    }

    @Override
    public void cancelEvents(LocationDatabase store)
    {
        store.deleteCatLocation(3007L);
        store.deleteCatLocation(3006L);
    }

    @Override
    public FeatureParameters detect(Context context,
                                      LocationDatabase store,
                                      FeatureContext fc)
    {
        //prepare result
        FeatureParameters ans = new FeatureParameters("KLEngineDrivingDetection: ", FeatureParameters.FeatureType.DRIVING_DETECTION);

        //are we currently actively running
        if (!isEnabled(store))
            return ans;

        //user is walking so no need for driving detection
        if (fc.getSnapshot().getMotionStates().get(MotionFeature.WALKING) == ACTIVE)
        {
            //remove tracking
            store.removeLcl(KLConstants.DRIVING_SUSPECT_COUNTER);
            store.removeLcl(KLConstants.DRIVING_MOTION_STATE);
            // While walking is active, DRIVING is forced to NOT_ACTIVE in the shared motion map
            // and the stored tracking values are removed.
            fc.getSnapshot().getMotionStates().put(MotionFeature.DRIVING, NOT_ACTIVE);
            return ans;
        }

        //we have a found location
        if (!fc.getSnapshot().hasLocation() || !KLLocationValue.isLocationFound(fc.getSnapshot().getLocation()))
            return ans;

        //check if we received any speeds
        KLSpeedsPackage speeds = KLSpeedsPackage.fromStorage(store);
        // Without valid speeds the method returns before anything is saved, so the stored state
        // and counter stay unchanged.
        if (!speeds.isValid())
            return ans;

        //get tracking data
        MotionState currState = MotionState.valueOf(store.getStringSetting(KLConstants.DRIVING_MOTION_STATE));
        // suspectCounter counts the evaluations spent in a suspect state. suspectIterationLimit is
        // the global limit on that count.
        int suspectCounter = store.getIntSetting(KLConstants.DRIVING_SUSPECT_COUNTER);
        int suspectIterationLimit = store.getGlbInt(KLConstants.DRIVING_SUSPECT_ITERATIONS);
        boolean stateChanged = false;
        float speed = speeds.getSpeedInKmPerHour();

        //change the state by the current speed
        switch (currState)
        {
            // Speeds are in km/h. Going from NOT_ACTIVE to ACTIVE takes two steps, above 10 and
            // then above 25. Leaving ACTIVE needs a speed below 7, so exactly 7 keeps it ACTIVE.
            case NOT_ACTIVE:
                if (speed > 10)
                {
                    currState = SUSPECT_ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                break;

            case SUSPECT_NOT_ACTIVE:
                // In a suspect state suspectCounter rises by one per evaluation until it reaches the
                // limit, and then the state falls back to NOT_ACTIVE. For example, with a limit of 3,
                // suspectCounter goes 1 to 2 to 3, and the next evaluation resets the state.
                if (speed > 7)
                {
                    currState = ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                else if (suspectCounter < suspectIterationLimit)
                    suspectCounter += 1;
                else
                {
                    currState = NOT_ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                break;

            case SUSPECT_ACTIVE:
                if (speed > 25)
                {
                    currState = ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                else if (suspectCounter < suspectIterationLimit)
                    suspectCounter += 1;
                else
                {
                    currState = NOT_ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                break;

            case ACTIVE:
                if (speed < 7)
                {
                    currState = SUSPECT_NOT_ACTIVE;
                    suspectCounter = 1;
                    stateChanged = true;
                }
                //else -- we are still moving with similar speed to before -- so do nothing
                break;

            default:
                break;
        }

        if (stateChanged)
        {
            // On a change into a non-final state, all suspect flags are set. GPS is opened for
            // every such state except SUSPECT_ACTIVE.
            if (!currState.isFinalState())
            {
                if (currState != SUSPECT_ACTIVE) {
                    ans.setOpenGps(store, true, "Internal Suspect - Not driving");
                }
                ans.setCritical(store, true, "Internal Suspect");
                ans.setAvoidIdle(store, true, "Internal Suspect");
                ans.setLongerLocationWindow(store, true, "Internal Suspect");
            }
            else if (currState == ACTIVE) {
                ans.setAvoidIdle(store, true, "Internal Driving");
            }
        }
        else
        {
            // When nothing changed, GPS is requested on every evaluation in which a non-final
            // state has a counter at or above the limit.
            if (!currState.isFinalState() && suspectCounter >= suspectIterationLimit) {
                ans.setOpenGps(store, true, "Internal Suspect Driving");
            }
        }

        //define result waiting time
        switch (currState)
        {
            case SUSPECT_NOT_ACTIVE:
                // Suspect states wait 45 s and ACTIVE waits 30 s. NOT_ACTIVE keeps whatever
                // waiting time FeatureParameters starts with.
                ans.setResultWaitingTime(45 * 1000L);
                break;
            case SUSPECT_ACTIVE:
                ans.setResultWaitingTime(45 * 1000L);
                break;
            case ACTIVE:
                ans.setResultWaitingTime(30 * 1000L);
                break;
            default:
                break;
        }

        // Saved even when nothing changed, so that counter increments carry over to the next
        // evaluation.
        fc.getSnapshot().getMotionStates().put(MotionFeature.DRIVING, currState);
        store.putInt(KLConstants.DRIVING_SUSPECT_COUNTER, suspectCounter);//save updated values
        store.putString(KLConstants.DRIVING_MOTION_STATE, currState.name());
        return ans;
    }
}

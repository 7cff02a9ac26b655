package unnamed;

/**
 * Types of events, each with a priority.
 */
public enum EventType
{
    /**
     * Priorities rise in declaration order. Only the four types at 1000 and above count as high
     * priority.
     */
    LOCATION(50),
    CUSTOM(400),
    APP_LAUNCH(500),
    PUSH(700),
    INTERNAL_EVENT(1000),
    USER_EVENT(1001),
    INTERNAL_EVENT_FORCE(2000),
    USER_EVENT_FORCE(2001)
    ;
    /**
     * Priorities from this number up are high priority.
     */
    static private final int s_priorityThreshold = 1000;
    private int value;

    /**
     * Each type of event gets a priority
     * @param val   the priority of the event type
     */
    EventType(int val)
    {
        value = val;
    }

    /**
     * Get the priority of the current type of event
     * @return  the actual priority of the event
     */
    public int getPriority()
    {
        return value;
    }

    /**
     * Get the threshold of high priority events.
     * @return  integer threshold of high priority
     */
    public static int getThreshold()
    {
        return s_priorityThreshold;
    }

    /**
     * Get if current priority is at or above the threshold.
     * @return  true if at or above threshold and false otherwise
     */
    public boolean isHighPriority()
    {
        // The threshold is inclusive. INTERNAL_EVENT at exactly 1000 is high priority, while PUSH
        // at 700 is not.
        return getThreshold() <= getPriority();
    }
}

package unnamed;

/**
 * Class for defining different states for on/off logic based settings.
 * DEFAULT states mark a value that was only initialized, regular states mark a value that was set explicitly.
 */
public enum FlagState
{
    /**
     * The codes 0 to 3 are what gets stored. Changing them would make saved values read back as a
     * different state.
     */
    DEFAULT_FALSE(0, false, true),
    DEFAULT_TRUE (1, true, true),

    FALSE (2, false, false),
    TRUE   (3, true,  false),;

    private boolean value;//actual on/off value
    private int     code;//number representing state
    private boolean isDefault;//whether the value is just the default one

    FlagState(int code, boolean value, boolean isDefault)
    {
        this.code = code;
        this.value = value;
        this.isDefault = isDefault;
    }


    public boolean getValue()
    {
        return value;
    }

    public int getCode()
    {
        return code;
    }
    public boolean isDefaultState()
    {
        return isDefault;
    }


    public boolean matches(FlagState other)
    {
        // Compares codes. Since every constant has a unique code, this gives the same result as
        // comparing the constants themselves.
        return getCode() == other.getCode();
    }


    /**
     * A code that matches no state, such as 7, returns defaultValue, which can be null.
     */
    public static FlagState fromCode(int code, FlagState defaultValue)
    {
        for(FlagState s : values())
            if(s.getCode() == code)
                return s;
        return defaultValue;
    }

    /**
     * For example, of(true, false) returns TRUE with code 3.
     */
    public static FlagState of(boolean value, boolean isDefault)
    {
        if(value)
            return isDefault ? DEFAULT_TRUE : TRUE;
        return isDefault ? DEFAULT_FALSE : FALSE;
    }

}

/*
 * Pairs a key with a value as two public strings, set by the package-private constructor and not
 * changed within this class.
 */
package unnamed;

import calrarel.CalraRel;

class QueryParam
{
    public String key;
    public String value;

// static
	static
	{
		CalraRel.classLoaded("ac");
	}
	
// class body begin

    QueryParam (String _key, String _value)
    {
        key = _key;
        value = _value;
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("ac");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}

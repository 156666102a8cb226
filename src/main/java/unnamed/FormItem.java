/*
 * Describes one form field: required and read-only flags, a name, a value and a maximum length,
 * which both constructors take from their constraint argument.
 */
package unnamed;

import calrarel.CalraRel;

public class FormItem
{
    public boolean required, readOnly;
    public String name;
    public String value;
    public int maxLength;

// static
	static
	{
		CalraRel.classLoaded("ba");
	}
	
// class body begin

    public FormItem (boolean isRequired, String _name, int _constraint, String _data)
    {
        required = isRequired;
        name = _name;
        maxLength = _constraint;
        value = _data;
    }

    /**
     * Only this constructor sets readOnly; the four-argument form leaves it false by Java's
     * default.
     */
    public FormItem (boolean isRequired, boolean isReadOnly, String _name, int _constraint, String _data)
    {
        required = isRequired;
        name = _name;
        maxLength = _constraint;
        value = _data;
        readOnly = isReadOnly;
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("ba");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}

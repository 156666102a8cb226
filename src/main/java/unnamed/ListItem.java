/*
 * Holds one list entry's selected and enabled flags, label, value and index, all set by a
 * constructor; staticClinitSuperClone repeats the static initializer's call, and
 * staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public class ListItem
{
    public boolean selected, enabled;
    public String label;
    public String value;
    public int index;

// static
	static
	{
		CalraRel.classLoaded("a");
	}
	
// class body begin

	public ListItem (boolean isSelected, String _label, int _index, String _value)
	{
		selected = isSelected;
		label = _label;
		index = _index;
		value = _value;
	}	
	
    /**
     * Only this constructor sets enabled; the four-argument form leaves it false by Java's
     * default.
     */
    public ListItem (boolean isSelected, boolean isEnabled, String _label, int _index, String _value)
    {
        selected = isSelected;
        label = _label;
        index = _index;
        value = _value;
        enabled = isEnabled;
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("a");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}

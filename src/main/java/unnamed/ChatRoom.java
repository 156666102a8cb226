/*
 * One item of a Menu: icon, label, state, value, id and link URL. The connection also keeps
 * server links (911) as these records in MainCanvas2's link lists until a menu adds them with addLinkItem.
 */
package unnamed;

public class ChatRoom {
    /**
     * Sprite index drawn before the label, or -1 for none.
     */
    public int icon;
    /**
     * The label; null makes the item a separator.
     */
    public String name;
    /**
     * 1 enabled, 2 disabled (shown grey, Select ignores it), 0 page-menu item (enabled).
     */
    public byte state;
    /**
     * Text shown at the right of the row, e.g. "ON", "*" or "(5/40)"; null for none.
     */
    public String value;
    public int id;
    /**
     * URL that Select opens for a link item; null for a plain item.
     */
    public String topic;
    /**
     * Text shown after the label only, e.g. "(Admin)"; the label itself stays unchanged.
     */
    public String suffix;

    public ChatRoom(int icon, String name, byte state, String value, Integer id, String topic) {
        this.icon = icon;
        this.name = name;
        this.state = state;
        this.value = value;
        this.id = id.intValue();
        this.topic = topic;
    }
}

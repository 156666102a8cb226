/*
 * Key press, release and repeat callbacks, each taking a key code.
 */
package calrarel.misc;

public interface PublicKeys
{
    public void __keyPressed (int keycode);
    public void __keyReleased (int keycode);
    public void __keyRepeated (int keycode);
}

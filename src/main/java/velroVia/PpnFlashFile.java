/*
 * Header-parsed flash file using the default scheme 1 level formatting.
 */
package velroVia;

public class PpnFlashFile extends Sh2AdapterFile
{
    public PpnFlashFile(String filename)
    {
	super(filename);
    }
}

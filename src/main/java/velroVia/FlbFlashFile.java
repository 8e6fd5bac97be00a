/*
 * Header-parsed flash file whose firmware level bytes use scheme 2.
 */
package velroVia;

public class FlbFlashFile extends Sh2AdapterFile
{
    public FlbFlashFile(String filename)
    {
	super(filename, 2);
    }
}

/*
 * Header-parsed flash file whose firmware level bytes use scheme 2.
 */
package velroVia;

public class FljFlashFile extends Sh2AdapterFile
{
    public FljFlashFile(String filename)
    {
	super(filename, 2);
    }
}

/*
 * Header-parsed flash file whose firmware level bytes use scheme 2.
 */
package velroVia;

public class FlfFlashFile extends Sh2AdapterFile
{
    public FlfFlashFile(String filename)
    {
	super(filename, 2);
    }
}

/*
 * Header-parsed flash file whose firmware level bytes use scheme 2.
 */
package velroVia;

public class FlpFlashFile extends Sh2AdapterFile
{
    public FlpFlashFile(String filename)
    {
	super(filename, 2);
    }
}

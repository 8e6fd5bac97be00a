/*
 * Header-parsed flash file using the default scheme 1 level formatting.
 */
package velroVia;

public class PshFlashFile extends Sh2AdapterFile
{
    public PshFlashFile(String filename)
    {
	super(filename);
    }
}

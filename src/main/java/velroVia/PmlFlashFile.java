/*
 * Header-parsed flash file using the default scheme 1 level formatting.
 */
package velroVia;

public class PmlFlashFile extends Sh2AdapterFile
{
    public PmlFlashFile(String filename)
    {
	super(filename);
    }
}

/*
 * Header-parsed flash file using the default scheme 1 level formatting.
 */
package velroVia;

public class PswFlashFile extends Sh2AdapterFile
{
    public PswFlashFile(String filename)
    {
	super(filename);
    }
}

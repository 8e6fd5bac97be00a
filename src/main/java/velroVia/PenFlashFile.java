/*
 * Header-parsed flash file using the default scheme 1 level formatting.
 */
package velroVia;

public class PenFlashFile extends Sh2AdapterFile
{
    public PenFlashFile(String filename) 
    {
	super(filename);
    }
}

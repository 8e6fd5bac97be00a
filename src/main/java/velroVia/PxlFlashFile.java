/*
 * Flash file with no header parsing, so level and date stay unset.
 */
package velroVia;

public class PxlFlashFile extends FlashFileImpl
{
    public PxlFlashFile(String filename)
    {
	super(filename);
    }

}

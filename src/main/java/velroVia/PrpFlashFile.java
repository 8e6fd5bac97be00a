/*
 * Flash file with no header parsing, so level and date stay unset.
 */
package velroVia;

public class PrpFlashFile extends FlashFileImpl
{
    public PrpFlashFile(String filename)
    {
	super(filename);
    }    
}

/*
 * Header-parsed flash file, uploaded by FTP into /dev/flash/mfd, using scheme 1.
 */
package velroVia;

public class Mf2FlashFile extends Sh2AdapterFile
{
	public int getDownloadMethod()
	{
		return( DOWNLOAD_FTP );
	}
	
    public Mf2FlashFile(String filename)
    {
	super(filename);

	_directory = "/dev/flash/mfd";
    }
}

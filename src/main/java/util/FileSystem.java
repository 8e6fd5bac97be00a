/*
 * Recursively deletes a file or a directory tree and reports whether the top-level delete
 * succeeded.
 */
package util;

import java.io.File;

public class FileSystem
{
    public static boolean deltree( File f)
    {
        boolean fDidFileOp = true;
        
        if ( f.isDirectory() )
        {
            String[] files = f.list();
            
            if( files != null)
            {
                for ( int i = 0; i < files.length; i++ )
                {
                    // Child results are ignored; a child left behind keeps the directory
                    // non-empty, so its own delete below returns false.
                    deltree ( new File(f, files[i]));
                }
            }

            fDidFileOp &= f.delete();
        }
        else if ( f.exists() )
        {
            fDidFileOp = f.delete();
        }
    
        // Still true when f did not exist.
        return fDidFileOp;
    }
};

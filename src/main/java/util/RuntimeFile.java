package util;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import logging.Severity;
import logging.log;

/**
 * Interfaces with the Install/Uninstall library to register files and
 * directories that are to be removed on uninstall.
 * <p>
 * The registration itself happens in the native code. To use, simply call
 * one of the <b>add methods</b>:
 * <p>
 * <ul>
 *   <li>boolean addFile(String filename) - register a file</li>
 *   <li>boolean addDirectory(String dirname) - register a directory</li>
 * </ul>
 */
public class RuntimeFile extends OperationElem
{
  //private constants
  private static final String INSTALL_COMPONENT = "MVINET";
  private static final String INSTALL_SECTION   = "MVINETServer";
  private static final String INSTALL_DLL       = "LexLog";
  /**
   * Evaluated once, when the class is initialised; every instance shares the result, so a failed
   * load is never retried.
   */
  private static final boolean _initialized     = initialize();
  
  //private native method
  private native void RegisterRuntimeFile (String component,
                                           String section,
                                           String uninstallFile,
                                           boolean isDirectory);
  
  /**
   * Load the Uninstall shared library.
   * @returns boolean - true if loaded, false otherwise.
   */
  private static synchronized boolean initialize()
  {
    //load the library
    try
    {
      // The name is mapped to a platform library file, for example LexLog.dll on Windows or
      // libLexLog.so on Linux.
      System.loadLibrary(INSTALL_DLL);
      return true;
    }
    
    //library is not present
    catch ( UnsatisfiedLinkError e )
    {
      return false;
    }
  }
  
  /**
   * Register a file to be removed on uninstall.
   * @param filename - The name of the file.
   * @returns boolean - true if successful, false otherwise.
   */
  public boolean addFile ( String filename )
  {
    // Without the library the native method is never called, and the caller just gets false.
    if ( _initialized )
    {
      try
      {
        RegisterRuntimeFile ( INSTALL_COMPONENT, INSTALL_SECTION,
                              checkForDot(filename), false);
        return true;
      }
      catch ( UnsatisfiedLinkError e )
      {
        log.write ( "util", Severity.ERROR
                  , "Could not add file to uninstall: " + filename, e );
      }
    }
    return false;
  }
  
  /**
   * Register a directory to be removed on uninstall.
   * @param dirname - The name of the directory.
   * @returns boolean - true if successful, false otherwise.
   */
  public boolean addDirectory ( String dirname )
  {
    if ( _initialized )
    {
      try
      {
        RegisterRuntimeFile ( INSTALL_COMPONENT, INSTALL_SECTION,
                              checkForDot(dirname), true);
        return true;
      }
      catch ( UnsatisfiedLinkError e )
      {
        log.write ( "util", Severity.ERROR
                  , "Could not add directory to uninstall: " + dirname, e );
      }
    }
    return false;
  }
  
  /**
   * Helper method for converting a filepath that has a "." or ".." in it to
   * an absolute path. Only the first occurrence of each is resolved.
   * @param filename - A String that may have a "." in it.
   * @returns String - the valid path.
   */
  private String checkForDot ( String filename )
  {
    //convert the name to an absolute path
    File tempName = new File(filename);
    // Relative names are resolved against the process working directory first, so the native side
    // always receives an absolute path.
    filename = tempName.getAbsolutePath();
    
    //strip out the first current-directory reference
    int i = filename.indexOf(new StringBuffer(".").append(File.separator).toString());
    // Example with "/" as separator: "/a/./b" finds "./" at 3; the char before it is '/', so the
    // result is "/a/" + "b" = "/a/b".
    if ( i > 0 )
    {
      //ignore a dot that belongs to a parent-directory reference
      if ( filename.charAt(i-1) != '.' )
      {
        filename = new StringBuffer().append(filename.substring(0,i)).append(filename.substring(i+2)).toString();
      }
    }

    //resolve the first parent-directory reference
    i = filename.indexOf(new StringBuffer("..").append(File.separator).toString());
    // Example: "/a/b/../c" finds "../" at 5; the last separator in "/a/b" is at 2, so the result
    // is "/a/" + "c" = "/a/c".
    if ( i > 0 )
    {
      int parent = filename.substring(0,i-1).lastIndexOf(File.separator);
      filename = new StringBuffer().append(filename.substring(0,parent+1)).append(filename.substring(i+3)).toString();
    }
    return filename;
  }

  /**
   * Registers the entries listed in the RuntimeFile.txt resource, which
   * are grouped under [files] and [directories] sections.
   */
  private void addFromFile ()
  {
    // Lines before the first section header keep type NONE and are ignored.
    int type = 0;
    final int NONE = 0;
    final int FILE = 1;
    final int DIRECTORY = 2;
    String strLine = null;
    InputStream is = null;
    InputStreamReader isr = null;
    BufferedReader br = null;

    try
    {
      is = ClassLoader.getSystemResourceAsStream("RuntimeFile.txt");
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);

      // Entries are lowercased before they are registered, so headers match in any case and
      // registered paths are lowercase too.
      while ((strLine = br.readLine().toLowerCase()) != null)
      {
        if (strLine.length() == 0)
          continue;

        if (strLine.startsWith("[files]"))
        {
          type = FILE;
          continue;
        }
        else if (strLine.startsWith("[directories]"))
        {
          type = DIRECTORY;
          continue;
        }

        if (type == FILE)
          addFile(strLine);
        else if (type == DIRECTORY)
          addDirectory(strLine);
      }
    } catch (Exception e)
    {
    }
  }

  /**
   * An overridden eval method that registers "a few" files and directories
   * to be removed on uninstall, when enabled by runtimeFile.enable.
   * @param source - The context of the function call.
   * @param args - Any parameters to the function call. None in this case.
   * @returns Element - Always the NullElem.
   */
  public Element eval(Element source, ListElem args) throws ObjectStoreException
  {
    // Registration only happens when runtimeFile.enable is set above its default of 0.
    if (Parameter.get("runtimeFile.enable", 0) > 0)
    {
      addFile(Parameter.get("trace.fileName"));
      addFile(Parameter.get("log.fileName"));
      addDirectory(Parameter.get("directories.dataDir"));
      addDirectory(Parameter.get("directories.flashfiles"));
      // Backslash separators are used here; checkForDot resolves the "..\" only where
      // File.separator is a backslash.
      addDirectory(new StringBuffer().append(Parameter.get("directories.workingDir")).append("\\..\\Granite").toString());
      addDirectory(new StringBuffer().append(Parameter.get("directories.workingDir")).append("\\..\\JRE").toString());
      addDirectory(new StringBuffer().append(Parameter.get("directories.workingDir")).append("\\..\\WWW").toString());
      addFromFile();
    }
    return NullElem.getInstance();
  }
  
  /**
   * A constructor for RuntimeFile.
   * @param args - Not used.
   */
  public RuntimeFile(ListElem args)
  {
    //throw up a warning if we could not initialize the library
    if ( !_initialized )
    {
      // Logged on every construction while the library is unavailable.
      log.write ("util", Severity.WARNING,
                         "Could not register with Install/Uninstall library: "
                         + INSTALL_DLL );
    }
  }
}

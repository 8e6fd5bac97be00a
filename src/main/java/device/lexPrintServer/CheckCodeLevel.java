/*
 * Tests whether a target's "model.branch.build" code level meets limits given at construction. The
 * model must match exactly, while branch and build must each be at least the given minimum. Any
 * limit given as an unconvertible value is skipped. The result is TRUE or FALSE.
 */
package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.ValueConversionException;

import java.util.StringTokenizer;

public class CheckCodeLevel extends LazyEvalElem
{
  /**
   * These are the required levels; each is used only while its matching check flag stays true.
   */
  private int _model, _branch, _build;
  private boolean _doCheckModel;
  private boolean _doCheckBranch;
  private boolean _doCheckBuild;


  public CheckCodeLevel(ListElem args)
  {
    _model = 0;
    _branch = 0;
    _build = 0;
    _doCheckModel = true;
    _doCheckBranch = true;
    _doCheckBuild = true;

    try
    {
      // A ValueConversionException here turns off only this check; the other limits are still
      // read.
      _model = args.getChild(0).intValue();
    }
    catch(ValueConversionException vce)
    {
      _doCheckModel = false;
    }

    try
    {
      _branch = args.getChild(1).intValue();
    }
    catch(ValueConversionException vce)
    {
      _doCheckBranch = false;
    }

    try
    {
      _build = args.getChild(2).intValue();
    }
    catch(ValueConversionException vce)
    {
      _doCheckBuild = false;
    }
  }


  public Element eval(Element obj, ListElem args) throws ObjectStoreException
  {
    int model, branch, build, capsScheme;
    StringTokenizer st;
    Element target = args.getChild(0);
    Element returnMe = BooleanElem.TRUE;

    try
    {
      String codeLevel = target.getChild("configuration").getChild("codeLevel").stringValue();

      // the worst case scenario for the cap is to assume version 1

      capsScheme = 1;
      try
      {
        // A missing scheme keeps the default of 1, so the dotted format is assumed.
        capsScheme = target.getChild("capabilities").getChild("_codeLevelScheme").intValue();
      }
      catch(NoSuchElementException e) {}


      // Only schemes below 2 are parsed. Any higher scheme gives FALSE without looking at the code
      // level.
      if(capsScheme < 2)
      {
        // A code level with fewer than three dot-separated numbers throws from nextToken or
        // parseInt. That exception is not an ObjectStoreException, so it leaves this method.
        st = new StringTokenizer(codeLevel, ".");
        model = Integer.parseInt(st.nextToken());
        branch = Integer.parseInt(st.nextToken());
        build = Integer.parseInt(st.nextToken());

        if(_doCheckModel)
        {
          //checks for model
          if(model != _model)
          {
            returnMe = BooleanElem.FALSE;
          }
        }

        if(_doCheckBranch)
        {
          //checks for branch
          if(returnMe.booleanValue() && (branch < _branch))
          {
            returnMe = BooleanElem.FALSE;
          }
        }

        // Build is compared on its own, not only within an equal branch. With limits 4,2,10, the
        // level "4.3.5" gives FALSE because 5 < 10, while "4.2.15" gives TRUE.
        if(_doCheckBuild)
        {
          //checks for build
          if(returnMe.booleanValue() && (build < _build))
          {
            returnMe = BooleanElem.FALSE;
          }
        }
      }
      else
      {
        // unknown code level scheme -- return false

        returnMe = BooleanElem.FALSE;
      }
    }
    catch(ObjectStoreException e)
    {
      //no codeLevel available
      returnMe = BooleanElem.FALSE;
    }

    return returnMe;
  }
}

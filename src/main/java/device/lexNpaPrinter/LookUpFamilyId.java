/*
 * Determines a printer family id, first from a family-line variable and, if the device lacks it,
 * from a model type mapped through a fixed table. The resulting integer is stored on the printer
 * as "familyId", and that stored child is returned.
 */
package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import java.util.Hashtable;

public class LookUpFamilyId extends LazyEvalElem
{
  /** This cross-reference table maps model type numbers to platform
   * family ids.
   */
  private static  Hashtable  _modelTypeTable = new Hashtable();

  /**
   * Keys are model type numbers as strings and values are family ids as strings; unlisted types
   * such as "1" or "4" yield null and leave the default family id in place.
   */
  static
  {
    _modelTypeTable.put( "0", "0" );
    _modelTypeTable.put( "2", "0" );
    _modelTypeTable.put( "3", "0" );

    _modelTypeTable.put( "5", "1" );
    _modelTypeTable.put( "6", "1" );
    _modelTypeTable.put( "7", "1" );
    _modelTypeTable.put( "8", "1" );

    _modelTypeTable.put( "9",  "5" );
    _modelTypeTable.put( "10", "5" );
    _modelTypeTable.put( "11", "5" );
    _modelTypeTable.put( "12", "5" );

    _modelTypeTable.put( "13", "10" );
    _modelTypeTable.put( "14", "10" );
    _modelTypeTable.put( "15", "10" );

    _modelTypeTable.put( "16", "5" );
    _modelTypeTable.put( "17", "5" );
    _modelTypeTable.put( "18", "5" );

    _modelTypeTable.put( "19", "10" );
    _modelTypeTable.put( "20", "10" );
    _modelTypeTable.put( "21", "10" );
  }

  public Element eval( Element printer, ListElem arglist )
  {
    // 0xFFFF (65535) is the value kept when neither query yields a family id.
    int fid = 0xFFFF;

    try
    {
      Element cmd =
        ObjectStore.callMethod(
          "commands",
          "newCommand",
          new ListElem()
            .add( "Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables.FamilyLine" ) );

      fid =
        ObjectStore.callMethod(
          "commands",
          "sendCommand",
          new ListElem()
            .add( printer ).add( cmd ))
        .getChild( "family" ).intValue();
    }
    catch( NoSuchElementException nsee )
    {
      // Only a missing child triggers this model-type fallback; other exceptions from the first
      // request propagate out of eval.
      try
      {
        Element cmd2 =
          ObjectStore.callMethod(
            "commands",
            "newCommand",
            new ListElem()
              .add( "Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables.ModelType" ) );

        Element rsp2 =
          ObjectStore.callMethod(
            "commands",
            "sendCommand",
            new ListElem()
              .add( printer ).add( cmd2 ) );

        // For a reply with model "14", the table gives "10", so fid becomes 10; a missing child in
        // this fallback is ignored and keeps the default.
        String familyStr = (String)_modelTypeTable.get(rsp2.getChild("model").stringValue());
        if( familyStr != null )
          fid = Integer.parseInt( familyStr );
      }
      catch( NoSuchElementException noSuchElement ) {};
    }

    // The value is added to the printer under familyId, and the returned element is fetched back
    // from that child.
    printer.addChild( "familyId",new  IntegerElem( fid ) );
    return printer.getChild( "familyId" );
  }
}

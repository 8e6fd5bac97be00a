package device.lexNpaPrinter;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.OperationElem;
import core.StringElem;

import device.GetVariable;
import device.SettingConsts;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * This class allows an implementation for the Get measure-call.
 */
public class GetNvramVariableInfo extends OperationElem {

  private static final Element _ALL_POSSIBLE = new StringElem( "AllPossible" );
  private static final Element _VALID_ONLY = new StringElem( "ValidOnly" );
  private static final Element _DEFAULT_LANGUAGE = new StringElem( "English" );
  private static final Element _SETTING_NOT_SUPPORTED;

  /**
   * ValidOnly unless the constructor's first parameter is true. The scope is passed to every info
   * command through options.
   */
  private Element _scope = _VALID_ONLY;

  static {
    // <map>
    _SETTING_NOT_SUPPORTED = new MapElem();
    // <key>errorFlags.invalidId</key>
    // <value><yes/></value>
    _SETTING_NOT_SUPPORTED.addChild( "errorFlags.invalidId", SettingConsts.YES_ELEM );
    // </map>
  }

  /**
   * Returns the object model value of the given infoCommand element.
   * @param device The parent of the infoCommand Element.
   * @param cmdElem The request information which identifies the information to return. This
   *                is expected to be a list of names.
   * @return A map of name to value pairs.
   */
  public Element eval( final Element device, final ListElem cmdElem ) {

    if (( cmdElem == null ) ||
        ( cmdElem.getNumChildren() == 0 )) {
      throw new NoSuchElementException( "No variables specified." );
    }

    final Element prvmLanguage;
    // A single entry is a variable name. With two or more entries, the first is the language and
    // is removed from cmdElem.
    if ( cmdElem.getNumChildren() == 1 ) {
      prvmLanguage = _DEFAULT_LANGUAGE;
    }
    else {
      prvmLanguage = cmdElem.removeChild( 0 );
    }

    // 1. For each name in cmdElem, find all the commands it maps to
    // 2. Send all commands to the correct managers
    // 3. Parse the responses into the correct Element for the result

    final Element options = new MapElem();
    options.addChild( "_prvmLanguage", prvmLanguage );
    // Each pass sends this same scope for all variables.
    options.addChild( "_scope", _scope );

    final Element streamElem = ObjectModel.getDevice( device );

    final MapElem result = new MapElem();
    // The master list is built after the language has been removed, so the language is never
    // looked up as a variable.
    final Element masterList = GetVariable.createMasterList( cmdElem );
    final Element variablesElem = device.getChild( "_variables" );

    try {
      // Each pass retries only the variables still in masterList.
      while ( masterList.getNumChildren() != 0 ) {
        final MapElem infoMessager = new MapElem();
        final Element errorResult = new MapElem();

        for ( final ElementIterator iter = masterList.iterator(); iter.hasNext(); ) {
          final String name = iter.nextName();
          if ( GetVariable.addCommand( streamElem,
                                       infoMessager,
                                       "infoCommand",
                                       2,
                                       variablesElem,
                                       iter.next(),
                                       options ) == false ) {
            // For a bidiInactive device, running out of protocols fails the whole call instead of
            // marking the variable unsupported.
            if ( streamElem.getChild( "bidiStatus" ).stringValue().equals( "bidiInactive" ) ) {
              throw new CommunicationException( "Ran out of management protocols and the device is bidiInactive." );
            }
            // No protocol can handle this variable; report it as not supported.
            GetVariable.removeVariableFromMasterList( masterList, name );
            // The "!" prefix keys the error entry, so "foo" is reported as "!foo".
            errorResult.addChild( new StringBuffer( "!" ).append( name ).toString(), _SETTING_NOT_SUPPORTED );
          }
        }

        // OK, lets send out who we have
        try {
          GetVariable.sendCommands( streamElem, infoMessager, errorResult );
        }
        finally {
          // Merging in finally keeps the results and errors gathered so far, even when sending
          // throws.
          GetVariable.mergeResults( result, errorResult, masterList );
        }

      }

      return result;
    }
    catch ( NoSuchElementException nsee ) {
      // Only NoSuchElementException and NotSupportedException are logged here, and the partial
      // result is then returned. Other exceptions reach the caller.
      ObjectModel.logWithDevice( streamElem,
                                 "device.variable.info",
                                 Severity.ERROR, "Caught exception in GetNvramVariableInfo()", nsee );
    }
    catch ( NotSupportedException nse ) {

      ObjectModel.logWithDevice( streamElem,
                                 "device.variable.info",
                                 Severity.ERROR, "Caught exception in GetNvramVariableInfo()", nse );
    }

    // There was some error above; return the partial result.
    return result;
  }

  /**
   * Null params, a missing first child, or a value that is not a boolean all leave the scope at
   * ValidOnly.
   */
  public GetNvramVariableInfo( final ListElem params ) {
    try {
      if ( params.getChild( 0 ).booleanValue() ) {
        _scope = _ALL_POSSIBLE;
      }
    }
    catch ( final Exception e ) {
      // Ignore...it will be valid only otherwise.
    }
  }
}

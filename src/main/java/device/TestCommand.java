/*
 * Builds a command with commands.newCommand, named by the first argument, and copies the following
 * name/value pairs into it. It then traces the printed command and sends it to the subject with
 * commands.sendCommand, returning that call's result.
 */
package device;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import util.Debug;

public class TestCommand extends OperationElem {
    /**
     * @param arg the command name followed by name/value pairs.
     */
    public Element eval( Element subject, ListElem arg ) {
        Element actionName = arg.getChild( 0 );
        Element commandElem = ObjectStore.callMethod( "commands", "newCommand",
                new ListElem().add( actionName ) );
        try {
            // Pairs start at index 1. For example, [act, "a", 1, "b"] sets a=1, then fails reading
            // index 4, so any exception ends the parameters while the command is still sent.
            for( int i = 1; i < arg.getNumChildren(); i += 2 ) {
                commandElem.addChild( arg.getChild( i ).stringValue(), arg.getChild( i + 1 ) );
            }
        } catch( Exception e ) {
            // an incomplete pair ends the parameters
        }
        Debug.TRACE( "log", "_testCommand:\n" + commandElem.print( actionName
                .stringValue() ) );
        return ObjectStore.callMethod( "commands", "sendCommand", new ListElem().add(
                subject ).add( commandElem ) );
    }
}

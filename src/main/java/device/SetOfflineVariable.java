package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;
import util.Parameter;

/**
 * Sets variables that can only be written while the device is offline.
 * The first argument names what to take offline; the rest are the variables
 * to set.
 */

public class SetOfflineVariable extends OperationElem
{
    /**
     * Requests the device to go offline, sets the variables once it is
     * offline, then requests it to go back online.
     */
    @Override
    public Element eval( Element subject, ListElem arg ) {
        if( ( arg == null ) || ( arg.getNumChildren() == 0 ) ) {
            throw new NoSuchElementException( "No variables specified." );
        }
        Element device = ObjectModel.getDevice( subject );
        // Removes the first argument, so only the variables to set are left in arg when it is
        // later passed to _setVariable.
        Element offlineVars = arg.removeChild( 0 );
        Element result = NullElem.getInstance();
        try {
            // The parameter is in seconds and is sent as milliseconds, so the default 30 becomes
            // "waitOffline=30000".
            int offlineTimeout = Integer.parseInt( Parameter.get( "device.offlineTimeout", "30" ) );
            Element status = ObjectStore.callMethod( device, "requestOffline", new ListElem()
                    .add( offlineVars ).add( "waitOffline=" + ( offlineTimeout * 1000 ) ) );
            try {
                if( true == status.booleanValue() ) {
                    try {
                        result = ObjectStore.callMethod( device, "_setVariable", arg );
                    } catch( NoSuchElementException setError ) {
                        // Wrapped so that a failed set is reported as an error rather than
                        // reaching the fallback below, which would set the variables a second
                        // time.
                        throw new Exception( setError.getMessage(), setError );
                    }
                }
            } finally {
                // In a finally block so that the device is always asked to go back online, even
                // when the set fails or the device never went offline.
                ObjectStore.callMethod( device, "requestOnline", new ListElem().add( offlineVars ) );
            }
            // Checked only after the online request, so that a timeout does not skip
            // requestOnline.
            if( !status.booleanValue() ) {
                throw new Exception( "The device did not go offline in the specified timeout." );
            }
        } catch( NoSuchElementException nse ) {
            // fall back to setting the variables directly
            result = ObjectStore.callMethod( device, "_setVariable", arg );
        } catch( Exception e ) {
            // Any other failure, including the timeout above, is logged and then reported as
            // NotSupportedException.
            ObjectModel.logWithDevice( device, "device", Severity.ERROR, "Unable to set offline variables.", e );
            throw new NotSupportedException( "Unable to set offline variables." );
        }
        return result;
    }
}

/*
 * Applies one batch of settings of a single setting type to one device as a task step. The
 * constructor attaches variable information to each setting and keeps the list and type for every
 * later call. evaluate looks the device up, checks that its category matches the setting type and
 * calls its setSetting method. It then marks the device through the adapter as successful, failed
 * with retries, or failed without retries. It returns a map with a "state" child and a "results"
 * child.
 */
package settingmanager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;

import services.Service;

import transport.rules.CommunicationException;

import util.ApplyMethodAdapter;
import util.Parameter;

public class SingleDeviceSetSettingTaskMethod extends ApplyMethodAdapter {

    private Element _settings;
    private String _settingType;

    public Element evaluate( Element deviceID ) {
        String id = deviceID.stringValue();
        // The state starts as the error value, so every exception path and the category mismatch
        // return RC_ERROR_ELEM.
        Element state = Service.RC_ERROR_ELEM;
        Element results = new MapElem();

        try {
            // get object
            Element manageableDevice = ObjectStore.getObject( id );
            Element device = ObjectStore.getObject( id );

            Element category = device.getChild( "category" );
            // A mismatch is treated as permanent, so the device is failed without retries rather
            // than retried later.
            if( category.stringValue().equals( _settingType ) ) {
                results = ObjectStore.callMethod( manageableDevice, "setSetting", new ListElem().add( _settings ) );

                // Any non-empty result downgrades the state to warning, yet the device is still
                // marked successful. For example, a result map holding one child gives
                // RC_WARNING_ELEM, and only an empty map gives RC_SUCCESS_ELEM.
                state = Service.RC_WARNING_ELEM;
                if( !isDeviceOffLineRequired( results ) && results.getNumChildren() == 0 ) {
                    state = Service.RC_SUCCESS_ELEM;
                }
                setSuccessful( deviceID );
            } else {
                results.addChild( "ERROR", new StringElem( "Incompatible SettingType and Device type" ) );
                setFailedNoRetries( deviceID );
            }

        } catch ( CommunicationException e ) {
            // Communication failures use setFailed so the adapter may retry, while every other
            // exception below uses setFailedNoRetries.
            results.addChild( "ERROR", new StringElem( e.getMessage() ) );
            setFailed( deviceID );
        } catch ( Exception e ) {
            results.addChild( "ERROR", new StringElem( e.getMessage() ) );
            setFailedNoRetries( deviceID );
        }

        Element returnEnvelope = new MapElem();
        returnEnvelope.addChild( "state", state );
        returnEnvelope.addChild( "results", results );
        return returnEnvelope;
    }

    /**
     * Walks the result's children and returns true on the first one equal to the offline-required
     * marker from device.Settings. It returns false for an empty result.
     */
    private boolean isDeviceOffLineRequired( Element results ) {
        ElementIterator iter = results.iterator();
        while ( iter.hasNext() ) {
            if( iter.next().equals( device.Settings._OFFLINE_REQUIRED ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param settings Element list of all settings.
     */
    public SingleDeviceSetSettingTaskMethod(String settingType, Element settings, String settingsData ) {

        // First pass: gathers the name held in each entry's "setting" child, so that
        // Settings.getDeviceSettings is called once for the whole list.
        ListElem allSettings = new ListElem();
        for( Enumeration e = settings.getChildren(); e.hasMoreElements(); ) {
            Element setting = (Element)e.nextElement();
            allSettings.add( setting.getChild( "setting" ).stringValue() );
        }
        Element deviceSettings = Settings.getDeviceSettings( settingsData, allSettings );

        for( Enumeration e = settings.getChildren(); e.hasMoreElements(); ) {
            // The try wraps each entry on its own, so a failed lookup for one setting skips only
            // that entry and the loop goes on with the rest.
            try {
                Element setting = (Element)e.nextElement();
                setting.addChild( "info", deviceSettings.getChild( setting.getChild( "setting" ).stringValue() ).getChild( "variableInformation" ) );
            } catch (Exception familyNameError) { // no variable information for this setting
            }
        }

        // The stored element is the same one the caller passed in, now carrying the added "info"
        // children.
        _settings = settings;
    
        _settingType = settingType;

        // set the number of retries.
        setNumberOfRetries( Parameter.get("settingManager.NumberOfRetries", 2) );
    }

}

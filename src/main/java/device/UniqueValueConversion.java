/*
 * Lazily builds, for one variable, a map from the global settings' integer values to this device
 * family's values. It keeps only texts that appear in both lists with different numbers, then lets
 * cacheOptionally store the map on the subject.
 */
package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;

import logging.Severity;

import util.ObjectModel;

/**
 * Maps system setting values to the device's values where they differ.
 */

public class UniqueValueConversion extends LazyEvalElem {
    /**
     * The setting type passed to the global settings lookup; the element's own name selects the
     * definition within it.
     */
    private String _settingType;
    /**
     * The variable whose family-dependent possible values are compared.
     */
    private String _variable;

    public UniqueValueConversion( ListElem arg ) {
        try {
            _settingType = arg.getChild( 0 ).stringValue();
            _variable = arg.getChild( 1 ).stringValue();
        } catch( Exception e ) {
            throw new ObjectStoreException( "device.UniqueValueConversion()", e );
        }
    }

    public Element eval( Element subject, ListElem arg ) throws ObjectStoreException {
        Element result;
        Element device = ObjectModel.getDevice( subject );
        Element values = GetVariableInfo.lookupFamilyDependentInformation( device, _variable );
        result = convertPossibleValues( device, getName(), values );
        cacheOptionally( subject, result );
        return result;
    }

    /**
     * For each device text "i.text", searches the global "j.text" entries for the same text and
     * stops at the first match. For example, global "On"=1 and device "On"=3 add the key 1 mapped
     * to 3, while equal numbers add nothing. An ObjectStoreException is logged, and the entries
     * added before it are returned.
     */
    private Element convertPossibleValues( Element device, String def, Element possibleValues ) {
        Element result = new MapElem();
        try {
            Element settings = settingmanager.Settings.getGlobalSettings( _settingType, new ListElem().add(
                    def ) ).getChild( def );
            int i = 0;
            try {
                while( true ) {
                    String possibleValue = possibleValues.getChild( i + ".text" ).stringValue();
                    int j = 0;
                    try {
                        while( true ) {
                            if( possibleValue.equals( settings.getChild( j + ".text" ).stringValue() ) ) {
                                int defaultValue = settings.getChild( j + ".value" ).intValue();
                                Element possibleValue2 = possibleValues.getChild( i + ".value" );
                                if( defaultValue != possibleValue2.intValue() ) {
                                    result.addChild( defaultValue, possibleValue2 );
                                }
                                break;
                            }
                            j++;
                        }
                    } catch( NoSuchElementException nse ) {
                        // no matching text in the global settings
                    }
                    i++;
                }
            } catch( NoSuchElementException nse ) {
                // end of list.
            }
        } catch( ObjectStoreException ose ) {
            ObjectModel.logWithDevice( device, "device.settings", Severity.ERROR,
                    "Problem setting up unique value conversion, setting=" + def, ose );
        }
        return result;
    }
}

/*
 * Writes device variables through one of two nested strategies, chosen once per instance by the
 * constructor argument. The classic strategy takes name/value pairs. It looks up family-dependent
 * information for each variable, turns display text into device values, and passes name/info/value
 * triples to the subject's "_setVariable" child. The typeless strategy takes those triples and
 * builds a master list keyed by variable name with createMasterList. It rejects read-only or
 * invalid entries, then keeps building and sending set commands while the master list still has
 * entries, merging each pass's per-variable results into one map.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * set the value of a variable.
 */

public class SetVariable extends OperationElem
{
    /**
     * The strategy picked in the constructor; every eval call is forwarded to it, so one instance
     * always uses the same interface.
     */
    private OperationElem _command;

    public SetVariable( ListElem arg ) {
        // The first argument must be a nested class's simple name, such as "ClassicInterface" or
        // "TypelessInterface", because it is appended to "device.SetVariable$"; a name with no
        // matching class makes the reflective lookup fail, and that failure is rethrown wrapped in
        // ObjectStoreException.
        String type = arg.getChild( 0 ).stringValue();
        try {
            // the argument names the nested implementation class
            _command = (OperationElem) Class.forName(
                    "device.SetVariable$" + type ).newInstance();
        } catch( Exception e ) {
            throw new ObjectStoreException( "device.SetVariable()", e );
        }
    }

    public Element eval( Element subject, ListElem arg ) throws ObjectStoreException {
        return _command.eval( subject, arg );
    }

    private static class ClassicInterface extends OperationElem {
        public Element eval( Element subject, ListElem arg ) {
            // The result is whatever the subject's "_setVariable" child returns for the converted
            // triples.
            return subject.getChild( "_setVariable", convertToTypelessInterface( ObjectModel.getDevice(
                    subject ), arg ) );
        }

        private ListElem convertToTypelessInterface( Element device, ListElem arg ) {
            ListElem result = new ListElem();
            // Reads the input two at a time as name, value. For example [A, "On", B, 5] becomes
            // [A, infoA, convertedOn, B, infoB, 5]. When the lookup or conversion throws
            // ObjectStoreException, the inner catch still sends the variable, with NullElem as
            // info and the raw value. An ObjectStoreException raised outside that inner fallback
            // is logged, and that pair is left out of the result.
            for( int i = 0 ;i < arg.getNumChildren(); i += 2 ) {
                try {
                    Element variableName = arg.getChild( i );
                    Element info;
                    Element value;
                    try {
                        Element variableInfo = GetVariableInfo.lookupFamilyDependentInformation(
                                device, variableName.stringValue() );
                        value = convertToTypelessInformation( device, variableName.stringValue(),
                                variableInfo, arg.getChild( i + 1 ) );
                        // The value was converted using the whole family entry, but only its
                        // "variableInformation" child travels on as the triple's info.
                        info = variableInfo.getChild( "variableInformation" );
                    } catch( ObjectStoreException ose ) {
                        info = NullElem.getInstance();
                        value = arg.getChild( i + 1 );
                    }
                    result.add( variableName ).add( info ).add( value );
                } catch( ObjectStoreException ose ) {
                    ObjectModel.logWithDevice( device, "device.variable.write", Severity.ERROR,
                            "Problem converting to typeless interface.", ose );
                }
            }
            return result;
        }

        /**
         * Picks a conversion from the entry's commandType: Setting converts a single text, and
         * DaylightSavingsTime converts three date fields. Any other type returns the value
         * unchanged, and so does a missing commandType, which is logged as a warning.
         */
        private Element convertToTypelessInformation( Element device, String varName,
                Element variableInfo, Element origValue ) {
            Element value = origValue;
            try {
                String type = variableInfo.getChild( "variableInformation" ).getChild(
                        "commandType" ).stringValue();
                if( type.equals( SettingConsts.SETTING ) ) {
                    value = convertSettingValue( variableInfo, value );
                } else if( type.equals( SettingConsts.DST ) ) {
                    value = convertDstValue( variableInfo, value );
                }
            } catch( ObjectStoreException ose ) {
                ObjectModel.logWithDevice( device, "device.variable.write", Severity.WARNING,
                        "Problem getting typeless information, variable=" + varName, ose );
            }
            return value;
        }

        private Element convertSettingValue( Element variableInfo, Element value ) {
            try {
                String text = value.stringValue();
                int i = 0;
                // Scans "0.text", "1.text", and onward for the value's text and returns the value
                // stored at the same index. For example, with "0.text"="Off" and "1.text"="On",
                // the input "On" stops at i=1 and returns "1.value". Running past the last entry
                // ends in the ObjectStoreException caught below.
                while( !text.equals( variableInfo.getChild( i + ".text" ).stringValue() ) ) {
                    i++;
                }
                return variableInfo.getChild( i + ".value" );
            } catch( ObjectStoreException ose ) {
                // no matching text; keep the value as given
            }
            return value;
        }

        private Element convertDstValue( Element variableInfo, Element value ) {
            // Changes the passed value in place, replacing three fields with their converted forms
            // from the matching sub-tables; Hour, Minute and Second are left as given.
            value.addChild( "Day Of Month", convertSettingValue( variableInfo.getChild(
                    "Day Of Month" ), value.getChild( "Day Of Month" ) ) );
            value.addChild( "Day Of Week", convertSettingValue( variableInfo.getChild(
                    "Day Of Week" ), value.getChild( "Day Of Week" ) ) );
            value.addChild( "Month", convertSettingValue( variableInfo.getChild( "Month" ),
                    value.getChild( "Month" ) ) );
            return value;
        }

        /**
         * The no-argument constructor that the reflective newInstance call in the SetVariable
         * constructor uses.
         */
        ClassicInterface() {}
    }

    private static class TypelessInterface extends OperationElem {
        /**
         * Rejected variables are recorded under "!" plus their name, each with one of these maps;
         * each map holds a single error flag set to Yes, and the same instance is placed in every
         * result that uses it.
         */
        private static final Element _SETTING_NOT_SUPPORTED = new MapElem();
        private static final Element _SETTING_DATA_ERROR = new MapElem();
        private static final Element _SETTING_READ_ONLY = new MapElem();
        static {
            _SETTING_NOT_SUPPORTED.addChild( "errorFlags.invalidId", SettingConsts.YES_ELEM );
            _SETTING_DATA_ERROR.addChild( "errorFlags.dataError", SettingConsts.YES_ELEM );
            _SETTING_READ_ONLY.addChild( "errorFlags.readOnly", SettingConsts.YES_ELEM );
        }

        /**
         * expecting a flat list of name, info, value triples.
         */
        public Element eval( Element subject, ListElem arg ) {
            if( ( arg == null ) || ( arg.getNumChildren() == 0 ) ) {
                throw new NoSuchElementException( "No variables specified." );
            }
            Element device = ObjectModel.getDevice( subject );
            MapElem result = new MapElem();
            Element masterList = SetVariable.createMasterList( arg );
            // Runs before any command is built, so entries it removes are never sent and their
            // error flags are already in the result.
            validateData( device, masterList, result );
            Element validList = subject.getChild( "_variables" );
            try {
                while( masterList.getNumChildren() != 0 ) {
                    MapElem commandList = new MapElem();
                    Element sendList = new MapElem();
                    ElementIterator iter = masterList.iterator();
                    while( iter.hasNext() ) {
                        String varName = iter.nextName();
                        // When no command can be added for a variable, a device whose bidiStatus
                        // is "bidiInactive" aborts the whole write with CommunicationException,
                        // which this method does not catch. Otherwise only that variable is
                        // dropped and marked not supported.
                        if( !GetVariable.addCommand( device, commandList, "setCommand",
                                5, validList, iter.next() ) ) {
                            if( device.getChild( "bidiStatus" ).stringValue().equals( "bidiInactive" ) ) {
                                throw new CommunicationException(
                                        "Ran out of management protocols and the device is bidiInactive." );
                            } else {
                                GetVariable.removeVariableFromMasterList( masterList, varName );
                                sendList.addChild( '!' + varName, _SETTING_NOT_SUPPORTED );
                            }
                        }
                    }
                    try {
                        GetVariable.sendCommands( device, commandList, sendList );
                    } finally {
                        // Merges in a finally block, so results already gathered in sendList reach
                        // the result map even when sendCommands throws. NoSuchElementException and
                        // NotSupportedException are then logged and the partial result is
                        // returned; other exceptions propagate.
                        GetVariable.mergeResults( result, sendList, masterList );
                    }
                }
            } catch( NoSuchElementException nse ) {
                ObjectModel.logWithDevice( device, "device.variable.write", Severity.ERROR,
                        "Caught exception in SetVariable()", nse );
            } catch( NotSupportedException nse ) {
                ObjectModel.logWithDevice( device, "device.variable.write", Severity.ERROR,
                        "Caught exception in SetVariable()", nse );
            }
            return result;
        }

        /**
         * Checks each entry in order: read-only comes first, then commandType. Setting, RangeCombo
         * and DST values are checked against the family's possible values, and failures are
         * recorded as data errors. Mask entries are not only checked but rewritten: their bit map
         * is replaced by a full integer computed from the device's current value.
         */
        private void validateData( Element device, Element masterList, Element commandResponse ) {
            ElementIterator mainIter = masterList.iterator();
            while( mainIter.hasNext() ) {
                String varName = mainIter.nextName();
                Element varInfo = mainIter.next();
                try {
                    Element variableInfo = varInfo.getChild( "info" );
                    if( variableInfo.getChild( "variableFlags.readOnly" ).booleanValue() ) {
                        masterList.removeChild( varName );
                        commandResponse.addChild( '!' + varName, _SETTING_READ_ONLY );
                    } else if( variableInfo.getChild( "commandType" ).stringValue().equals(
                            SettingConsts.SETTING ) ) {
                        Element possibleValues = GetVariableInfo.lookupFamilyDependentInformation( device,
                                varName );
                        if( !verifySetting( possibleValues, varInfo.getChild( "value" ) ) ) {
                            ObjectModel.logWithDevice( device, "device.variable.write", Severity.INFORMATION,
                                    "Trying to write invalid Setting information, variable=" + varName );
                            masterList.removeChild( varName );
                            commandResponse.addChild( '!' + varName, _SETTING_DATA_ERROR );
                        }
                    } else if( variableInfo.getChild( "commandType" ).stringValue().equals(
                            SettingConsts.RANGE_COMBO ) ) {
                        Element possibleValues = GetVariableInfo.lookupFamilyDependentInformation( device,
                                varName );
                        if( !verifyRangeCombo( possibleValues, varInfo.getChild( "value" ) ) ) {
                            ObjectModel.logWithDevice( device, "device.variable.write", Severity.INFORMATION,
                                    "Trying to write invalid RangeCombo information, variable=" + varName );
                            masterList.removeChild( varName );
                            commandResponse.addChild( '!' + varName, _SETTING_DATA_ERROR );
                        }
                    } else if( variableInfo.getChild( "commandType" ).stringValue().equals(
                            SettingConsts.MASK ) ) {
                        // combine the requested bits with the device's current value
                        Element newMask = varInfo.getChild( "value" );
                        // The device's current value and named bits come from the device's own
                        // getVariableInfo, not from the family-dependent lookup the other branches
                        // use.
                        Element deviceVarInfo = ObjectStore.callMethod( device, "getVariableInfo",
                                new ListElem().add( varName ) ).getChild( varName );
                        try {
                            Element newValue = generateMaskValue( device, varName, newMask,
                                    deviceVarInfo );
                            varInfo.addChild( "value", newValue );
                        } catch( NotSupportedException nse ) {
                            ObjectModel.logWithDevice( device, "device.variable.write", Severity.INFORMATION,
                                    "Trying to write invalid Mask information, variable=" + varName );
                            masterList.removeChild( varName );
                            commandResponse.addChild( '!' + varName, _SETTING_DATA_ERROR );
                        }
                    } else if( variableInfo.getChild( "commandType" )
                            .stringValue().equals( SettingConsts.DST ) ) {
                        Element possibleValues = GetVariableInfo.lookupFamilyDependentInformation( device,
                                varName );
                        if( !verifyDst( possibleValues, varInfo.getChild( "value" ) ) ) {
                            ObjectModel.logWithDevice( device, "device.variable.write", Severity.INFORMATION,
                                    "Trying to write invalid DST information, variable=" + varName );
                            masterList.removeChild( varName );
                            commandResponse.addChild( '!' + varName, _SETTING_DATA_ERROR );
                        }
                    }
                } catch( NoSuchElementException e ) {
                    // variables without the needed information are left unchecked
                }
            }
        }

        private boolean verifySetting( Element possibleValues, Element varInfo ) {
            boolean result = false;
            try {
                int newValue = varInfo.intValue();
                int index = 0;
                // Compares against "0.value", "1.value", and onward. With values 0, 1 and 2, an
                // input of 1 stops at index 1 and returns true. An input of 7 fails at "3.value"
                // and returns false, as does a value that has no integer form.
                while( ( newValue != possibleValues.getChild( index + ".value" ).intValue() ) ) {
                    index++;
                }
                result = true;
            } catch( ObjectStoreException ose ) {
                // value not among the possible values
            }
            return result;
        }

        private boolean verifyRangeCombo( Element possibleValues, Element varInfo ) {
            boolean result = false;
            // A missing start or end is not caught here and raises out of the method.
            int start = possibleValues.getChild( "start" ).intValue();
            int end = possibleValues.getChild( "end" ).intValue();
            int newValue = varInfo.intValue();
            // Bounds are inclusive. With start 0 and end 59, the value 59 passes; 60 passes only
            // if an enumerated "i.value" in the same element equals 60.
            if( ( newValue >= start ) && ( newValue <= end ) ) {
                result = true;
            }
            if( !result ) {
                result = this.verifySetting( possibleValues, varInfo );
            }
            return result;
        }

        private Element generateMaskValue( Element device, String variableName, Element maskData,
                Element variableInfo ) {
            // Starts from the device's current value and applies each named bit: true sets it with
            // OR, and false clears it with AND NOT. For example, current 0b0101 with A=0b0010 true
            // and B=0b0100 false gives 0b0111, then 0b0011. Unknown bit names are logged and
            // skipped, and if none match, NotSupportedException makes validateData record a data
            // error.
            int value = variableInfo.getChild( "current" ).getChild( "_value" ).intValue();
            Element possibleValues = variableInfo.getChild( "possibleValues" );
            ElementIterator maskIter = maskData.iterator();
            boolean aMatchIsFound = false;
            while( maskIter.hasNext() ) {
                String bitName = maskIter.nextName();
                boolean enable = maskIter.next().booleanValue();
                try {
                    int bitValue = possibleValues.getChild( bitName ).intValue();
                    aMatchIsFound = true;
                    if( enable ) {
                        value |= bitValue;
                    } else {
                        value &= ~bitValue;
                    }
                } catch( NoSuchElementException nse ) {
                    ObjectModel.logWithDevice( device, "device.variable.write", Severity.WARNING,
                            new StringBuffer().append( "Unsupported bitmask, variable=" ).append(
                                    variableName ).append( ", mask=" ).append( bitName ).append( " " )
                                    .append( enable ).toString(), nse );
                }
            }
            if( !aMatchIsFound ) {
                throw new NotSupportedException();
            }
            return new IntegerElem( value );
        }

        private boolean verifyDst( Element possibleValues, Element varInfo ) {
            boolean result = false;
            // Stops at the first failing field. Day Of Month, Day Of Week and Month must be
            // enumerated values; Hour, Minute and Second may also fall within a start/end range.
            result = verifySetting( possibleValues.getChild( "Day Of Month" ), varInfo.getChild(
                    "Day Of Month" ) );
            if( result ) {
                result = verifySetting( possibleValues.getChild( "Day Of Week" ), varInfo.getChild(
                        "Day Of Week" ) );
                if( result ) {
                    result = verifySetting( possibleValues.getChild( "Month" ), varInfo.getChild(
                            "Month" ) );
                    if( result ) {
                        result = verifyRangeCombo( possibleValues.getChild( "Hour" ), varInfo
                                .getChild( "Hour" ) );
                        if( result ) {
                            result = verifyRangeCombo( possibleValues.getChild( "Minute" ), varInfo
                                    .getChild( "Minute" ) );
                            if( result ) {
                                result = verifyRangeCombo( possibleValues.getChild( "Second" ), varInfo
                                        .getChild( "Second" ) );
                            }
                        }
                    }
                }
            }
            return result;
        }

        TypelessInterface() {}
    }

    public static Element createMasterList( ListElem arg ) {
        Element masterList = new MapElem();
        // Reads flat name, info, value triples into a map keyed by the name's string. A NullElem
        // info is left out, so validateData finds no "info" and leaves that variable unchecked.
        // Every entry starts at protocol index 0.
        for( int i = 0; i < arg.getNumChildren(); i += 3 ) {
            try {
                Element item = new MapElem();
                Element varName = arg.getChild( i );
                item.addChild( "name", varName );
                Element info = arg.getChild( i + 1 );
                if( !( info instanceof NullElem ) ) {
                    item.addChild( "info", info );
                }
                item.addChild( "value", arg.getChild( i + 2 ) );
                item.addChild( "_protocolIndex", new IntegerElem( 0 ) );
                masterList.addChild( varName.stringValue(), item );
            } catch( NoSuchElementException nse ) {
                // incomplete triple is skipped
            }
        }
        return masterList;
    }
}

/*
 * Shared names compared against a variable's commandType, the Yes/No/Disabled flag texts, and
 * prebuilt StringElem and IntegerElem instances of them; SetVariable, for example, uses YES_ELEM
 * for its error flags. Interface fields are implicitly public static final, so each element is one
 * shared instance.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.StringElem;

public interface SettingConsts {
    String STRING = "String";
    String SETTING = "Setting";
    String RANGE_COMBO = "RangeCombo";
    String MASK = "Mask";
    /**
     * The type name under which convertDstValue and verifyDst handle the date fields.
     */
    String DST = "DaylightSavingsTime";
    String FIXSTRING = "FixString";
    String CUSTOM = "Custom";
    String BYTE = "Byte";
    String WORD = "Word";
    String DWORD = "Dword";
    
    String YES = "Yes";
    String NO = "No";
    String DISABLED = "Disabled";
    
    Element STRING_ELEM = new StringElem( STRING );
    Element SETTING_ELEM = new StringElem( SETTING );
    Element RANGE_COMBO_ELEM = new StringElem( RANGE_COMBO );
    Element MASK_ELEM = new StringElem( MASK );
    Element DST_ELEM = new StringElem( DST );
    Element FIXSTRING_ELEM = new StringElem( FIXSTRING );
    Element CUSTOM_ELEM = new StringElem( CUSTOM );    
    Element BYTE_ELEM = new StringElem( BYTE );
    Element WORD_ELEM = new StringElem( WORD );
    Element DWORD_ELEM = new StringElem( DWORD );
    Element YES_ELEM = new StringElem( YES );
    Element NO_ELEM = new StringElem( NO );
    Element DISABLED_ELEM = new StringElem( DISABLED );

    Element ZERO_ELEM = new IntegerElem( 0 );
    Element ONE_ELEM = new IntegerElem( 1 );
}

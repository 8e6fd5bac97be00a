/*
 * Checks NpaTranslator in both directions against the command catalog. translateCommand turns a
 * request command's attributes into packet bytes held in an NpaManagementData. translateData turns
 * packet bytes into a response command named after the catalog entry that matched. The last test
 * feeds NpaParser a small catalog directly, to check where a syntax error is reported.
 */
package commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import commands.npaParser.NpaParser;
import commands.npaParser.ParseException;
import core.Element;
import core.IntegerElem;

import transportImpl.NpaManagementData;

/**
 * The NPA catalog (commands/npaParser/Npa.ctl) through commands.NpaTranslator:
 * requests written from command attributes, responses decoded into them.
 */
class NpaTranslatorTest
{
    /**
     * Narrows each int to a byte, so values from 0x80 to 0xFF can be written as they appear in the
     * catalog: 0xA5 (165) becomes 165 - 256 = -91.
     */
    private static byte[] bytes( int... values )
    {
        byte[] b = new byte[values.length];
        for( int i = 0; i < values.length; i++ )
            b[i] = (byte)values[i];
        return b;
    }

    /**
     * Decodes into a new empty response from the factory. Response commands are Elements, so
     * results are read with getChild.
     */
    private static Element decode( byte[] packet )
    {
        Command response = new NpaTranslator().translateData(
            CommandFactory.getInstance().newResponse(), new NpaManagementData( packet, null ), null );
        return (Element)response;
    }

    @Test
    void requestAttributesBecomeTheCatalogsBytes()
    {
        // The indexes 0 and 1 make a list of two entries. The count written before the pairs is
        // not set here, so the translator derives it from the entries.
        Command read = CommandFactory.getInstance().newRequest( "Npa.Request.LexmarkExtension.AdapterVariables.Read" );
        ((Element)read).addChild( "0.component", new IntegerElem( 1 ) );
        ((Element)read).addChild( "0.variableId", new IntegerElem( 2 ) );
        ((Element)read).addChild( "1.component", new IntegerElem( 3 ) );
        ((Element)read).addChild( "1.variableId", new IntegerElem( 4 ) );

        NpaManagementData data = (NpaManagementData)new NpaTranslator().translateCommand(
            read, new NpaManagementData( null ), null );

        // A5, length, flag (response expected), LexmarkExtension, AdapterVariables, Read,
        // then the count and the (component, variableId) pairs
        assertArrayEquals( bytes( 0xA5, 0x00, 0x09, 0x10, 0xE0, 0x02, 0x01, 2, 1, 2, 3, 4 ), data.getPacket() );
        // The request entry asks for a response, and translateCommand records that on the data
        // object it returns.
        assertTrue( data.responseExpected() );
    }

    @Test
    void namedValuesAndDefaultsAreWritten()
    {
        Command select = CommandFactory.getInstance().newRequest( "Npa.Request.PrinterConfigurationControl.SelectDeviceStatusAlerts" );
        // Only alert2 is set, and by a value name rather than a number; every other field of the
        // request is left unset.
        select.setAttribute( "alert2", "None" );

        NpaManagementData data = (NpaManagementData)new NpaTranslator().translateCommand(
            select, new NpaManagementData( null ), null );

        assertArrayEquals( bytes( 0xA5, 0x00, 0x06, 0x10, 0x03, 0x02, 0xFF, 0xFF, 0x00 ), data.getPacket() );
    }

    @Test
    void statusResponseDecodesIntoTheAttributesTheDeviceReads()
    {
        // The assertions check one cleared flag beside the set ones, so a decoder that reported
        // every flag as set would fail.
        Element status = decode( bytes( 0xA5, 0x00, 0x06, 0x00, 0x02, 0x01, 0x02, 0x01, 0x04 ) );

        assertEquals( "Npa.Response.DeviceStatus.Summary", status.stringValue() );
        assertEquals( "None", status.getChild( "flag.errorType" ).stringValue() );
        assertTrue( status.getChild( "status.powerOnInitialization" ).booleanValue() );
        assertEquals( false, status.getChild( "status.printerOffline" ).booleanValue() );
        assertTrue( status.getChild( "alert1.supplyAlert" ).booleanValue() );
        assertTrue( status.getChild( "alert2.operatorInterventionAlert" ).booleanValue() );
    }

    @Test
    void listResponseDecodesIntoIndexedAttributes()
    {
        // The assertions read count 2, then two entries of component, variableId and data. The
        // second entry's data comes back as just BB CC, so each entry's data length comes from the
        // packet.
        Element read = decode( bytes( 0xA5, 0x00, 0x0D, 0x02, 0xE0, 0x02, 0x01,
                                      2, 5, 7, 1, 0xAA, 6, 8, 2, 0xBB, 0xCC ) );

        assertEquals( "Npa.Response.LexmarkExtension.AdapterVariables.Read", read.stringValue() );
        assertEquals( "Data", read.getChild( "flag.errorType" ).stringValue() );
        assertEquals( 2, read.getChild( "count" ).intValue() );
        assertEquals( 5, read.getChild( "0.component" ).intValue() );
        assertEquals( 8, read.getChild( "1.variableId" ).intValue() );
        assertArrayEquals( bytes( 0xBB, 0xCC ), (byte[])read.getChild( "1.data" ).objectValue() );
    }

    @Test
    void unknownTrailingBytesMakeAGenericResponse()
    {
        // Bytes that match no catalog entry are kept whole under data in a Generic response rather
        // than refused.
        Element generic = decode( bytes( 0xA5, 0x00, 0x03, 0x00, 0x7F, 0x01 ) );

        assertEquals( "Npa.Response.Generic", generic.stringValue() );
        assertArrayEquals( bytes( 0x7F, 0x01 ), (byte[])generic.getChild( "data" ).objectValue() );
    }

    @Test
    void malformedCatalogLineGivesParseExceptionWithItsLine()
    {
        String catalog = "BEGIN(Npa)\n    BYTE flag = 0x10\n    BYTE = 0x01\nEND(Npa)\n";

        // The third catalog line has BYTE with no name before =, which the grammar does not
        // accept.
        ParseException e = assertThrows( ParseException.class, () -> new NpaParser( new StringReader( catalog ) ).Start() );

        // In parsers generated by JavaCC, currentToken is the last token consumed and its next is
        // the one that failed, so that token's beginLine is where the error is.
        assertEquals( 3, e.currentToken.next.beginLine );
        assertTrue( e.getMessage().contains( "line 3" ), e.getMessage() );
    }
}

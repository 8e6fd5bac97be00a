/*
 * Parses SydaVel script text into the shared ObjectStore and checks the results through
 * ObjectStore lookups, using svt-prefixed names. The first test covers a class with a field, a
 * rule that reads a class attribute, a map with hex and octal literals, object creation, a list
 * holding a map, an alias and a removal with ~. The second test checks that a syntax error is
 * traced with its line number. Definitions before the error remain, while the class containing the
 * error and everything after it in that stream are dropped. The same parser still accepts the next
 * stream.
 */
package sydavel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import core.Element;
import core.ListElem;
import core.ObjectStore;

import util.Debug;

class SydaVelTest
{
    /**
     * The empty path yields the global object, and class definitions are read from sys.class. Both
     * are resolved once, when the test class loads.
     */
    private static final Element globals = ObjectStore.getObject( "" );
    private static final Element classes = ObjectStore.getElement( "sys.class" );

    private static void parse( SydaVel sydaVel, String name, String text )
    {
        sydaVel.parseStream( name, new ByteArrayInputStream( text.getBytes() ) );
    }

    @Test
    void scriptDefinesClassObjectMapListAliasAndRemoval()
    {
        parse( new SydaVel(), "defs",
               "SvtWidget {\n" +
               "    limit = 7;\n" +
               "    ref = sydavel.rules.ClassObjectReferenceRule(\"SvtWidget\", \"limit\");\n" +
               "    cfg = [ size = 0x10, mode = 017, tmp = \"x\" ];\n" +
               "}\n" +
               "svtWidget = new SvtWidget();\n" +
               "svtList = { \"a\", \"b\", [ c = 3 ] };\n" +
               "svtAlias = aliases svtList[1];\n" +
               "svtWidget.cfg.tmp~\n" );

        Element widget = ObjectStore.getObject( "svtWidget" );
        assertTrue( ObjectStore.instanceOf( widget, "SvtWidget" ) );
        // Calling ref through the rule ClassObjectReferenceRule("SvtWidget", "limit") yields the
        // class's limit, 7.
        assertEquals( 7, ObjectStore.callMethod( "svtWidget", "ref", new ListElem() ).intValue() );
        // The hex literal 0x10 is read as 16.
        assertEquals( 16, ObjectStore.getAttribute( "svtWidget", "cfg.size" ).intValue() );
        // A leading zero makes 017 octal, which is 15.
        assertEquals( 15, ObjectStore.getAttribute( "svtWidget", "cfg.mode" ).intValue() );
        // the object got its own copy of the map: the removal left the class alone
        assertFalse( ObjectStore.getAttribute( "svtWidget", "cfg" ).hasChild( "tmp" ) );
        assertTrue( classes.getChildForGUI( "SvtWidget" ).getChildForGUI( "cfg" ).hasChild( "tmp" ) );
        // List children are addressed by index, so svtList.2 is the third element, the map [ c = 3
        // ].
        assertEquals( 3, ObjectStore.getAttribute( "svtList.2.c" ).intValue() );
        assertEquals( 3, ObjectStore.getObject( "svtList" ).getNumChildren() );    // the map took the place of its template
        assertEquals( "b", ObjectStore.getAttribute( "svtAlias" ).stringValue() );
        // The alias resolves to the same element as svtList.1, not to a copy of it.
        assertSame( ObjectStore.getObject( "svtList.1" ), ObjectStore.getAttribute( "svtAlias" ) );
    }

    @Test
    void syntaxErrorIsLoggedWithItsLineAndTheParserGoesOn()
    {
        System.setProperty( "trace.fileName", "target/granite.trace" );    // if Debug is not set up yet
        StringWriter trace = new StringWriter();
        Debug.setPrintWriter( new PrintWriter( trace, true ) );    // SydaVel traces what it logs
        try
        {
            SydaVel sydaVel = new SydaVel();
            parse( sydaVel, "bad",
                   "svtErrBefore = 1;\n" +
                   "SvtErrClass {\n" +
                   "    ok = 1;\n" +
                   "    broken = ;\n" +
                   "}\n" +
                   "svtErrAfter = 2;\n" );
            assertTrue( trace.toString().contains( "Line 4-" ), trace.toString() );
            assertTrue( globals.hasChild( "svtErrBefore" ) );
            assertFalse( classes.hasChild( "SvtErrClass" ) );
            assertFalse( globals.hasChild( "svtErrAfter" ) );

            // The same SydaVel instance parses a new stream, which shows the error did not leave
            // it unusable.
            parse( sydaVel, "next", "svtErrNext = \"n\";\n" );
            assertEquals( "n", ObjectStore.getObject( "svtErrNext" ).stringValue() );
        }
        finally
        {
            // Restores tracing to System.err, so later tests do not keep writing into this
            // StringWriter.
            Debug.setPrintWriter( new PrintWriter( System.err, true ) );
        }
    }
}

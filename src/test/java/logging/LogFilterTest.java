/*
 * Builds each filter from log.cat.* pairs, sets a WARNING severity filter and a Kept handler after
 * it, then checks what isLoggingEnabled answers and what write passes on or refuses. Category
 * names are given without the system prefix and resolve under log.cat.system. The enhanced filter
 * is also built with a base severity of ERROR in one test, and with none in the other. The plain
 * filter is checked against the same rules to show it lets no severity bypass a category.
 */
package logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The category and severity rules of the log filters (log.filter=Enhanced and the plain one). */
class LogFilterTest
{
    // Keeps what passes the filter.
    static class Kept implements LogItemHandler
    {
        /**
         * A raw Vector, so its toString gives "[a, b]", which the assertions compare against as
         * one string.
         */
        final Vector items = new Vector();
        /**
         * Keeps only category and message joined by a space; the severity is dropped, so an entry
         * reads like "services m".
         */
        public void write( LogItem item ) { items.add( item.getCategory() + " " + item.getMessage() ); }
        /**
         * Kept ends the chain, so nothing is forwarded and there is nothing to clean up.
         */
        public void add( LogItemHandler next ) { }
        public void cleanup() { }
    }

    /**
     * The categories come in pairs of name and state, each becoming log.cat.<name>; for example
     * "system", "on" sets log.cat.system=on. An odd count would throw on categories[i + 1]. The
     * WARNING severity filter set here is what makes INFORMATION fail even for a category that is
     * on.
     */
    private static LogItemFilter filter( LogItemFilter filter, Kept kept, String... categories )
    {
        Properties properties = new Properties();
        for( int i = 0; i < categories.length; i += 2 )
            properties.setProperty( "log.cat." + categories[i], categories[i + 1] );
        filter.setCatFilter( properties );
        filter.setSevFilter( Severity.WARNING );
        filter.add( kept );
        return filter;
    }

    /**
     * Every item carries the message "m", so a kept entry is "<category> m".
     */
    private static LogItem item( String category, Severity severity )
    {
        LogItem item = LogItemPool.getLogItem();
        item.setCategory( category );
        item.setSeverity( severity );
        item.setMessage( "m" );
        return item;
    }

    @Test
    void enhancedFilterPassesTheBaseSeverityAndChecksTheCategoryAboveIt() throws Exception
    {
        Kept kept = new Kept();
        // ERROR is passed as the enhanced filter's base severity.
        LogItemFilter filter = filter( new LogItemEnhancedFilterImpl( Severity.ERROR ), kept,
                                       "system", "on", "system.device", "off", "system.services", "on" );

        // device is off through system.device, yet ERROR is still enabled, while WARNING on the
        // same category is not.
        assertTrue( filter.isLoggingEnabled( Severity.ERROR, "device" ) );
        assertFalse( filter.isLoggingEnabled( Severity.WARNING, "device" ) );
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "services" ) );
        // services is on, but INFORMATION is below the WARNING severity filter.
        assertFalse( filter.isLoggingEnabled( Severity.INFORMATION, "services" ) );

        filter.write( item( "services", Severity.WARNING ) );
        // A filtered item makes write throw LogFilteredException rather than drop it quietly, so
        // only the services item reaches kept.
        assertThrows( LogFilteredException.class, () -> filter.write( item( "device", Severity.WARNING ) ) );
        assertEquals( "[services m]", kept.items.toString() );
    }

    @Test
    void deferredAndUnknownCategoriesFollowTheirParentAndAnUnknownOneIsReportedOnce()
    {
        Kept kept = new Kept();
        LogItemFilter filter = filter( new LogItemEnhancedFilterImpl(), kept,
                                       "system", "on", "system.device", "off", "system.device.ping", "deferred",
                                       "system.device.refine", "on" );

        // ping is deferred, so it takes the state of its parent device, which is off.
        assertFalse( filter.isLoggingEnabled( Severity.WARNING, "device.ping" ) );
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "device.refine.name" ) );
        // refine.name has no entry of its own and follows refine, which is on; asking twice must
        // still give only one report.
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "device.refine.name" ) );
        // The unknown-category report travels the same handler chain as ordinary items, with the
        // full property key as its category.
        assertEquals( "[log.cat.system.device.refine.name An unknown category was encountered.]", kept.items.toString() );

        // Switching device on at run time changes the answer for its deferred child ping.
        filter.setCategoryState( "device", LogCatState.ON );
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "device.ping" ) );
        // A null category is accepted here without an exception.
        filter.setCategoryState( null, LogCatState.DEFERRED );
        filter.setCategoryState( "device", LogCatState.DEFERRED );
        // With device itself deferred, ping follows device, and device follows system, which is
        // on.
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "device.ping" ) );
    }

    @Test
    void plainFilterHasNoBaseSeverity()
    {
        LogItemFilter filter = filter( new LogItemFilterImpl(), new Kept(),
                                       "system", "on", "system.device", "off", "system.services", "on" );

        // Without a base severity, even CRITICAL is refused for the category that is off.
        assertFalse( filter.isLoggingEnabled( Severity.CRITICAL, "device" ) );
        assertTrue( filter.isLoggingEnabled( Severity.WARNING, "services" ) );
        assertFalse( filter.isLoggingEnabled( Severity.INFORMATION, "services" ) );
    }
}

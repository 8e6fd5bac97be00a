package device.lexPrintServer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import java.util.ArrayList;
import java.util.Iterator;

import logging.Severity;
import logging.log;

import util.ObjectModel;

/**
 *  The GetScannerInformation class is an OperationElem that searches
 *  through the list of known scanner types and returns
 *  the model-specific data relevant for the scanner at hand. 
 *  This is done by the initializePatterns() and findScannerInfoForDevice() 
 *  methods.
 */

public class GetScannerInformation extends OperationElem 
{
    // Shared regex compiler and matcher, and the lazily loaded scanner patterns.
    private static PatternsSeparator _patterns = null; 

    /**
     * The patterns are loaded once and kept in a static field shared by every instance. Changes to
     * ScannerNames after the first call are not picked up.
     */
    public final Element eval(Element objectModel, ListElem parameters) {
        // If the patterns have never been initialized, do so now.
        if (_patterns == null) {
            initializePatterns();
        }
        Element deviceModel = ObjectModel.getDevice(objectModel);
        // Find and return the information for the scanner in question.
        Element scannerInfoElem = findScannerInfoForDevice(deviceModel);
        return (scannerInfoElem);
    }

    // Fills our _patterns field with the patterns from the ScannerNames
    // object, segregated into old (scanner name) and new (family ID) patterns.
    final void initializePatterns() {
        // oldPatterns must come from _scannerNames and newPatterns from _scannerFamilyIds.
        // findScannerInfoForDevice matches scanner names against the first and family IDs against
        // the second.
        _patterns = new PatternsSeparator();
        loadPatterns(_patterns.oldPatterns, "_scannerNames");
        loadPatterns(_patterns.newPatterns, "_scannerFamilyIds");
    }

    // Compiles every pattern in the given section of ScannerNames.
    // Patterns that fail to compile are logged under the "graphics"
    // category and skipped.
    final void loadPatterns(ArrayList _patternsToLoad, String sectionName) {
	// Each entry's pattern child holds the expression to match.
	ElementIterator patternIterator = 
	    ObjectStore.getObject("ScannerNames").getChild(sectionName).iterator();

	Element currentPopup = null;
	String patternToken = null;

        // Entries are added in list order, and performScannerMatch returns the first match. An
        // earlier, broader pattern therefore hides later ones.
        while (patternIterator.hasNext()) {
            currentPopup = patternIterator.next();
	    // Load pattern.
	    patternToken = currentPopup.getChild("pattern").stringValue();

	    // Patterns compile case-insensitively. The whole ScannerNames entry is stored as the match
	    // data, not just its pattern child.
	    try {
		// Each value in the list is a ScannerPattern, which
		// contains both the pattern and its matching information.
                _patternsToLoad.add(new ScannerPattern(
                    new Perl5Compiler().compile(patternToken, Perl5Compiler.CASE_INSENSITIVE_MASK), 
                    currentPopup));
	    } catch (MalformedPatternException m) {
		// Log it and skip the pattern.
		log.write("graphics", Severity.ERROR, "Bad scanner name expression", m);
	    } 
	}  // End of while loop for adding all valid patterns to our array.
    }


    // Searches through the ScannerPatterns until the scanner in question
    // is found. If it is found, return the data from the matching
    // ScannerPattern. Otherwise, return an empty MapElem.
    final Element findScannerInfoForDevice(Element deviceData) {
        Element patternData = null;
        // Without the scanning capability the result is an empty MapElem, never null.
        if (!hasScanner(deviceData)) {
            patternData = new MapElem();
        } else if (supportsFamilyId(deviceData)) { // new FamilyId search
            // A family ID is preferred whenever scsiSettings has one. The name search is only a
            // fallback.
            String scannerID =
                deviceData.getChild("configuration").
                getChild("scsiSettings").
                getChild("scannerFamilyID").toString();
            patternData = performScannerMatch(deviceData,
                                              _patterns.newPatterns,
                                              scannerID,
                                              "_scannerFamilyIds");
        } else { // No family ID - search by scanner name.
            String scannerName = deviceData.getChild("scannerName").toString();
            patternData = performScannerMatch(deviceData,
                                              _patterns.oldPatterns,
                                              scannerName,
                                              "_scannerNames");
        } 
        return patternData;
    }

    /**
     * A missing capabilities or scanning child counts as no scanner.
     */
    final boolean hasScanner(Element deviceData) {
        boolean scannerPoweredOn = false;
        try {
            scannerPoweredOn = deviceData.getChild("capabilities").getChild("scanning").booleanValue();
        } catch (NoSuchElementException e) {
            // Treat a missing capability as no scanner.
        }
        return (scannerPoweredOn);
    }

    // Check to see if the scanner supports a family ID. If it does,
    // return true, otherwise return false.
    final boolean supportsFamilyId(Element deviceData) {
        // Tests only that scannerFamilyID is present, not its value.
        boolean supports = 
            deviceData.getChild("configuration")
            .getChild("scsiSettings")
            .hasChild("scannerFamilyID");
        return supports;
    }

    // Returns the data of the first pattern that matches, or an empty
    // MapElem if none does.
    final Element performScannerMatch(Element deviceData, ArrayList patterns,
                                      String patternToMatch, String category) {
        Element patternData = new MapElem();
        ScannerPattern currentPattern = null;
        Iterator patternIterator =  patterns.iterator();
        boolean matchNotFound = true;
        // Perl5Matcher.matches requires the pattern to match the whole string, not a substring.
        // The loop stops at the first match, and when nothing matches the empty MapElem is
        // returned.
        while (matchNotFound && patternIterator.hasNext()) {
            currentPattern = (ScannerPattern)patternIterator.next();
            if ( new Perl5Matcher().matches(patternToMatch, currentPattern.pattern) ) {
                patternData = currentPattern.data;
                matchNotFound = false;
            }
        }
        return (patternData);
    }

    private static class PatternsSeparator {
        public ArrayList oldPatterns = new ArrayList();
        public ArrayList newPatterns = new ArrayList();
        // Empty constructor. No data initialization needs to occur.
        public PatternsSeparator() {
        }
    }
    
    // Pairs a compiled pattern with the scanner data it selects.
    private class ScannerPattern {
        Pattern pattern;
        Element data;
        ScannerPattern(Pattern patternToMatch, Element dataForPattern) {
            pattern = patternToMatch;
            data = dataForPattern;
        }
    }
}

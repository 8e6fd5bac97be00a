/*
 * Reshapes an Element tree according to a spec and provides other tree utilities.
 * transformElementTree drives a depth-first walk. For each node, recurseNode finds its spec entry
 * with getData, optionally converts or looks up its value, and storeInTargetTree writes the result
 * at a dotted target path whose segments may hold macros that resolveMacros expands. A final pass
 * moves the entries listed under "_replaceNameWithValue" to new names. selectiveExternalize copies
 * out only the branches a spec names, and mergeTreeData copies one tree into another under
 * insert/replace flags.
 */
package util;

import core.DataElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.StringElem;

import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

public class DataManipulation {

    /**
     * The root is visited with an empty fullName, so a root child "ifs" gets ".ifs" and its child
     * "a" gets ".ifs.a". exact is queried with that dotted string as is, while pattern matching
     * ignores the leading dot because StringTokenizer skips empty tokens.
     */
    public static Element transformElementTree(Element source, Element spec, Element context) {
        // recurse down "source"
        // look in spec.exact and spec.pattern for mapping
        // options: rename; convert_value

        MapElem target = new MapElem();

        recurseNode(source, target, spec.getChild("exact"), spec.getChild("pattern"), context, "");
        // Runs only after the whole walk, because the "_replaceNameWithValue" branch of target is
        // filled by storeInTargetTree as nodes are visited.
        replaceNamesWithValues(target);
        return target;
    }

    private static void recurseNode(
        Element node, 
        Element target, 
        Element exact, 
        Element pattern, 
        Element context, 
        String fullName) {
        // look up node name
        try {
            // Throws when neither exact nor pattern covers fullName. The outer catch then stores
            // nothing for this node, yet its children are still visited below.
            Element data = getData(exact, pattern, fullName);
            String toName;
            try {
                // When getting "transform" raises NotSupportedException, the entry's own string
                // value is taken as the dotted target path.
                toName = data.getChild("transform").stringValue();
            }
            catch (NotSupportedException e) {
                toName = data.stringValue();
            }
            Element newNode = node;
            // Convert from nonterminal to a string containing its name.
            if (node instanceof NonterminalElem) {
                // A nonterminal is stored as its own name, so the conversion and lookup below work
                // on that name string.
                newNode = new StringElem(node.getName());
            }
            // perform any needed conversions
            try {
                Element conversions = data.getChild("convert");
                try {
                    // The current string value picks a replacement from the "convert" map, e.g.
                    // convert {up: 1, down: 2} turns "up" into 1. An unknown value falls back to
                    // "_default", and if that is missing too, newNode becomes null.
                    newNode = conversions.getChild(newNode.stringValue());
                }
                catch (Exception e) {
                    try {
                        log.write("objectModel",
                            Severity.INFORMATION,
                            new StringBuffer().append("recurseNode() --conversion").append("\nfullName = ").append(fullName).append("\nlooking for ").append(newNode.stringValue()).append("\ntrying default value.").toString()
                            );
                        newNode = conversions.getChild("_default");
                    }
                    catch (Exception f) {
                        log.write("objectModel", 
                            Severity.ERROR, 
                            new StringBuffer("recurseNode() --conversion").append("\nfullName = ").append(fullName).append("\nlooking for ").append(newNode.stringValue()).toString()
                            );
                        newNode = null;
                    }
                }
            }
            catch (NoSuchElementException e) {}
            catch (NotSupportedException e) {}
            // perform any needed db lookups
            try {
                String lookupNode = data.getChild("lookup").stringValue();
                try {
                    // Macros in the lookup expression, such as %thisValue(), are expanded with
                    // this node's path and value before ObjectStore evaluates it against context.
                    // On failure the fallback is data's own "_default", not the one under
                    // "convert".
                    newNode = ObjectStore.evalElement(context, resolveMacros(lookupNode, fullName, newNode.stringValue()));
                }
                catch (Exception e) {
                    try {
                        ObjectModel.logWithDevice(context,
                            "objectModel",
                            Severity.INFORMATION,
                            new StringBuffer().append("recurseNode() --conversion").append("\nfullName = ").append(fullName).append("\nlooking for ").append(newNode.stringValue()).append("\ntrying default value.").toString()
                            );
                        newNode = data.getChild("_default");
                    }
                    catch (Exception f) {
                        if (newNode.stringValue().equals("255") || newNode.stringValue().equals("65535")) {
                            // suppress logging of unset values
                        }
                        else {
                            ObjectModel.logWithDevice(context,
                                "objectModel", 
                                Severity.ERROR, 
                                new StringBuffer("recurseNode() --lookup").append("\nfullName = ").append(fullName).append("\nvalue = ").append(newNode.stringValue())
                                    .toString()
                                );
                        }
                        newNode = null;
                    }
                }
            }
            catch (NoSuchElementException e) {}
            catch (NotSupportedException e) {}
            // write data to target
            storeInTargetTree(target, newNode, toName, fullName);
        }
        catch (Exception f1) {}
        // Only nonterminals are descended into, whether or not the node itself was stored. Each
        // child's path is fullName plus "." and its local name.
        if (node instanceof NonterminalElem) {
            ElementIterator thisIt = node.iterator();
            while (thisIt.hasNext()) {
                String localName = thisIt.nextName();
                recurseNode(thisIt.next(), target, exact, pattern, context, new StringBuffer().append(fullName).append(".").append(localName).toString());
            }
        }
    }

    /**
     * Writes data into target at toName, a dotted path whose last segment is the leaf name and
     * whose earlier segments are maps, created when missing. Each segment is macro-expanded, e.g.
     * toName "ports.%parentName(1).state" with fullName ".ifs.3.status" stores under ports, then
     * 3, then state.
     */
    private static void storeInTargetTree(
        Element target, 
        Element data, 
        String toName, 
        String fullName) {
        String value = data.stringValue();
        String childDevName = toName.substring(toName.lastIndexOf('.') + 1);
        String dataName = resolveMacros(childDevName, fullName, value);
        StringTokenizer tokens = new StringTokenizer(toName, ".");
        // The last token is the leaf, so only the first countTokens()-1 segments are walked. A
        // toName without dots stores straight under target.
        int tokenCount = tokens.countTokens() - 1;
        Element targetLoc = target;
        for (int i = 0; i < tokenCount; i++) {
            String mapName = resolveMacros(tokens.nextToken(), fullName, value);
            try {
                targetLoc = targetLoc.getChild(mapName);
            }
            catch (Exception e) {
                Element newMap = new MapElem();
                targetLoc.addChild(mapName, newMap);
                targetLoc = newMap;
            }
        }
        targetLoc.addChild(dataName, data);
    }

    /**
     * Returns the spec entry for fullName. An exact key wins; otherwise it returns the first
     * pattern, in iteration order, with the same number of dot-separated segments where each
     * segment equals the path's segment or is "*". E.g. ".ifs.*.status" matches ".ifs.3.status"
     * but not ".ifs.3.status.x". Throws NoSuchElementException when nothing matches.
     */
    private static final Element getData(
        Element exact, 
        Element pattern, 
        String fullName) {
        try {
            return exact.getChild(fullName);
        }
        catch (NoSuchElementException e) {}
        ElementIterator patternIt = pattern.iterator();
        while (patternIt.hasNext()) {
            boolean match = true;
            String candidate = patternIt.nextName();
            Element data = patternIt.next();
            StringTokenizer fullNameTokens = new StringTokenizer(fullName, ".");
            StringTokenizer candidateTokens = new StringTokenizer(candidate, ".");
            if (fullNameTokens.countTokens() != candidateTokens.countTokens()) {
                continue;
            }
            while (fullNameTokens.hasMoreElements() && match) {
                String fullNamePiece = fullNameTokens.nextToken();
                String candidatePiece = candidateTokens.nextToken();
                if (candidatePiece.equals("*") || candidatePiece.equals(fullNamePiece)) {
                    match = true;
                }
                else {
                    match = false;
                }
            }
            if (match) {
                return data;
            }

        }
        throw new NoSuchElementException();
    }

    /**
     * Expands macros in one path segment. The last '%' splits the string: the text before it is
     * expanded recursively and the macro at it is applied, so macros are handled right to left.
     * Only "%parentName(n)" and "%thisValue()" are recognised; with value "7", "%thisValue()_rx"
     * becomes "7_rx", and any other text after a '%' is kept as written.
     */
    private static String resolveMacros(
        String name, 
        String fullName, 
        String value) {
        int pos = name.lastIndexOf('%');
        switch (pos) {
            case -1: {
                return name;
            }
            case 0: {
                if (name.startsWith("%parentName(")) {
                    // Walks up n levels in fullName. For ".ifs.3.status", n=0 yields "status"; n=1
                    // moves devEnd to the dot before "status" and parEnd past the previous dot,
                    // yielding "3". Text after ')' is appended unchanged.
                    int end = name.indexOf(')', "%parentName(".length());
                    int numLevels = Integer.valueOf(
                        name.substring("%parentName(".length(), end)).intValue();
                    int devEnd = fullName.length();
                    int parEnd = fullName.lastIndexOf('.') + 1;
                    for (int i = 0; i < numLevels; i++) {
                        devEnd = parEnd - 1;
                        parEnd = fullName.lastIndexOf('.', devEnd - 1) + 1;
                    }
                    return new StringBuffer().append(fullName.substring(parEnd, devEnd)).append(name.substring(end + 1)).toString();
                }
                else if (name.startsWith("%thisValue()")) {
                    return new StringBuffer().append(value).append(name.substring("%thisValue()".length())).toString();
                }
                else return name;
            }
            default: {
                return new StringBuffer()
                    .append(resolveMacros(name.substring(0, pos), fullName, value))
                    .append(resolveMacros(name.substring(pos), fullName, value)).toString();
            }
        }
    }

    /**
     * Removes the "_replaceNameWithValue" branch from root and uses it to rename entries elsewhere
     * in root. Any failure, including a missing branch, ends the pass silently and leaves renames
     * already made in place.
     */
    private static void replaceNamesWithValues(Element root) {
        try {
            Element dirtList = root.removeChild("_replaceNameWithValue");
            recurseReplaceNamesWithValues(root, dirtList);
        }
        catch (Exception e) {}
    }

    private static void recurseReplaceNamesWithValues(
        Element root, 
        Element dirtList) {
        ElementIterator it = dirtList.iterator();
        while (it.hasNext()) {
            String dirtName = it.nextName();
            Element cleanName = it.next();
            // A map entry mirrors a map in root, so the walk descends into root's same-named
            // child. A leaf entry moves root's child dirtName to the name given by the leaf's
            // string value.
            if (cleanName instanceof MapElem) {
                recurseReplaceNamesWithValues(root.getChild(dirtName), cleanName);
            }
            else {
                Element dataValue = root.removeChild(dirtName);
                root.addChild(cleanName.stringValue(), dataValue);
            }
        }
    }

    /**
     * Builds a new map holding only the branches of root that spec names. A NullElem in spec takes
     * the whole child through externalize(null); a nested spec recurses. Keys missing in root are
     * skipped, as are children that raise NotSupportedException.
     */
    public static Element selectiveExternalize(Element root, Element spec) {
        Element output = new MapElem();
        ElementIterator specIt = spec.iterator();
        while (specIt.hasNext()) {
            String key = specIt.nextName();
            Element subSpec = specIt.next();
            try {
                Element child = root.getChild(key);
                if (subSpec instanceof NullElem) {
                    output.addChild(key, child.externalize(null));
                }
                else {
                    output.addChild(key, selectiveExternalize(child, subSpec));
                }
            }
            catch (NoSuchElementException e) {}
            catch (NotSupportedException e) {}
        }
        return output;
    }

    /**
     * Copies src into dest. Data leaves are added when replace is true or dest lacks the name.
     * Nonterminal branches merge into dest's map of the same name; when that is absent they go
     * into a new map if insert is true and are dropped otherwise. A same-named non-map in dest
     * raises IllegalArgumentException, with earlier entries already merged.
     */
    public static void mergeTreeData(Element dest, Element src, boolean insert, boolean replace) {
        ElementIterator nodeIt = src.iterator();
        while (nodeIt.hasNext()) {
            String name = nodeIt.nextName();
            Element node = nodeIt.next(null);
            if (node instanceof DataElem) {
                if (replace) {
                    dest.addChild(name, node);
                }
                else {
                    try {
                        dest.getChild(name);
                    }
                    catch (NoSuchElementException e) {
                        dest.addChild(name, node);
                    }
                }
            }
            else {
                try {
                    Element nextDest = dest.getChild(name);
                    if (nextDest instanceof MapElem) {
                        mergeTreeData(nextDest, node, insert, replace);
                    }
                    else {
                        // nonterminal type mismatch
                        throw new IllegalArgumentException();
                    }
                }
                catch (NoSuchElementException e) {
                    if (insert) {
                        Element newDest = new MapElem();
                        dest.addChild(name, newDest);
                        mergeTreeData(newDest, node, insert, replace);
                    }
                }
            }
        }
    }

}

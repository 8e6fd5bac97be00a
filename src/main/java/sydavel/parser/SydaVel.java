/*
 * Parses script text with the generated parser and passes the resulting tree and the raw text to
 * each registered remote listener. The listener list is static, so all instances share it. Each
 * instance owns its own parser, built from a system-class element and a globals element.
 */
package sydavel.parser;

import antlr.Parser;
import antlr.ANTLRException;

import core.Element;
import core.ObjectStore;
import core.StringElem;

import sydavel.rmi.RMISydaVelListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Debug;

public class SydaVel {
	
	private static Vector _sydaVelListeners = new Vector();

	private SydaVelParser _sydaVelParser = null;

	public void parseStream(String src, ByteArrayInputStream bais) {
		try {
			// A new lexer is attached for every stream, so the same parser is reused from call to
			// call.
			_sydaVelParser.setLexer(new SydaVelLexer(bais));
			_sydaVelParser.grammerUnit();
			Enumeration e = enumerateListeners();
			ASTNode ast = (ASTNode)((Parser)_sydaVelParser).getAST();
			StringElem stream = null;
			// The lexer has consumed the stream, so it is reset and read again, but only if a
			// listener will receive it.
			if (e.hasMoreElements()) {
				stream = getStreamData(bais);
			}
			while (e.hasMoreElements()) {
				RMISydaVelListener obj = (RMISydaVelListener)e.nextElement();
				try {
					obj.notify(src, stream, ast);
				} catch (RemoteException rex) {
					log.write("sydavel",Severity.ERROR,"parseStream: " + rex.toString());
					Debug.TRACE("log",rex.toString());
				}
			}
		} catch (ANTLRException pex) {
			// For the selected-text label, the script itself is logged, because the label does not
			// show which text failed.
			String scriptSrc = src.equals("<selected text>") ? getStreamData(bais).stringValue() : src;
			log.write("sydavel",Severity.ERROR,scriptSrc + ": " + pex.toString());
			Debug.TRACE("log",scriptSrc + ": " + pex.toString());
		}
	}
	
	private StringElem getStreamData(ByteArrayInputStream bais) {
		bais.reset();
		byte[] byteArr = new byte[bais.available()];
		int byteCount = bais.read(byteArr, 0, byteArr.length);
		String streamContents = new String(byteArr, 0, byteCount);
		return new StringElem(streamContents);
	}
	
	public static void addListener(RMISydaVelListener obj) {
		synchronized (_sydaVelListeners) {
			_sydaVelListeners.addElement(obj);
		}
	}
	
	public static void removeListener(RMISydaVelListener obj) {
		synchronized (_sydaVelListeners) {
			_sydaVelListeners.removeElement(obj);
		}
	}
	
	public static Enumeration enumerateListeners() {
		Enumeration results = null;
		// Only creating the enumeration is locked; callers iterate over it outside the lock.
		synchronized (_sydaVelListeners) {
			results = _sydaVelListeners.elements();
		}
		return results;
	}

	public SydaVel() {
		// Values from the resource named by the ObjectStore.properties system property take
		// precedence over system properties. Any loading error is ignored, and lookups then fall
		// back to system properties and finally to the literal defaults.
		Properties props = new Properties(System.getProperties());
		String fname = System.getProperty("ObjectStore.properties");
		try {
			InputStream is = ClassLoader.getSystemResourceAsStream(fname);
			props.load(is);
		} catch (Exception ex) {
		}
		String sysClassRootName = props.getProperty("ObjectStore.classLocation", "sys.class");
		String globalsRootName = props.getProperty("ObjectStore.globalsLocation", "globals");

		_sydaVelParser = new SydaVelParser(ObjectStore.getElement(sysClassRootName), ObjectStore.getElement(globalsRootName));
	}
	
	public SydaVel(Element sys_class, Element globals) {
		_sydaVelParser = new SydaVelParser(sys_class, globals);
	}
}

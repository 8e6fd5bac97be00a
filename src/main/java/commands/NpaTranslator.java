/*
 * Translates between Command objects and NPA management data by walking a single parse tree, built
 * from the Npa.ctl resource, with different visitors that each receive the translator itself.
 * translateCommand and translateData store the command, the data and the device in instance
 * fields. The getters and encoding helpers read those fields back while the tree is walked. The
 * parse tree is static and shared by every instance, and it is built when the class loads.
 */
package commands;

import commands.npaParser.ASTStart;
import commands.npaParser.NpaBufferVisitor;
import commands.npaParser.NpaCommandVisitor;
import commands.npaParser.NpaParser;
import commands.npaParser.NpaStackVisitor;
import commands.npaParser.ParseException;
import commands.npaParser.PrintCommandsVisitor;
import commands.npaParser.SimpleNode;

import core.Element;
import core.ListElem;
import core.ObjectStore;

import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import transport.ManagementData;

import transportImpl.NpaManagementData;

import util.Debug;

public class NpaTranslator implements Translator {
	private static final String _parserName =
		"commands/npaParser/Npa.ctl";

    /**
     * The stack is per instance and is not emptied by the translate methods.
     */
    private Stack _stack = new Stack();
    private static NpaParser _parser;
    private static ASTStart _startNode;
    private static Object _initMutex = new Object();
    private Command _command;
    private NpaManagementData _data;
	private Object _deviceId;

    /**
     * Rebuilds the shared tree under _initMutex. A missing resource exits the process with status
     * 1, while a parse error is only dumped and leaves _startNode null.
     */
    public static void initializeParser() {
        synchronized(_initMutex) {
            _parser = null;
            _startNode = null;

            InputStream catalog = 
                ClassLoader.getSystemResourceAsStream(_parserName);
            if (catalog == null) {
                Debug.TRACE("log", 
                            "File " + _parserName + " not found.");
                System.exit(1);
            }
            _parser = new NpaParser(catalog);
            try {
                _startNode = _parser.Start();
            }
            catch (ParseException pe) {
                Debug.DUMP("log", pe);
            }
        }
    }

    static {
        initializeParser();
    }
	
    public ManagementData translateCommand(Command command,
                                           ManagementData data, 
                                           Object deviceConfig) {
        _command = command;
        _data = (NpaManagementData)data;
		_deviceId = deviceConfig;
		NpaCommandVisitor visitors = new NpaCommandVisitor();
        // The command visitor walks the whole tree first. The stack's bottom item, the earliest
        // pushed, is then cast to a node and used as the place to start building, so the stack
        // must not be empty or firstElement throws.
        _startNode.jjtAccept(visitors, this);
        NpaStackVisitor visitor = new NpaStackVisitor();
        Vector v = stackToVector();
		//
		// Build the command
		//
        SimpleNode n = (SimpleNode)v.firstElement();
        n.jjtAccept(visitor, this);

        return _data;
    }

    public Command translateData(Command command,
                                 ManagementData data,
                                 Object deviceConfig) {
        _command = command;
        _data = (NpaManagementData)data;
		_deviceId = deviceConfig;

        // Unlike translateCommand, the buffer visitor runs over the tree directly without using
        // the stack.
        NpaBufferVisitor visitor = new NpaBufferVisitor();
        _startNode.jjtAccept(visitor, this);
        
        return _command;
    }

    //
    // Methods for the stack
    //
    public Object stackPush(Object item) {
        return _stack.push(item);
    }

    public Object stackPop() {
        return _stack.pop();
    }

    public boolean stackEmpty() {
        return _stack.empty();
    }

    public Vector stackToVector() {
        // Returns the stack itself, not a copy, since Stack extends Vector; the Vector order runs
        // from the bottom of the stack to the top.
        return _stack;
    }

    public void setCommand(Command m) {
        _command = m;
    }
    
    public Command getCommand() {
        return _command;
    }

    public NpaManagementData getData() {
        return _data;
    }

	/**
	 * The encoding helpers require the device given to the last translate call to be an Element.
	 * They ask that device to do the work for the "general" encoding.
	 */
	public String getEncoding() {
		Element obj = (Element)_deviceId;
		Element encoding = (Element)ObjectStore.callMethod(obj, "getEncoding", new ListElem().add("general"));
		return encoding.stringValue();
	}

	public String encodeString(byte[] input) {
		Element obj = (Element)_deviceId;
		Element result = (Element)ObjectStore.callMethod(obj, "encodeString", new ListElem().add(input).add("general"));
		return result.stringValue();
	}

	public byte[] encodeByteArray(String input) {
		Element obj = (Element)_deviceId;
		Element result = (Element)ObjectStore.callMethod(obj, "encodeByteArray", new ListElem().add(input).add("general"));
		return (byte[])result.objectValue();
	}

	/**
	 * Prints the commands held in the shared parse tree by walking it with PrintCommandsVisitor.
	 */
	public static void main(String[] args) {
		PrintCommandsVisitor visitor = new PrintCommandsVisitor();
		_startNode.jjtAccept(visitor, null);
    }
}

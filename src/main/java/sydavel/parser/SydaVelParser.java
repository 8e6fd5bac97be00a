/*
 * Parses a definitions language with two tokens of lookahead and, while matching, builds both an
 * AST and a live tree of Element objects. grammerUnit is the entry point. It loops over top-level
 * statements that do one of three things: define classes under the class-element root, define or
 * edit objects under the object-element root, or register start-up and shut-down operations. It
 * then wraps everything under one DEFINITIONS node. Each rule method leaves its subtree in the
 * inherited returnAST field, which the caller reads right after the call. Element side effects run
 * only while inputState.guessing is zero, so trial lookahead changes nothing. The element roots
 * come from the two-argument constructor, and setLexer must supply tokens before parsing.
 */
package sydavel.parser;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import core.AliasElem;
import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.MetaCompositeElement;
import core.MetaElement;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.OperationElem;
import core.PersistentElem;
import core.SemaphoreElem;
import core.StringElem;
import core.TransientElem;

import sydavel.rmi.RMISydaVelListener;
import sydavel.rules.SystemRuleRegistration;

import java.rmi.RemoteException;
import java.util.Enumeration;

public class SydaVelParser extends LLkParser
       implements SydaVelTokenTypes
 {

	/**
	 * Root under which every class definition is registered by its qualified name. classDefinition
	 * adds and removes entries here, and getClassElement resolves "extends" targets and "new"
	 * types from it. Only the two-element constructor sets it; the other constructors leave it
	 * null.
	 */
	private Element _classElements = null;
	/**
	 * Root of object instances. objectDefinition and objectAlias navigate down from it, and
	 * systemMethods expects it to hold children named "SystemStartUp" and "SystemShutDown" that
	 * are SystemRuleRegistration instances.
	 */
	private Element _objectElements = null;
	
	/**
	 * Wraps the token source in a fresh TokenBuffer and replaces any earlier one. This is required
	 * after the two-element constructor, which starts with a null buffer, and it lets one parser
	 * be pointed at a new input.
	 */
	public void setLexer(TokenStream tokenizer) {
		setTokenBuffer(new TokenBuffer(tokenizer));
	}
		
	/**
	 * Resolves a class by its full qualified text, such as "Shop.Item", with a single
	 * getChildForGUI call on the class root rather than a walk segment by segment. What comes back
	 * for an unknown name is decided by Element.
	 */
	private Element getClassElement(String name) {
		return _classElements.getChildForGUI(name);
	}
	
	/**
	 * Sends the named element to every listener from SydaVel.enumerateListeners, each getting its
	 * own ExternalizedElement wrapper. A RemoteException from one listener is dropped so the loop
	 * still reaches the remaining ones. Called when a member path ends with ';', passing only the
	 * last path segment as the name.
	 */
	public void writeElement(String name, Element element) {
		Enumeration listeners = SydaVel.enumerateListeners();
		while (listeners.hasMoreElements()) {
			RMISydaVelListener listener = (RMISydaVelListener)listeners.nextElement();
			try {
				listener.writeExternalizedElement(new ExternalizedElement(name, element));
			}
			catch (RemoteException ex) {}
		}
	}
	
	/**
	 * Instantiates an operation class by reflection. It loads className and, only if that class is
	 * assignable to OperationElem, calls its constructor taking one ListElem holding the parsed
	 * arguments. For example, "pkg.Op" with such a constructor yields new pkg.Op(listElem). Any
	 * failure other than a missing constructor becomes a RecognitionException carrying the
	 * exception text, and that includes a class that cannot be loaded.
	 */
	public Element javaMethod(ListElem listElem, String className) throws ANTLRException {
		try {
			Class c = Class.forName(className);
			// The Class objects for ListElem and OperationElem are looked up once through
			// classForName and cached in the static fields, so later calls reuse them.
			Class[] argTypes = new Class[] {listElemClass != null ? listElemClass : (listElemClass = classForName("core.ListElem"))};
			Object[] argObjs = new Object[] {listElem};
			if ((operationElemClass != null ? operationElemClass : (operationElemClass = classForName("core.OperationElem"))).isAssignableFrom(c))
				return (OperationElem)c.getConstructor(argTypes).newInstance(argObjs);
		}
		catch (NoSuchMethodException e) {
			// Without a ListElem constructor it falls back to the public no-argument constructor,
			// and the parsed arguments are dropped. Errors from this attempt also become
			// RecognitionException.
			try {
				// A null parameter array is treated by getConstructor and newInstance as an empty
				// one, so this selects and calls the no-argument constructor.
				return (OperationElem)Class.forName(className).getConstructor(null).newInstance(null);
			}
			catch (Exception ex) {
				throw new RecognitionException(ex.toString());
			}
		}
		catch (Exception e) {
			throw new RecognitionException(e.toString());
		}
		// Reached only when the class loaded but is not an OperationElem subtype, because the
		// isAssignableFrom test failed.
		throw new RecognitionException("Class not found for " + className);
	}
	
	/**
	 * Scope for walking a member path. It holds the element being worked on, the enclosing context
	 * and a display name built from the outer name. classDataMember and objectDefinition chain one
	 * context per path segment, and classDefinition makes one per class so that nested classes
	 * register under qualified names.
	 */
	private class SydaVelContext {
	
		private SydaVelContext _outerContext = null;
		private Element _element = null;
		private String _qualifiedName = null;
		
		public Element getElement() {
			return _element;
		}
		
		public String getQualifiedName() {
			return _qualifiedName;
		}
		
		/**
		 * Identity comparison: true only for a context whose element is the object-element root
		 * itself, not a copy or a child of it.
		 */
		public boolean isObjectDefinitionContext() {
			return _element == _objectElements;
		}
		
		/**
		 * Builds the qualified name from the outer context, which must not be null because its
		 * name is read first. Numeric names get index form and others get dot form: outer "Shop"
		 * with "items" gives "Shop.items", then "2" gives "Shop.items[2]". A non-numeric name
		 * under a root context, whose name is null, stays bare, such as "Shop".
		 */
		public SydaVelContext(SydaVelContext outerContext, Element element, String qualifiedName) {
			super();
			String outerQualifiedName = outerContext.getQualifiedName();
			try {
				_outerContext = outerContext;
				_element = element;
				Integer.parseInt(qualifiedName);		//Numeric names are list indices
				_qualifiedName = outerQualifiedName + "[" + qualifiedName + "]";
			}
			catch (NumberFormatException e) {
				_qualifiedName = (outerQualifiedName == null ?
								  qualifiedName :
								  outerQualifiedName + "." + qualifiedName);
			}
		}
		
		/**
		 * Root context: there is no outer context and the qualified name stays null, so a
		 * non-numeric first child takes its own name unchanged.
		 */
		public SydaVelContext(Element rootElement) {
			super();
			_element = rootElement;
		}
				
	}
	

	/**
	 * Entry rule. It creates two root contexts for the whole run, one on the class root and one on
	 * the object root. Every top-level statement starts from one of them, so statements never nest
	 * into each other's paths. The loop ends when no statement start fits, after which end of
	 * input must follow.
	 */
	public final void grammerUnit() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode grammerUnit_AST = null;
		SydaVelContext context = new SydaVelContext(_classElements);
		SydaVelContext objectContext = new SydaVelContext(_objectElements);

		try {    
			{
			_loop20:
			do {
				switch ( LA(1)) {
				// The "Root" and "root" keywords (token types 4 and 5 in _tokenNames) begin an
				// explicit prefix. "sys.class." then selects a class member edit, and "globals."
				// selects an object edit on the object root.
				case 4:
				case 5:
				{
					rootPrefix();
					if (inputState.guessing == 0) {
						astFactory.addASTChild(currentAST, (ASTNode)returnAST);
					}
					{
					switch ( LA(1)) {
					case 7:
					{
						classPrefix();
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						classDataMember(context);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						break;
					}
					case 9:
					{
						objectPrefix();
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						objectDefinition(objectContext);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					break;
				}
				// atStartUp and atShutDown (token types 25 and 27) register operations, and they
				// use the class-root context for any argument expressions.
				case 25:
				case 27:
				{
					systemMethods(context);
					if (inputState.guessing == 0) {
						astFactory.addASTChild(currentAST, (ASTNode)returnAST);
					}
					break;
				}
				default:
				{
					// An IDENT followed by a token in _tokenSet_0 starts a class definition;
					// otherwise a token pair fitting _tokenSet_1 and _tokenSet_2 starts an
					// unprefixed object path. The same two tests in this order also decide between
					// class and data member in classMember.
					if (LA(1)==10 && _tokenSet_0.member(LA(2))) {
						classDefinition(context);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
					}
					else if ((_tokenSet_1.member(LA(1))) && (_tokenSet_2.member(LA(2)))) {
						objectDefinition(objectContext);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
					}
					else {
						// No statement start matched, so control leaves the loop and the EOF match
						// below decides whether the input was complete.
						break _loop20;
					}
					
					break;
				}
				}
			} while (true);
			}
			{
			ASTNode tmp1_AST = null;
			tmp1_AST = (ASTNode)astFactory.create(LT(1));
			// A leftover token that begins no statement fails here as a mismatch rather than being
			// skipped.
			match(Token.EOF_TYPE);
			if (inputState.guessing == 0) {
				// The accumulated top-level subtrees are gathered under a single DEFINITIONS node,
				// which becomes the tree returned for the whole input.
				ASTNode topLevelElements_AST = (ASTNode) currentAST.root;
				
				// wrap all top level elements under a single "Definitions" root
				ASTNode definitions = (ASTNode)astFactory.make( (new ASTArray(2)).add((ASTNode)astFactory.create(DEFINITIONS,"Definitions")).add(topLevelElements_AST));
				currentAST.root = definitions;
				currentAST.child = definitions!=null &&definitions.getFirstChild()!=null ?
					definitions.getFirstChild() : definitions;
				currentAST.advanceChildToEnd();
			}
			}
				grammerUnit_AST = (ASTNode)currentAST.root;
		}
		catch (NoSuchElementException e) {
			if (inputState.guessing == 0) {
				
				 throw new RecognitionException("Line " + LT(1).getLine() + "- " + e.getMessage());
				
			} else {
				throw e;
			}
		}
		returnAST = grammerUnit_AST;
	}
	
	/**
	 * Matches "Root" or "root" followed by a dot and adds both tokens to the AST. The prefix is
	 * syntax only: it does not move the context, because the caller picks the context from what
	 * follows.
	 */
	public final void rootPrefix() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode rootPrefix_AST = null;
		
		switch ( LA(1)) {
		case 4:
		{
			ASTNode tmp2_AST = null;
			if (inputState.guessing == 0) {
			tmp2_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp2_AST);
			}
			match(4);
			break;
		}
		case 5:
		{
			ASTNode tmp3_AST = null;
			if (inputState.guessing == 0) {
			tmp3_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp3_AST);
			}
			match(5);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		ASTNode tmp4_AST = null;
		if (inputState.guessing == 0) {
		tmp4_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp4_AST);
		}
		match(DOT);
		rootPrefix_AST = (ASTNode)currentAST.root;
		returnAST = rootPrefix_AST;
	}
	
	/**
	 * Matches the fixed four tokens "sys", ".", "class", "." that introduce a class-member edit,
	 * adding each to the AST in order.
	 */
	public final void classPrefix() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode classPrefix_AST = null;
		
		ASTNode tmp5_AST = null;
		if (inputState.guessing == 0) {
		tmp5_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp5_AST);
		}
		match(7);
		ASTNode tmp6_AST = null;
		if (inputState.guessing == 0) {
		tmp6_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp6_AST);
		}
		match(DOT);
		ASTNode tmp7_AST = null;
		if (inputState.guessing == 0) {
		tmp7_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp7_AST);
		}
		match(8);
		ASTNode tmp8_AST = null;
		if (inputState.guessing == 0) {
		tmp8_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp8_AST);
		}
		match(DOT);
		classPrefix_AST = (ASTNode)currentAST.root;
		returnAST = classPrefix_AST;
	}
	
	/**
	 * Walks a path of one or more segments from the context's element, then applies one action to
	 * the last segment. A segment followed by a dot or a "[n]" index descends into that child with
	 * getChildForGUI. The last segment is never descended into, so rootElem ends as the parent and
	 * qualifier names the member. Then ';' exports that member, BNOT removes it, and '=' stores a
	 * newly parsed value under it.
	 */
	public final void classDataMember(SydaVelContext context) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode classDataMember_AST = null;
		ASTNode classIdent_AST = null;
		ASTNode charLiteral_AST = null;
		ASTNode strLiteral_AST = null;
		ASTNode arrayIdent_AST = null;
		ASTNode intLiteral_AST = null;
		ASTNode hexLiteral_AST = null;
		ASTNode octalLiteral_AST = null;
		ASTNode assignment_AST = null;
		
		// newContext starts at the caller's context and is replaced once per segment, so at the
		// end it names the full path.
		SydaVelContext newContext = context;
		Element rootElem = context.getElement();
		String qualifier = null;
		
		{
		// Counts the segments matched so far, so the loop can require at least one segment before
		// it accepts an end.
		int _cnt27=0;
		_loop27:
		do {
			if ((_tokenSet_1.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case 10:
				{
					Token tmp9_AST = LT(1);
					if (inputState.guessing == 0) {
						classIdent_AST = (ASTNode)astFactory.create(tmp9_AST);
					}
					match(10);
					if (inputState.guessing == 0) {
						qualifier = classIdent_AST.getText();
					}
					break;
				}
				case CHAR_LITERAL:
				{
					Token tmp10_AST = LT(1);
					if (inputState.guessing == 0) {
						charLiteral_AST = (ASTNode)astFactory.create(tmp10_AST);
					}
					match(16);
					if (inputState.guessing == 0) {
						qualifier = charLiteral_AST.getText();
					}
					break;
				}
				case STRING_LITERAL:
				{
					Token tmp11_AST = LT(1);
					if (inputState.guessing == 0) {
						strLiteral_AST = (ASTNode)astFactory.create(tmp11_AST);
					}
					match(17);
					if (inputState.guessing == 0) {
						qualifier = strLiteral_AST.getText();
					}
					break;
				}
				// A bracketed index such as "[3]" used as a segment contributes only its number
				// text, "3", so indices and plain numeric segments name the same child.
				case LBRACK:
				{
					ASTNode tmp12_AST = null;
					tmp12_AST = (ASTNode)astFactory.create(LT(1));
					match(LBRACK);
					Token tmp13_AST = LT(1);
					if (inputState.guessing == 0) {
						arrayIdent_AST = (ASTNode)astFactory.create(tmp13_AST);
					}
					match(NUM_INT);
					ASTNode tmp14_AST = null;
					tmp14_AST = (ASTNode)astFactory.create(LT(1));
					match(RBRACK);
					if (inputState.guessing == 0) {
						qualifier  = arrayIdent_AST.getText();
				    }
					break;
				}
				case NUM_INT:
				{
					Token tmp15_AST = LT(1);
					if (inputState.guessing == 0) {
						intLiteral_AST = (ASTNode)astFactory.create(tmp15_AST);
					}
					match(NUM_INT);
					if (inputState.guessing == 0) {
						qualifier = intLiteral_AST.getText();
					}
					break;
				}
				case NUM_HEX:
				{
					Token tmp16_AST = LT(1);
					if (inputState.guessing == 0) {
						hexLiteral_AST = (ASTNode)astFactory.create(tmp16_AST);
					}
					match(NUM_HEX);
					if (inputState.guessing == 0) {
						// Hex text drops its two-character prefix and is rewritten in decimal:
						// "0x1F" becomes "1F", then 31, then "31", so it addresses the same child
						// as the literal 31.
						qualifier = String.valueOf(Long.parseLong(hexLiteral_AST.getText().substring(2),16));
					}
					break;
				}
				case NUM_OCTAL:
				{
					Token tmp17_AST = LT(1);
					if (inputState.guessing == 0) {
						octalLiteral_AST = (ASTNode)astFactory.create(tmp17_AST);
					}
					match(NUM_OCTAL);
					if (inputState.guessing == 0) {
						// A leading "0o" or "0O" is stripped and the rest is read in base 8:
						// "0o17" becomes "17", then 15, then "15". Text without that prefix, such
						// as "017", is read as octal unchanged.
						qualifier = String.valueOf(Long.parseLong(octalLiteral_AST.getText().replaceFirst("^0[oO]", ""),8));
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				// A dot means more segments follow, so the walk descends into the current
				// segment's child now.
				if ((LA(1)==DOT)) {
					Token tmp18_AST = LT(1);
					if (inputState.guessing == 0) {
						ASTNode dot_AST = (ASTNode)astFactory.create(tmp18_AST);
					}
					match(DOT);
					if (inputState.guessing == 0) {
						rootElem  = rootElem.getChildForGUI(qualifier);
					}
				}
				else {
					// syntactic predicate: is an index "[n]" following?
					boolean synPredMatched32 = false;
					// With no dot, a trial decides what comes next. It marks the position, raises
					// guessing so no actions run, tries to match "[n]", then rewinds. If the trial
					// succeeds an index segment follows, so the current segment is descended into
					// just as with a dot.
					if (((_tokenSet_3.member(LA(1))) && (_tokenSet_4.member(LA(2))))) {
						int _m32 = mark();
						synPredMatched32 = true;
						inputState.guessing++;
						try {
							{
							match(LBRACK);
							match(NUM_INT);
							match(RBRACK);
							}
						}
						catch (ANTLRException pe) {
							synPredMatched32 = false;
						}
						rewind(_m32);
inputState.guessing--;
					}
					if ( synPredMatched32 ) {
						if (inputState.guessing == 0) {
							rootElem  = rootElem.getChildForGUI(qualifier);
						}
					}
					else if ((_tokenSet_3.member(LA(1))) && (_tokenSet_4.member(LA(2)))) {
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
				}
				}
				if (inputState.guessing == 0) {
					// Each segment extends the qualified name. Segments "Shop" and then "price"
					// give contexts named "Shop" and "Shop.price", and the final context's element
					// is the parent Shop even though its name covers the member.
					newContext = new SydaVelContext( newContext , rootElem , qualifier );
				}
			}
			else {
				// Reaching a token that cannot start a segment ends the path, but only after at
				// least one segment has been read.
				if ( _cnt27>=1 ) { break _loop27; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt27++;
		} while (true);
		}
		{
		switch ( LA(1)) {
		case SEMI:
		{
			ASTNode tmp19_AST = null;
			tmp19_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			if (inputState.guessing == 0) {
				 // The export gets only the last segment's name, such as "price", not the full
				 // qualified path.
				 writeElement( qualifier , rootElem.getChildForGUI(qualifier));
			}
			break;
		}
		case BNOT:
		{
			ASTNode tmp20_AST = null;
			tmp20_AST = (ASTNode)astFactory.create(LT(1));
			match(BNOT);
			if (inputState.guessing == 0) {
				 // Removal runs on the parent element using the last segment's name, so only that
				 // member is dropped.
				 rootElem.removeChild(qualifier);
			}
			break;
		}
		case ASSIGN:
		{
			// The value is parsed with the starting context, not the path context, and the last
			// segment's name goes along so wrappers such as MetaElement record it as the member
			// name.
			Element assignment = assignment(context , qualifier);
			if (inputState.guessing == 0) {
				assignment_AST = (ASTNode)returnAST;
			}
			ASTNode tmp21_AST = null;
			tmp21_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			if (inputState.guessing == 0) {
				ASTNode tmp22_AST = (ASTNode) currentAST.root;
				
				// The value is stored on the parent element, which is the final context's element.
				// The path tokens are then replaced in the AST by one IDENT node carrying the
				// qualified name, such as "Shop.price", with the assignment subtree beneath it.
				newContext.getElement().addChild(qualifier , assignment);
				tmp22_AST = (ASTNode)astFactory.make( (new ASTArray(2)).add((ASTNode)astFactory.create(10,newContext.getQualifiedName())).add(assignment_AST));
				currentAST.root = tmp22_AST;
				currentAST.child = tmp22_AST!=null &&tmp22_AST.getFirstChild()!=null ?
					tmp22_AST.getFirstChild() : tmp22_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		classDataMember_AST = (ASTNode)currentAST.root;
		returnAST = classDataMember_AST;
	}
	
	/**
	 * Matches "globals" and a dot, the prefix that sends an edit to the object root instead of the
	 * class root.
	 */
	public final void objectPrefix() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode objectPrefix_AST = null;
		
		ASTNode tmp23_AST = null;
		if (inputState.guessing == 0) {
		tmp23_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp23_AST);
		}
		match(9);
		ASTNode tmp24_AST = null;
		if (inputState.guessing == 0) {
		tmp24_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp24_AST);
		}
		match(DOT);
		objectPrefix_AST = (ASTNode)currentAST.root;
		returnAST = objectPrefix_AST;
	}
	
	/**
	 * Same path walk and three actions as classDataMember, but it navigates with getChild instead
	 * of getChildForGUI and uses _tokenSet_5 for the index trial. grammerUnit always hands it the
	 * context on the object root. After '=', a MetaElement value is also evaluated at once against
	 * its parent, which classDataMember never does.
	 */
	public final void objectDefinition(
		SydaVelContext context
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode objectDefinition_AST = null;
		ASTNode id_AST = null;
		ASTNode charLiteral_AST = null;
		ASTNode strLiteral_AST = null;
		ASTNode arrayIdent_AST = null;
		ASTNode intLiteral_AST = null;
		ASTNode hexLiteral_AST = null;
		ASTNode octalLiteral_AST = null;
		ASTNode assignment_AST = null;
		
		SydaVelContext newContext = context;
		Element rootElem = context.getElement();
		String qualifier = null;
		
		{
		int _cnt38=0;
		_loop38:
		do {
			if ((_tokenSet_1.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case 10:
				{
					Token tmp25_AST = LT(1);
					if (inputState.guessing == 0) {
						id_AST = (ASTNode)astFactory.create(tmp25_AST);
					}
					match(10);
					if (inputState.guessing == 0) {
						qualifier = id_AST.getText();
					}
					break;
				}
				case CHAR_LITERAL:
				{
					Token tmp26_AST = LT(1);
					if (inputState.guessing == 0) {
						charLiteral_AST = (ASTNode)astFactory.create(tmp26_AST);
					}
					match(16);
					if (inputState.guessing == 0) {
						qualifier = charLiteral_AST.getText();
					}
					break;
				}
				case STRING_LITERAL:
				{
					Token tmp27_AST = LT(1);
					if (inputState.guessing == 0) {
						strLiteral_AST = (ASTNode)astFactory.create(tmp27_AST);
					}
					match(17);
					if (inputState.guessing == 0) {
						qualifier = strLiteral_AST.getText();
					}
					break;
				}
				case LBRACK:
				{
					ASTNode tmp28_AST = null;
					tmp28_AST = (ASTNode)astFactory.create(LT(1));
					match(LBRACK);
					Token tmp29_AST = LT(1);
					if (inputState.guessing == 0) {
						arrayIdent_AST = (ASTNode)astFactory.create(tmp29_AST);
					}
					match(NUM_INT);
					ASTNode tmp30_AST = null;
					tmp30_AST = (ASTNode)astFactory.create(LT(1));
					match(RBRACK);
					if (inputState.guessing == 0) {
						qualifier  = arrayIdent_AST.getText();
				    }
					break;
				}
				case NUM_INT:
				{
					Token tmp31_AST = LT(1);
					if (inputState.guessing == 0) {
						intLiteral_AST = (ASTNode)astFactory.create(tmp31_AST);
					}
					match(NUM_INT);
					if (inputState.guessing == 0) {
						qualifier = intLiteral_AST.getText();
					}
					break;
				}
				case NUM_HEX:
				{
					Token tmp32_AST = LT(1);
					if (inputState.guessing == 0) {
						hexLiteral_AST = (ASTNode)astFactory.create(tmp32_AST);
					}
					match(NUM_HEX);
					if (inputState.guessing == 0) {
						qualifier = String.valueOf(Long.parseLong(hexLiteral_AST.getText().substring(2),16));
					}
					break;
				}
				case NUM_OCTAL:
				{
					Token tmp33_AST = LT(1);
					if (inputState.guessing == 0) {
						octalLiteral_AST = (ASTNode)astFactory.create(tmp33_AST);
					}
					match(NUM_OCTAL);
					if (inputState.guessing == 0) {
						qualifier = String.valueOf(Long.parseLong(octalLiteral_AST.getText().replaceFirst("^0[oO]", ""),8));
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				if ((LA(1)==DOT)) {
					Token tmp34_AST = LT(1);
					if (inputState.guessing == 0) {
						ASTNode dot_AST = (ASTNode)astFactory.create(tmp34_AST);
					}
					match(DOT);
					if (inputState.guessing == 0) {
						// getChild here, unlike getChildForGUI in classDataMember, is the lookup
						// used for every descent in an object path.
						rootElem  = rootElem.getChild(qualifier);
					}
				}
				else {
					// syntactic predicate: is an index "[n]" following?
					boolean synPredMatched43 = false;
					if (((_tokenSet_3.member(LA(1))) && (_tokenSet_5.member(LA(2))))) {
						int _m43 = mark();
						synPredMatched43 = true;
						inputState.guessing++;
						try {
							{
							match(LBRACK);
							match(NUM_INT);
							match(RBRACK);
							}
						}
						catch (ANTLRException pe) {
							synPredMatched43 = false;
						}
						rewind(_m43);
inputState.guessing--;
					}
					if ( synPredMatched43 ) {
						if (inputState.guessing == 0) {
							rootElem  = rootElem.getChild(qualifier);
						}
					}
					else if ((_tokenSet_3.member(LA(1))) && (_tokenSet_5.member(LA(2)))) {
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
				}
				}
				if (inputState.guessing == 0) {
					newContext = new SydaVelContext( newContext , rootElem , qualifier );
				}
			}
			else {
				if ( _cnt38>=1 ) { break _loop38; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt38++;
		} while (true);
		}
		{
		switch ( LA(1)) {
		case SEMI:
		{
			ASTNode tmp35_AST = null;
			tmp35_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			if (inputState.guessing == 0) {
				 writeElement( qualifier , rootElem.getChild(qualifier));
			}
			break;
		}
		case BNOT:
		{
			ASTNode tmp36_AST = null;
			tmp36_AST = (ASTNode)astFactory.create(LT(1));
			match(BNOT);
			if (inputState.guessing == 0) {
				 rootElem.removeChild(qualifier);
			}
			break;
		}
		case ASSIGN:
		{
			Element assignment = assignment(context , qualifier);
			if (inputState.guessing == 0) {
				assignment_AST = (ASTNode)returnAST;
			}
			ASTNode tmp37_AST = null;
			tmp37_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			if (inputState.guessing == 0) {
				ASTNode tmp38_AST = (ASTNode) currentAST.root;
				
				// The AST node gets the qualified path name before the element tree is touched, so
				// the tree shape matches classDataMember's.
				tmp38_AST = (ASTNode)astFactory.make( (new ASTArray(2)).add((ASTNode)astFactory.create(10,newContext.getQualifiedName())).add(assignment_AST));
				
				newContext.getElement().addChild(qualifier , assignment);
				// Evaluation happens after addChild, so the new member already sits in its parent
				// when eval runs against that parent.
				if (assignment instanceof MetaElement)
				  assignment.eval(newContext.getElement(),null);
				
				currentAST.root = tmp38_AST;
				currentAST.child = tmp38_AST!=null &&tmp38_AST.getFirstChild()!=null ?
					tmp38_AST.getFirstChild() : tmp38_AST;
				currentAST.advanceChildToEnd();
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		objectDefinition_AST = (ASTNode)currentAST.root;
		returnAST = objectDefinition_AST;
	}
	
	/**
	 * Parses a class name, an optional persistent or transient modifier, an optional extends
	 * clause and a braced body. The class is registered under its qualified name before the body
	 * is read, so nested definitions and later "new" expressions can find it. Body members are
	 * added to the bare CompositeElem, reached through the returned context. Returns that context
	 * so innerClass can reach the class element.
	 */
	public final SydaVelContext  classDefinition(
		SydaVelContext context
	) throws ANTLRException {
		SydaVelContext newContext;		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode classDefinition_AST = null;
		ASTNode name_AST = null;
		
		boolean isPersistent = false;
		boolean isTransient = false;
		
		CompositeElem rootElement = null;
		newContext = null;
		
		
		try {      
			Token tmp39_AST = LT(1);
			if (inputState.guessing == 0) {
				name_AST = (ASTNode)astFactory.create(tmp39_AST);
				astFactory.makeASTRoot(currentAST, name_AST);
			}
			match(10);
			{
			switch ( LA(1)) {
			case 11:
			{
				ASTNode tmp40_AST = null;
				tmp40_AST = (ASTNode)astFactory.create(LT(1));
				match(11);
				if (inputState.guessing == 0) {
					isPersistent = true;
				}
				break;
			}
			case 12:
			{
				ASTNode tmp41_AST = null;
				tmp41_AST = (ASTNode)astFactory.create(LT(1));
				match(12);
				if (inputState.guessing == 0) {
					isTransient = true;
				}
				break;
			}
			// A class with no modifier goes straight to its body or its extends clause, leaving
			// both flags false.
			case LCURLY:
			case 15:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// Creation must come before the extends clause, which sets the enclosure on
			// rootElement. For "Cart persistent {…}" the registered entry is a PersistentElem
			// around the composite under "Cart", and a nested "Item" later registers as
			// "Cart.Item".
			if (inputState.guessing == 0) {
				rootElement = new CompositeElem((Element)null);
				newContext = new SydaVelContext(context , rootElement , name_AST.getText());
				Element classEntry = isPersistent ? (Element)new PersistentElem(rootElement) : (isTransient ? (Element)new TransientElem(rootElement) : rootElement);
				_classElements.addChild(newContext.getQualifiedName(), classEntry);
			}
			{
			switch ( LA(1)) {
			case LCURLY:
			{
				break;
			}
			case 15:
			{
				classExtension(rootElement);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			ASTNode tmp42_AST = null;
			tmp42_AST = (ASTNode)astFactory.create(LT(1));
			match(LCURLY);
			{
			// Reads body members for as long as the next token can start a path or a name;
			// anything else must then be the closing brace.
			_loop17:
			do {
				if ((_tokenSet_1.member(LA(1)))) {
					classMember(newContext);
					if (inputState.guessing == 0) {
						astFactory.addASTChild(currentAST, (ASTNode)returnAST);
					}
				}
				else {
					break _loop17;
				}
				
			} while (true);
			}
			ASTNode tmp43_AST = null;
			tmp43_AST = (ASTNode)astFactory.create(LT(1));
			match(RCURLY);
			classDefinition_AST = (ASTNode)currentAST.root;
		}
		catch (ANTLRException pe) {
			// On any parse error the partly built class is removed from the class root before the
			// error is rethrown, so a failed definition leaves no registered entry. While guessing
			// nothing was registered, so it only rethrows.
			if (inputState.guessing == 0) {
				
				_classElements.removeChild(newContext.getQualifiedName());
				throw pe;
				
			} else {
				throw pe;
			}
		}
		returnAST = classDefinition_AST;
		return newContext;
	}
	
	/**
	 * Parses "atStartUp : method ;" or "atShutDown : method ;". The operation that method builds
	 * is registered with the object root's child named "SystemStartUp" or "SystemShutDown". The
	 * keyword token becomes the AST root, with the method subtree beneath it.
	 */
	public final void systemMethods(
		SydaVelContext context
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode systemMethods_AST = null;
		
		Element method;
		
		
		switch ( LA(1)) {
		case 25:
		{
			ASTNode tmp44_AST = null;
			if (inputState.guessing == 0) {
			tmp44_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp44_AST);
			}
			match(25);
			ASTNode tmp45_AST = null;
			tmp45_AST = (ASTNode)astFactory.create(LT(1));
			match(COLON);
			method = method(context);
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			ASTNode tmp46_AST = null;
			tmp46_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			// Registration happens only after the closing ';' matches, so a statement that fails
			// midway registers nothing.
			if (inputState.guessing == 0) {
				((SystemRuleRegistration)_objectElements.getChildForGUI("SystemStartUp")).register((OperationElem)method);
			}
			systemMethods_AST = (ASTNode)currentAST.root;
			break;
		}
		case 27:
		{
			ASTNode tmp47_AST = null;
			if (inputState.guessing == 0) {
			tmp47_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp47_AST);
			}
			match(27);
			ASTNode tmp48_AST = null;
			tmp48_AST = (ASTNode)astFactory.create(LT(1));
			match(COLON);
			method = method(context);
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			ASTNode tmp49_AST = null;
			tmp49_AST = (ASTNode)astFactory.create(LT(1));
			match(SEMI);
			if (inputState.guessing == 0) {
				((SystemRuleRegistration)_objectElements.getChildForGUI("SystemShutDown")).register((OperationElem)method);
			}
			systemMethods_AST = (ASTNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = systemMethods_AST;
	}
	
	/**
	 * Parses "extends" and a dotted name, then makes the named class the enclosure of the class
	 * being defined. The lookup uses the whole joined name, such as "base.Item", as one key on the
	 * class root.
	 */
	public final void classExtension(
		CompositeElem rootElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode classExtension_AST = null;
		
		ASTNode identifier_AST = null;
		
		
		ASTNode tmp50_AST = null;
		if (inputState.guessing == 0) {
		tmp50_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp50_AST);
		}
		match(15);
		identifier();
		if (inputState.guessing == 0) {
			identifier_AST = (ASTNode)returnAST;
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			rootElem.setEnclosure(getClassElement(identifier_AST.getText()));
		}
		classExtension_AST = (ASTNode)currentAST.root;
		returnAST = classExtension_AST;
	}
	
	/**
	 * One body entry. An IDENT followed by a class-start token from _tokenSet_0 is a nested class;
	 * otherwise the entry is a data member path. Both branches receive the class's own context, so
	 * nested names get the class prefix.
	 */
	public final void classMember(
		SydaVelContext context
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode classMember_AST = null;
		
		
		if ((LA(1)==10) && (_tokenSet_0.member(LA(2)))) {
			classDefinition(context);
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			classMember_AST = (ASTNode)currentAST.root;
		}
		else if ((_tokenSet_1.member(LA(1))) && (_tokenSet_2.member(LA(2)))) {
			classDataMember(context);
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			classMember_AST = (ASTNode)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = classMember_AST;
	}
	
	/**
	 * Reads IDENT (DOT IDENT)* and collapses it into one IDENT node holding the joined text, for
	 * example a . b . c becomes "a.b.c". The separate tokens are dropped from the AST.
	 */
	public final void identifier() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode identifier_AST = null;
		ASTNode name_AST = null;
		ASTNode dot_AST = null;
		ASTNode id_AST = null;
		
		String qualifier = null;
		
		
		Token tmp51_AST = LT(1);
		if (inputState.guessing == 0) {
			name_AST = (ASTNode)astFactory.create(tmp51_AST);
		}
		match(10);
		if (inputState.guessing == 0) {
			qualifier = name_AST.getText();
		}
		{
		_loop67:
		do {
			if ((LA(1)==DOT)) {
				Token tmp52_AST = LT(1);
				if (inputState.guessing == 0) {
					dot_AST = (ASTNode)astFactory.create(tmp52_AST);
				}
				match(DOT);
				Token tmp53_AST = LT(1);
				if (inputState.guessing == 0) {
					id_AST = (ASTNode)astFactory.create(tmp53_AST);
				}
				match(10);
				if (inputState.guessing == 0) {
					qualifier = qualifier + dot_AST.getText() + id_AST.getText();
				}
			}
			else {
				break _loop67;
			}
			
		} while (true);
		}
		if (inputState.guessing == 0) {
			ASTNode tmp54_AST = (ASTNode) currentAST.root;
			
			tmp54_AST = (ASTNode)astFactory.make( (new ASTArray(1)).add((ASTNode)astFactory.create(10,qualifier)));
			
			currentAST.root = tmp54_AST;
			currentAST.child = tmp54_AST!=null &&tmp54_AST.getFirstChild()!=null ?
				tmp54_AST.getFirstChild() : tmp54_AST;
			currentAST.advanceChildToEnd();
		}
		identifier_AST = (ASTNode)currentAST.root;
		returnAST = identifier_AST;
	}
	
	/**
	 * Matches '=' and then one expression. The ASSIGN token becomes the AST root over the
	 * expression, and the expression's Element is returned for the caller to store. memberName
	 * passes straight through to the wrappers that record it.
	 */
	public final Element  assignment(
		SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode assignment_AST = null;
		Element element;
		
		
		ASTNode tmp55_AST = null;
		if (inputState.guessing == 0) {
		tmp55_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp55_AST);
		}
		match(ASSIGN);
		element=expression(context ,memberName);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		assignment_AST = (ASTNode)currentAST.root;
		returnAST = assignment_AST;
		return element;
	}
	
	/**
	 * A dotted identifier followed by an argument list. The joined name is treated as a Java class
	 * name and instantiated through javaMethod with the collected arguments, so "pkg.Op(1, 2)"
	 * becomes new pkg.Op with a list of two IntegerElems. During a guess no instance is made and
	 * null is returned.
	 */
	public final Element  method(
		SydaVelContext context
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode method_AST = null;
		Element element = null;
		
		
		ASTNode identifier_AST = null;
		ASTNode args_AST = null;
		ListElem listElem = new ListElem();
		
		identifier();
		if (inputState.guessing == 0) {
			identifier_AST = (ASTNode)returnAST;
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		arguments(context, listElem);
		if (inputState.guessing == 0) {
			args_AST = (ASTNode)returnAST;
		}
		if (inputState.guessing == 0) {
			// The argument subtree is hung under the identifier node, so the method's AST is the
			// identifier with its arguments as children.
			identifier_AST.addChild(args_AST);
			
			element = javaMethod( listElem, identifier_AST.getText());
			
		}
		method_AST = (ASTNode)currentAST.root;
		returnAST = method_AST;
		return element;
	}
	
	/**
	 * Picks the value form from one or two tokens. Literals go to constant, "new" to constructor
	 * and "aliases" to objectAlias. Optional static, then optional persistent or transient, then
	 * List or '{' goes to array, and Map or '[' goes to table. transient followed by Semaphore
	 * goes to semaphore. An IDENT followed by a class-start token is an inline class, and one
	 * followed by a dot or '(' is a method.
	 */
	public final Element  expression(
		SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode expression_AST = null;
			Element element = null;
		
		boolean isStaticMod = false;
		boolean isPersistentMod = false;
		boolean isTransientMod = false;
			
		
		try {      
			switch ( LA(1)) {
			case CHAR_LITERAL:
			case STRING_LITERAL:
			case NUM_INT:
			case NUM_HEX:
			case NUM_OCTAL:
			case NUM_FLOAT:
			case 32:
			case 33:
			case 34:
			{
				element = constant();
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				expression_AST = (ASTNode)currentAST.root;
				break;
			}
			case 30:
			{
				element = constructor(context, memberName);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				expression_AST = (ASTNode)currentAST.root;
				break;
			}
			case 35:
			{
				element = objectAlias();
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				expression_AST = (ASTNode)currentAST.root;
				break;
			}
			default:
				if ((_tokenSet_6.member(LA(1))) && (_tokenSet_7.member(LA(2)))) {
					{
					switch ( LA(1)) {
					case 29:
					{
						ASTNode tmp60_AST = null;
						tmp60_AST = (ASTNode)astFactory.create(LT(1));
						match(29);
						if (inputState.guessing == 0) {
							isStaticMod = true;
						}
						break;
					}
					case 11:
					case 12:
					case 13:
					case LBRACK:
					case 39:
					case 41:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					{
					switch ( LA(1)) {
					case 11:
					{
						ASTNode tmp61_AST = null;
						tmp61_AST = (ASTNode)astFactory.create(LT(1));
						match(11);
						if (inputState.guessing == 0) {
							isPersistentMod = true;
						}
						break;
					}
					case 12:
					{
						ASTNode tmp62_AST = null;
						tmp62_AST = (ASTNode)astFactory.create(LT(1));
						match(12);
						if (inputState.guessing == 0) {
							isTransientMod = true;
						}
						break;
					}
					case 13:
					case LBRACK:
					case 39:
					case 41:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					{
					switch ( LA(1)) {
					case LBRACK:
					case 41:
					{
						element = table(isStaticMod, isPersistentMod, isTransientMod, context, memberName);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						break;
					}
					case 13:
					case 39:
					{
						element = array(isStaticMod, isPersistentMod, isTransientMod, context, memberName);
						if (inputState.guessing == 0) {
							astFactory.addASTChild(currentAST, (ASTNode)returnAST);
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					expression_AST = (ASTNode)currentAST.root;
				}
				else if ((LA(1)==12) && (LA(2)==36)) {
					ASTNode tmp56_AST = null;
					tmp56_AST = (ASTNode)astFactory.create(LT(1));
					match(12);
					element = semaphore (context, memberName);
					if (inputState.guessing == 0) {
						astFactory.addASTChild(currentAST, (ASTNode)returnAST);
					}
					expression_AST = (ASTNode)currentAST.root;
				}
				else if ((LA(1)==10) && (_tokenSet_0.member(LA(2)))) {
					element = innerClass(context, memberName);
					if (inputState.guessing == 0) {
						astFactory.addASTChild(currentAST, (ASTNode)returnAST);
					}
					expression_AST = (ASTNode)currentAST.root;
				}
			else if ((LA(1)==10) && (LA(2)==DOT||LA(2)==LPAREN)) {
				element = method(context);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				expression_AST = (ASTNode)currentAST.root;
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (ANTLRException pe) {
			if (inputState.guessing == 0) {
				
				  throw new RecognitionException("Line " + LT(1).getLine() + "- " + pe.getMessage());
				
			} else {
				throw pe;
			}
		}
		returnAST = expression_AST;
		return element;
	}
	
	/**
	 * Wraps the parsed MapElem according to the modifiers. With static it is kept bare or put only
	 * in a Persistent or Transient wrapper; without static it is further wrapped in a MetaElement
	 * named memberName. "static persistent Map[…]" yields PersistentElem(map), while "Map[…]"
	 * yields MetaElement(map, memberName).
	 */
	public final Element  table(
		boolean isStaticMod, boolean isPersistentMod, boolean isTransientMod,  SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode table_AST = null;
		Element element = null;
		
		MapElem mapElem = new MapElem();
		
		tableDefinition(context, mapElem);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			if( isPersistentMod )
			 if( isStaticMod )
			 	element = new PersistentElem( mapElem );
			 else
		  		element = new MetaElement(new PersistentElem(mapElem), memberName);
			else if( isTransientMod )
			 if( isStaticMod )
			 	element = new TransientElem( mapElem );
			 else
		    	element = new MetaElement(new TransientElem(mapElem), memberName);
			else if( isStaticMod )
				element = mapElem;
			else
				element = new MetaElement(mapElem, memberName);
		}
		table_AST = (ASTNode)currentAST.root;
		returnAST = table_AST;
		return element;
	}
	
	/**
	 * The same modifier wrapping as table, applied to a ListElem. "static List{…}" yields the bare
	 * list, and "transient {…}" yields MetaElement(TransientElem(list), memberName).
	 */
	public final Element  array(
		boolean isStaticMod, boolean isPersistentMod, boolean isTransientMod,  SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode array_AST = null;
		Element element = null;
		
		ListElem listElem = new ListElem();
		
		arrayDefinition( context , listElem  );
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			if( isPersistentMod )
			 if( isStaticMod )
			 	element = new PersistentElem( listElem );
			 else
		  		element = new MetaElement(new PersistentElem(listElem), memberName);
			else if( isTransientMod )
			 if( isStaticMod )
			 	element = new TransientElem( listElem );
			 else
		    	element = new MetaElement(new TransientElem(listElem), memberName);
			else if( isStaticMod )
				element = listElem;
			else
				element = new MetaElement(listElem, memberName);
		}
		array_AST = (ASTNode)currentAST.root;
		returnAST = array_AST;
		return element;
	}
	
	/**
	 * A semaphore is always a MetaElement around a TransientElem, regardless of modifiers, because
	 * expression offers no static or persistent form for it.
	 */
	public final Element  semaphore(
		SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode semaphore_AST = null;
		MetaElement element = null;
		
		
		SemaphoreElem semaphoreElem = semaphoreDefinition( context );
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			element = new MetaElement(new TransientElem(semaphoreElem), memberName);
		}
		semaphore_AST = (ASTNode)currentAST.root;
		returnAST = semaphore_AST;
		return element;
	}
	
	/**
	 * "new Name(args)" looks Name up on the class root and returns a MetaCompositeElement
	 * combining that class, the member name and the argument list. The AST pairs the identifier
	 * and argument subtrees under one node.
	 */
	public final Element  constructor(
		SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode constructor_AST = null;
		MetaCompositeElement element = null;
		
		ASTNode identifier_AST = null;
		ASTNode args_AST = null;
		ListElem listElem = new ListElem();
		
		ASTNode tmp63_AST = null;
		tmp63_AST = (ASTNode)astFactory.create(LT(1));
		match(30);
		identifier();
		if (inputState.guessing == 0) {
			identifier_AST = (ASTNode)returnAST;
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		arguments( context , listElem );
		if (inputState.guessing == 0) {
			args_AST = (ASTNode)returnAST;
		}
		if (inputState.guessing == 0) {
			ASTNode tmp64_AST = (ASTNode) currentAST.root;
			
			tmp64_AST = (ASTNode)astFactory.make( (new ASTArray(2)).add(tmp64_AST).add(args_AST));
			Element classElem = getClassElement(identifier_AST.getText());
			element = new MetaCompositeElement(classElem, memberName , listElem);
			currentAST.root = tmp64_AST;
			currentAST.child = tmp64_AST!=null &&tmp64_AST.getFirstChild()!=null ?
				tmp64_AST.getFirstChild() : tmp64_AST;
			currentAST.advanceChildToEnd();
		}
		constructor_AST = (ASTNode)currentAST.root;
		returnAST = constructor_AST;
		return element;
	}
	
	/**
	 * An inline class definition used as a value. It registers the class through classDefinition
	 * in the current context, then returns a MetaCompositeElement over the new composite with an
	 * empty argument list.
	 */
	public final Element  innerClass(
		SydaVelContext context, String memberName
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode innerClass_AST = null;
		MetaCompositeElement element = null;
		
		
		ListElem listElem = new ListElem();
		
		SydaVelContext innerContext = classDefinition(context);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			element = new MetaCompositeElement(innerContext.getElement(), memberName , listElem);
		}
		innerClass_AST = (ASTNode)currentAST.root;
		returnAST = innerClass_AST;
		return element;
	}
	
	/**
	 * Maps one literal to an element. Char and string text go into a StringElem exactly as lexed,
	 * integer forms go through constantInteger, and float text goes through Float. true and false
	 * map to the shared BooleanElem constants, and null maps to the single NullElem instance.
	 */
	public final Element  constant() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode constant_AST = null;
		Element element = null;
		
		ASTNode charLiteral_AST = null;
		ASTNode strLiteral_AST = null;
		ASTNode floatLiteral_AST = null;
		IntegerElem integerElem = null;
		
		
		switch ( LA(1)) {
		case CHAR_LITERAL:
		{
			Token tmp65_AST = LT(1);
			if (inputState.guessing == 0) {
				charLiteral_AST = (ASTNode)astFactory.create(tmp65_AST);
				astFactory.addASTChild(currentAST, charLiteral_AST);
			}
			match(CHAR_LITERAL);
			if (inputState.guessing == 0) {
				element = new StringElem(charLiteral_AST.getText());
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case STRING_LITERAL:
		{
			Token tmp66_AST = LT(1);
			if (inputState.guessing == 0) {
				strLiteral_AST = (ASTNode)astFactory.create(tmp66_AST);
				astFactory.addASTChild(currentAST, strLiteral_AST);
			}
			match(STRING_LITERAL);
			if (inputState.guessing == 0) {
				element = new StringElem(strLiteral_AST.getText());
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case NUM_INT:
		case NUM_HEX:
		case NUM_OCTAL:
		{
			integerElem = constantInteger();
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			element = integerElem;
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case NUM_FLOAT:
		{
			Token tmp67_AST = LT(1);
			if (inputState.guessing == 0) {
				floatLiteral_AST = (ASTNode)astFactory.create(tmp67_AST);
				astFactory.addASTChild(currentAST, floatLiteral_AST);
			}
			match(NUM_FLOAT);
			if (inputState.guessing == 0) {
				// The float text is parsed by Float, so "2.5" gives 2.5f. Text that Float rejects
				// throws NumberFormatException rather than a recognition error.
				element = new NumberElem(new Float(floatLiteral_AST.getText()));
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case 32:
		{
			ASTNode tmp68_AST = null;
			if (inputState.guessing == 0) {
			tmp68_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp68_AST);
			}
			match(32);
			if (inputState.guessing == 0) {
				element = BooleanElem.TRUE;
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case 33:
		{
			ASTNode tmp69_AST = null;
			if (inputState.guessing == 0) {
			tmp69_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp69_AST);
			}
			match(33);
			if (inputState.guessing == 0) {
				element = BooleanElem.FALSE;
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		case 34:
		{
			ASTNode tmp70_AST = null;
			if (inputState.guessing == 0) {
			tmp70_AST = (ASTNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp70_AST);
			}
			match(34);
			if (inputState.guessing == 0) {
				element = NullElem.getInstance();
			}
			constant_AST = (ASTNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = constant_AST;
		return element;
	}
	
	/**
	 * "aliases" followed by a path from the object root. Segments are identifiers, "[n]" indices
	 * or strings, and each one followed by a dot or an index is descended into with getChild. The
	 * last segment is looked up on its parent and wrapped in an AliasElem, so "aliases
	 * shop.items[0]" points at child "0" of items at parse time.
	 */
	public final Element  objectAlias() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode objectAlias_AST = null;
		
		ASTNode id_AST = null;
		ASTNode arrayIdent_AST = null;
		ASTNode strLiteral_AST = null;
		
		Element rootElem = _objectElements;
		AliasElem aliasElem = null;
		String qualifier = null;
		
		
		ASTNode tmp71_AST = null;
		if (inputState.guessing == 0) {
		tmp71_AST = (ASTNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp71_AST);
		}
		match(35);
		{
		int _cnt48=0;
		_loop48:
		do {
			if ((_tokenSet_8.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case 10:
				{
					Token tmp72_AST = LT(1);
					if (inputState.guessing == 0) {
						id_AST = (ASTNode)astFactory.create(tmp72_AST);
					}
					match(10);
					if (inputState.guessing == 0) {
						qualifier = id_AST.getText();
					}
					break;
				}
				case LBRACK:
				{
					ASTNode tmp73_AST = null;
					tmp73_AST = (ASTNode)astFactory.create(LT(1));
					match(LBRACK);
					Token tmp74_AST = LT(1);
					if (inputState.guessing == 0) {
						arrayIdent_AST = (ASTNode)astFactory.create(tmp74_AST);
					}
					match(NUM_INT);
					ASTNode tmp75_AST = null;
					tmp75_AST = (ASTNode)astFactory.create(LT(1));
					match(RBRACK);
					if (inputState.guessing == 0) {
						qualifier  = arrayIdent_AST.getText();
				    }
					break;
				}
				case STRING_LITERAL:
				{
					Token tmp76_AST = LT(1);
					if (inputState.guessing == 0) {
						strLiteral_AST = (ASTNode)astFactory.create(tmp76_AST);
					}
					match(17);
					if (inputState.guessing == 0) {
						qualifier = strLiteral_AST.getText();
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				if ((LA(1)==DOT)) {
					Token tmp77_AST = LT(1);
					if (inputState.guessing == 0) {
						ASTNode dot_AST = (ASTNode)astFactory.create(tmp77_AST);
					}
					match(DOT);
					if (inputState.guessing == 0) {
						rootElem  = rootElem.getChild(qualifier);
					}
				}
				else {
					// syntactic predicate: is an index "[n]" following?
					boolean synPredMatched57 = false;
					if (((_tokenSet_9.member(LA(1))) && (_tokenSet_10.member(LA(2))))) {
						int _m57 = mark();
						synPredMatched57 = true;
						inputState.guessing++;
						try {
							{
							match(LBRACK);
							match(NUM_INT);
							match(RBRACK);
							}
						}
						catch (ANTLRException pe) {
							synPredMatched57 = false;
						}
						rewind(_m57);
inputState.guessing--;
					}
					if ( synPredMatched57 ) {
						if (inputState.guessing == 0) {
							rootElem  = rootElem.getChild(qualifier);
						}
					}
					else if ((_tokenSet_9.member(LA(1))) && (_tokenSet_10.member(LA(2)))) {
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
				}
				}
			}
			else {
				if ( _cnt48>=1 ) { break _loop48; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt48++;
		} while (true);
		}
		// The alias holds the element found now, so a later change to the path does not move it to
		// another element.
		if (inputState.guessing == 0) {
			aliasElem = new AliasElem(rootElem.getChild(qualifier));
		}
		objectAlias_AST = (ASTNode)currentAST.root;
		returnAST = objectAlias_AST;
		return aliasElem;
	}
	
	/**
	 * Either "()", which becomes a lone "void" AST node and leaves listElem empty, or "(item, …)",
	 * whose items arrayItems appends to listElem in order.
	 */
	public final void arguments(
		SydaVelContext context, ListElem listElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode arguments_AST = null;
		
		
		if ((LA(1)==LPAREN) && (LA(2)==RPAREN)) {
			ASTNode tmp79_AST = null;
			tmp79_AST = (ASTNode)astFactory.create(LT(1));
			match(LPAREN);
			ASTNode tmp80_AST = null;
			tmp80_AST = (ASTNode)astFactory.create(LT(1));
			match(RPAREN);
			if (inputState.guessing == 0) {
				ASTNode tmp81_AST = (ASTNode) currentAST.root;
				
				tmp81_AST = (ASTNode)astFactory.make( (new ASTArray(1)).add((ASTNode)astFactory.create(42,"void")));
				currentAST.root = tmp81_AST;
				currentAST.child = tmp81_AST!=null &&tmp81_AST.getFirstChild()!=null ?
					tmp81_AST.getFirstChild() : tmp81_AST;
				currentAST.advanceChildToEnd();
			}
			arguments_AST = (ASTNode)currentAST.root;
		}
		else if ((LA(1)==LPAREN) && (_tokenSet_11.member(LA(2)))) {
			ASTNode tmp82_AST = null;
			tmp82_AST = (ASTNode)astFactory.create(LT(1));
			match(LPAREN);
			arrayItems(context,listElem );
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			ASTNode tmp83_AST = null;
			tmp83_AST = (ASTNode)astFactory.create(LT(1));
			match(RPAREN);
			arguments_AST = (ASTNode)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = arguments_AST;
	}
	
	/**
	 * "Semaphore()" makes a default SemaphoreElem, and "Semaphore(n)" passes n's int value, where
	 * n may be decimal, hex or octal. For example, Semaphore(0x10) gives 16.
	 */
	public final SemaphoreElem  semaphoreDefinition(
		SydaVelContext context
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode semaphoreDefinition_AST = null;
		SemaphoreElem semaphoreElem = null;
		
		
		ASTNode tmp84_AST = null;
		tmp84_AST = (ASTNode)astFactory.create(LT(1));
		match(36);
		if ((LA(1)==LPAREN) && (LA(2)==RPAREN)) {
			ASTNode tmp85_AST = null;
			tmp85_AST = (ASTNode)astFactory.create(LT(1));
			match(LPAREN);
			ASTNode tmp86_AST = null;
			tmp86_AST = (ASTNode)astFactory.create(LT(1));
			match(RPAREN);
			if (inputState.guessing == 0) {
				semaphoreElem = new SemaphoreElem();
			}
		}
		else if ((LA(1)==LPAREN) && (_tokenSet_12.member(LA(2)))) {
			ASTNode tmp87_AST = null;
			tmp87_AST = (ASTNode)astFactory.create(LT(1));
			match(LPAREN);
			IntegerElem integerElem = constantInteger();
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			ASTNode tmp88_AST = null;
			tmp88_AST = (ASTNode)astFactory.create(LT(1));
			match(RPAREN);
			if (inputState.guessing == 0) {
				semaphoreElem = new SemaphoreElem(integerElem.intValue());
			}
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		semaphoreDefinition_AST = (ASTNode)currentAST.root;
		returnAST = semaphoreDefinition_AST;
		return semaphoreElem;
	}
	
	/**
	 * Optional "Map" keyword, then "[]", which gives a lone "void" node and an empty map, or "[key
	 * = value, …]", which fills mapElem. The LBRACK case consumes nothing, leaving the bracket for
	 * the checks below.
	 */
	public final void tableDefinition(
		SydaVelContext context, MapElem mapElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode tableDefinition_AST = null;
		
		
		switch ( LA(1)) {
		case LBRACK:
		{
			{
			break;
			}
		}
		case 41:
		{
			ASTNode tmp89_AST = null;
			tmp89_AST = (ASTNode)astFactory.create(LT(1));
			match(41);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// Two-token lookahead tells an empty table from one with entries: '[' then ']' is empty,
		// while '[' then a key token from _tokenSet_13 starts entries.
		if ((LA(1)==LBRACK) && (LA(2)==RBRACK)) {
			ASTNode tmp90_AST = null;
			tmp90_AST = (ASTNode)astFactory.create(LT(1));
			match(LBRACK);
			ASTNode tmp91_AST = null;
			tmp91_AST = (ASTNode)astFactory.create(LT(1));
			match(RBRACK);
			if (inputState.guessing == 0) {
				ASTNode tmp92_AST = (ASTNode) currentAST.root;
				
				tmp92_AST = (ASTNode)astFactory.make( (new ASTArray(1)).add((ASTNode)astFactory.create(42,"void")));
				currentAST.root = tmp92_AST;
				currentAST.child = tmp92_AST!=null &&tmp92_AST.getFirstChild()!=null ?
					tmp92_AST.getFirstChild() : tmp92_AST;
				currentAST.advanceChildToEnd();
			}
			tableDefinition_AST = (ASTNode)currentAST.root;
		}
		else if ((LA(1)==LBRACK) && (_tokenSet_13.member(LA(2)))) {
			ASTNode tmp93_AST = null;
			tmp93_AST = (ASTNode)astFactory.create(LT(1));
			match(LBRACK);
			tableItems(context ,mapElem);
			if (inputState.guessing == 0) {
				astFactory.addASTChild(currentAST, (ASTNode)returnAST);
			}
			ASTNode tmp94_AST = null;
			tmp94_AST = (ASTNode)astFactory.create(LT(1));
			match(RBRACK);
			tableDefinition_AST = (ASTNode)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = tableDefinition_AST;
	}
	
	/**
	 * Either braces or "List" followed by brackets. Empty delimiters give a lone "void" node and
	 * leave listElem empty; otherwise arrayItems fills listElem.
	 */
	public final void arrayDefinition(
		 SydaVelContext context, ListElem listElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode arrayDefinition_AST = null;
		
		
		switch ( LA(1)) {
		case 13:
		{
			// Token type 13 is LCURLY in _tokenNames, so this inner test only adds the second
			// lookahead token to tell "{}" from "{items}".
			if ((LA(1)==LCURLY) && (LA(2)==RCURLY)) {
				ASTNode tmp95_AST = null;
				tmp95_AST = (ASTNode)astFactory.create(LT(1));
				match(LCURLY);
				ASTNode tmp96_AST = null;
				tmp96_AST = (ASTNode)astFactory.create(LT(1));
				match(RCURLY);
				if (inputState.guessing == 0) {
					ASTNode tmp97_AST = (ASTNode) currentAST.root;
					
					tmp97_AST = (ASTNode)astFactory.make( (new ASTArray(1)).add((ASTNode)astFactory.create(42,"void")));
					currentAST.root = tmp97_AST;
					currentAST.child = tmp97_AST!=null &&tmp97_AST.getFirstChild()!=null ?
						tmp97_AST.getFirstChild() : tmp97_AST;
					currentAST.advanceChildToEnd();
				}
				arrayDefinition_AST = (ASTNode)currentAST.root;
			}
			else if ((LA(1)==LCURLY) && (_tokenSet_11.member(LA(2)))) {
				ASTNode tmp98_AST = null;
				tmp98_AST = (ASTNode)astFactory.create(LT(1));
				match(LCURLY);
				arrayItems(context,listElem);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				ASTNode tmp99_AST = null;
				tmp99_AST = (ASTNode)astFactory.create(LT(1));
				match(RCURLY);
				arrayDefinition_AST = (ASTNode)currentAST.root;
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			break;
		}
		case 39:
		{
			ASTNode tmp100_AST = null;
			tmp100_AST = (ASTNode)astFactory.create(LT(1));
			match(39);
			{
			if ((LA(1)==LBRACK) && (LA(2)==RBRACK)) {
				ASTNode tmp101_AST = null;
				tmp101_AST = (ASTNode)astFactory.create(LT(1));
				match(LBRACK);
				ASTNode tmp102_AST = null;
				tmp102_AST = (ASTNode)astFactory.create(LT(1));
				match(RBRACK);
				if (inputState.guessing == 0) {
					ASTNode tmp103_AST = (ASTNode) currentAST.root;
					
					tmp103_AST = (ASTNode)astFactory.make( (new ASTArray(1)).add((ASTNode)astFactory.create(42,"void")));
					currentAST.root = tmp103_AST;
					currentAST.child = tmp103_AST!=null &&tmp103_AST.getFirstChild()!=null ?
						tmp103_AST.getFirstChild() : tmp103_AST;
					currentAST.advanceChildToEnd();
				}
			}
			else if ((LA(1)==LBRACK) && (_tokenSet_11.member(LA(2)))) {
				ASTNode tmp104_AST = null;
				tmp104_AST = (ASTNode)astFactory.create(LT(1));
				match(LBRACK);
				arrayItems(context,listElem);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
				ASTNode tmp105_AST = null;
				tmp105_AST = (ASTNode)astFactory.create(LT(1));
				match(RBRACK);
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
			arrayDefinition_AST = (ASTNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = arrayDefinition_AST;
	}
	
	/**
	 * Converts an integer literal to an IntegerElem. Decimal text goes through Integer, so values
	 * above Integer.MAX_VALUE throw NumberFormatException. Hex and octal go through Long and are
	 * then cut to int, so "0xFFFFFFFF" gives 4294967295 and then -1.
	 */
	public final IntegerElem  constantInteger() throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode constantInteger_AST = null;
			IntegerElem element = null;
		
		ASTNode intLiteral_AST = null;
		ASTNode hexLiteral_AST = null;
		ASTNode octalLiteral_AST = null;
		
		
		switch ( LA(1)) {
		case NUM_INT:
		{
			Token tmp106_AST = LT(1);
			if (inputState.guessing == 0) {
				intLiteral_AST = (ASTNode)astFactory.create(tmp106_AST);
				astFactory.addASTChild(currentAST, intLiteral_AST);
			}
			match(NUM_INT);
			if (inputState.guessing == 0) {
				element = new IntegerElem(new Integer(intLiteral_AST.getText()).intValue());
			}
			constantInteger_AST = (ASTNode)currentAST.root;
			break;
		}
		case NUM_HEX:
		{
			Token tmp107_AST = LT(1);
			if (inputState.guessing == 0) {
				hexLiteral_AST = (ASTNode)astFactory.create(tmp107_AST);
				astFactory.addASTChild(currentAST, hexLiteral_AST);
			}
			match(NUM_HEX);
			if (inputState.guessing == 0) {
				element = new IntegerElem(Long.valueOf(hexLiteral_AST.getText().substring(2),16).intValue());	
			}
			constantInteger_AST = (ASTNode)currentAST.root;
			break;
		}
		case NUM_OCTAL:
		{
			Token tmp108_AST = LT(1);
			if (inputState.guessing == 0) {
				octalLiteral_AST = (ASTNode)astFactory.create(tmp108_AST);
				astFactory.addASTChild(currentAST, octalLiteral_AST);
			}
			match(NUM_OCTAL);
			if (inputState.guessing == 0) {
				element = new IntegerElem(Long.valueOf(octalLiteral_AST.getText().replaceFirst("^0[oO]", ""),8).intValue());
			}
			constantInteger_AST = (ASTNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = constantInteger_AST;
		return element;
	}
	
	/**
	 * Parses comma-separated items. count numbers them from 0, and that number is both the item's
	 * list index and its member name, so "{a, b}" stores a at 0 and b at 1.
	 */
	public final void arrayItems(
		SydaVelContext context, ListElem listElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode arrayItems_AST = null;
		
		
		int count = 0;
		
		
		arrayItem(context , listElem , count++);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		{
		_loop135:
		do {
			if ((LA(1)==COMMA)) {
				ASTNode tmp109_AST = null;
				tmp109_AST = (ASTNode)astFactory.create(LT(1));
				match(COMMA);
				arrayItem(context , listElem , count++);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
			}
			else {
				break _loop135;
			}
			
		} while (true);
		}
		arrayItems_AST = (ASTNode)currentAST.root;
		returnAST = arrayItems_AST;
	}
	
	public final void arrayItem(
		SydaVelContext context, ListElem listElem , int count
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode arrayItem_AST = null;
		Element element;
		
		// The position is passed as member-name text such as "1", so a nested value wrapped in a
		// MetaElement is named after its index.
		element = expression( context , String.valueOf(count));
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			// The increment here changes only the local parameter; the caller's counter is what
			// moves to the next index.
			listElem.addChild(count++,element);
		}
		arrayItem_AST = (ASTNode)currentAST.root;
		returnAST = arrayItem_AST;
	}
	
	/**
	 * One or more "key = value" entries separated by commas, all added to the same MapElem in the
	 * order they appear.
	 */
	public final void tableItems(
		SydaVelContext context, MapElem mapElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode tableItems_AST = null;
		
		
		tableItem(context , mapElem);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		{
		_loop131:
		do {
			if ((LA(1)==COMMA)) {
				ASTNode tmp110_AST = null;
				tmp110_AST = (ASTNode)astFactory.create(LT(1));
				match(COMMA);
				tableItem(context , mapElem);
				if (inputState.guessing == 0) {
					astFactory.addASTChild(currentAST, (ASTNode)returnAST);
				}
			}
			else {
				break _loop131;
			}
			
		} while (true);
		}
		tableItems_AST = (ASTNode)currentAST.root;
		returnAST = tableItems_AST;
	}
	
	/**
	 * Map key forms match path segments, with hex and octal normalized to decimal text, so 0x0A
	 * and 10 make the same key. The key token becomes the AST root, with the assignment as its
	 * child.
	 */
	public final void tableItem(
		SydaVelContext context, MapElem mapElem
	) throws ANTLRException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		ASTNode tableItem_AST = null;
		
		ASTNode id_AST = null;
		ASTNode charLiteral_AST = null;
		ASTNode strLiteral_AST = null;
		ASTNode intLiteral_AST = null;
		ASTNode hexLiteral_AST = null;
		ASTNode octalLiteral_AST = null;
		
		Element element = null;
		String qualifier = null;
		
		
		switch ( LA(1)) {
		case 10:
		{
			Token tmp111_AST = LT(1);
			if (inputState.guessing == 0) {
				id_AST = (ASTNode)astFactory.create(tmp111_AST);
				astFactory.makeASTRoot(currentAST, id_AST);
			}
			match(10);
			if (inputState.guessing == 0) {
				qualifier = id_AST.getText();
			}
			break;
		}
		case CHAR_LITERAL:
		{
			Token tmp112_AST = LT(1);
			if (inputState.guessing == 0) {
				charLiteral_AST = (ASTNode)astFactory.create(tmp112_AST);
				astFactory.makeASTRoot(currentAST, charLiteral_AST);
			}
			match(CHAR_LITERAL);
			if (inputState.guessing == 0) {
				qualifier = charLiteral_AST.getText();
			}
			break;
		}
		case STRING_LITERAL:
		{
			Token tmp113_AST = LT(1);
			if (inputState.guessing == 0) {
				strLiteral_AST = (ASTNode)astFactory.create(tmp113_AST);
				astFactory.makeASTRoot(currentAST, strLiteral_AST);
			}
			match(STRING_LITERAL);
			if (inputState.guessing == 0) {
				qualifier = strLiteral_AST.getText();
			}
			break;
		}
		case NUM_INT:
		{
			Token tmp114_AST = LT(1);
			if (inputState.guessing == 0) {
				intLiteral_AST = (ASTNode)astFactory.create(tmp114_AST);
				astFactory.makeASTRoot(currentAST, intLiteral_AST);
			}
			match(NUM_INT);
			if (inputState.guessing == 0) {
				qualifier = intLiteral_AST.getText();
			}
			break;
		}
		case NUM_HEX:
		{
			Token tmp115_AST = LT(1);
			if (inputState.guessing == 0) {
				hexLiteral_AST = (ASTNode)astFactory.create(tmp115_AST);
				astFactory.makeASTRoot(currentAST, hexLiteral_AST);
			}
			match(NUM_HEX);
			if (inputState.guessing == 0) {
				qualifier = String.valueOf(Long.parseLong(hexLiteral_AST.getText().substring(2),16));
			}
			break;
		}
		case NUM_OCTAL:
		{
			Token tmp116_AST = LT(1);
			if (inputState.guessing == 0) {
				octalLiteral_AST = (ASTNode)astFactory.create(tmp116_AST);
				astFactory.makeASTRoot(currentAST, octalLiteral_AST);
			}
			match(NUM_OCTAL);
			if (inputState.guessing == 0) {
				qualifier = String.valueOf(Long.parseLong(octalLiteral_AST.getText().replaceFirst("^0[oO]", ""),8));
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		element = assignment(context , qualifier);
		if (inputState.guessing == 0) {
			astFactory.addASTChild(currentAST, (ASTNode)returnAST);
		}
		if (inputState.guessing == 0) {
			mapElem.addChild(qualifier,element);
		}
		tableItem_AST = (ASTNode)currentAST.root;
		returnAST = tableItem_AST;
	}
	
	/**
	 * Main constructor: it starts with a null token buffer, so setLexer must be called before
	 * parsing. It sets the AST node class to sydavel.parser.ASTNode, so astFactory creates ASTNode
	 * instances that the rule methods' casts rely on.
	 */
	public SydaVelParser(Element classElements, Element objectElements) {
		this((TokenBuffer)null);
		setASTNodeType("sydavel.parser.ASTNode");
		_classElements = classElements;
		_objectElements = objectElements;
	}
	
	/**
	 * k is the lookahead depth. The public constructors pass 2, matching the LA(2) tests in the
	 * rules. Each constructor installs the token names used in error messages and a fresh
	 * ASTFactory.
	 */
	protected SydaVelParser(TokenBuffer tokenBuf, int k) {
		super(tokenBuf,k);
		tokenNames = _tokenNames;
		astFactory = new antlr.ASTFactory();
	}
	
	public SydaVelParser(TokenBuffer tokenBuf) {
		this(tokenBuf,2);
	}
	
	protected SydaVelParser(TokenStream lexer, int k) {
		super(lexer,k);
		tokenNames = _tokenNames;
		astFactory = new antlr.ASTFactory();
	}
	
	public SydaVelParser(TokenStream lexer) {
		this(lexer,2);
	}
	
	/**
	 * Token display names indexed by token type and used in error messages. The literal numbers in
	 * the rule switches are indexes into this table, for example 10 for IDENT and 28 for ASSIGN.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"Root\"",
		"\"root\"",
		"DOT",
		"\"sys\"",
		"\"class\"",
		"\"globals\"",
		"IDENT",
		"\"persistent\"",
		"\"transient\"",
		"LCURLY",
		"RCURLY",
		"\"extends\"",
		"CHAR_LITERAL",
		"STRING_LITERAL",
		"LBRACK",
		"NUM_INT",
		"RBRACK",
		"NUM_HEX",
		"NUM_OCTAL",
		"SEMI",
		"BNOT",
		"\"atStartUp\"",
		"COLON",
		"\"atShutDown\"",
		"ASSIGN",
		"\"static\"",
		"\"new\"",
		"NUM_FLOAT",
		"\"true\"",
		"\"false\"",
		"\"null\"",
		"\"aliases\"",
		"\"Semaphore\"",
		"LPAREN",
		"RPAREN",
		"\"List\"",
		"COMMA",
		"\"Map\"",
		"\"void\"",
		"WS",
		"SL_COMMENT",
		"ML_COMMENT",
		"ESC",
		"VOCAB",
		"HEX_DIGIT",
		"OCT_DIGIT",
		"EXPONENT",
		"FLOAT_SUFFIX",
		"DEFINITIONS"
	};
	
	/**
	 * Lookahead sets used by the rules' membership tests. Each is a bitset over token types,
	 * tested with member(LA(1)) or member(LA(2)).
	 */
	private static final long[] _tokenSet_0_data_ = { 47104L, 0L};
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 7275520L, 0L};
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 300876864L, 0L};
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = { 300876800L, 0L};
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long[] _tokenSet_4_data_ = { 2817430355058L, 0L};
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	private static final long[] _tokenSet_5_data_ = { 2817430338674L, 0L};
	public static final BitSet _tokenSet_5 = new BitSet(_tokenSet_5_data_);
	private static final long[] _tokenSet_6_data_ = { 2749316216832L, 0L};
	public static final BitSet _tokenSet_6 = new BitSet(_tokenSet_6_data_);
	private static final long[] _tokenSet_7_data_ = { 2816970030080L, 0L};
	public static final BitSet _tokenSet_7 = new BitSet(_tokenSet_7_data_);
	private static final long[] _tokenSet_8_data_ = { 394240L, 0L};
	public static final BitSet _tokenSet_8 = new BitSet(_tokenSet_8_data_);
	private static final long[] _tokenSet_9_data_ = { 1374399382528L, 0L};
	public static final BitSet _tokenSet_9 = new BitSet(_tokenSet_9_data_);
	private static final long[] _tokenSet_10_data_ = { 4191535725682L, 0L};
	public static final BitSet _tokenSet_10 = new BitSet(_tokenSet_10_data_);
	private static final long[] _tokenSet_11_data_ = { 2816968965120L, 0L};
	public static final BitSet _tokenSet_11 = new BitSet(_tokenSet_11_data_);
	private static final long[] _tokenSet_12_data_ = { 6815744L, 0L};
	public static final BitSet _tokenSet_12 = new BitSet(_tokenSet_12_data_);
	private static final long[] _tokenSet_13_data_ = { 7013376L, 0L};
	public static final BitSet _tokenSet_13 = new BitSet(_tokenSet_13_data_);
	
	/**
	 * Class objects cached on first use by javaMethod, so reflection looks up each fixed class
	 * name only once.
	 */
	private static Class listElemClass = null;
	private static Class operationElemClass = null;
	/**
	 * Wraps Class.forName and turns the checked ClassNotFoundException into a
	 * NoClassDefFoundError, so the call can sit inside an expression such as javaMethod's
	 * conditional caching.
	 */
	static Class classForName(String name) {
	    try {
	      return Class.forName(name);
	    }
	    catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }

}

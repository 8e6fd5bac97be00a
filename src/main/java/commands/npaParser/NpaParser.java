/*
 * Parses NPA command text into a tree of AST nodes by recursive descent, one method per grammar
 * rule, starting at Start. Every rule method reads the next token's kind through the shared jj_ntk
 * cache and consumes tokens from a linked chain that the token manager fills on demand. Rules that
 * build a node open a scope on jjtree, so nodes built by nested rule calls become that node's
 * children when the scope closes. On a mismatch the choice points recorded in jj_la1 during the
 * current generation are turned into the list of expected token kinds in the ParseException.
 */
package commands.npaParser;

import java.util.Vector;

public class NpaParser implements NpaParserTreeConstants, NpaParserConstants {
  /**
   * Node stack shared by all rule methods; it holds the tree under construction and is reset by
   * every ReInit so an earlier failed parse leaves no nodes behind.
   */
  protected JJTNpaParserState jjtree = new JJTNpaParserState();
  public NpaParserTokenManager token_source;

  ASCII_CharStream jj_input_stream;
  /**
   * token is the last consumed token, whose next links hold tokens already read ahead; jj_nt is
   * scratch for jj_ntk().
   */
  public Token token, jj_nt;
  /**
   * Cached kind of the token after token, or -1 when it must be fetched again; every consume
   * resets it so a stale kind is never used.
   */
  private int jj_ntk;
  /**
   * Counts consumed tokens; a choice point stamped with the current value failed at the current
   * input position.
   */
  private int jj_gen;
  /**
   * One stamp per choice point (19 in all); -1 from the constructors and ReInit never equals
   * jj_gen, which starts at 0 and only grows, so unvisited points add nothing to an error.
   */
  private final int[] jj_la1 = new int[19];
  // Expected-token bitmasks per choice point: token kinds 0-31 and 32-63.
  private final int[] jj_la1_0 = {0x75c08000, 0x75c08000, 0x75c00000, 0x70000000, 0x75c00000, 0x75c00000, 0xc00000, 0x0, 0x0, 0x0, 0x0, 0x70000000, 0x8000, 0x200000, 0x80000000, 0x0, 0x20000, 0x0, 0x100000,};
  private final int[] jj_la1_1 = {0x7f80, 0x7f80, 0x7f80, 0x8000, 0x7fb7, 0x7fb7, 0x0, 0x7, 0x30, 0x7f80, 0x8000, 0x0, 0x0, 0x0, 0x0, 0x8000, 0x0, 0x28000, 0x0,};
  /**
   * Reused by generateParseException to collect one single-kind sequence per expected token;
   * cleared at the start of each call.
   */
  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  /**
   * Kind that jj_consume_token failed to match, or -1 when none is pending; generateParseException
   * reads it once and sets it back to -1.
   */
  private int jj_kind = -1;

  public NpaParser(java.io.InputStream stream) {
    jj_input_stream = new ASCII_CharStream(stream, 1, 1);
    token_source = new NpaParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /**
   * Lets one parser handle a new input: stream, token manager, lookahead cache, tree and
   * choice-point stamps are all reset, as in a fresh construction.
   */
  public void ReInit(java.io.InputStream stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jjtree.reset();
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  public NpaParser(java.io.Reader stream) {
    jj_input_stream = new ASCII_CharStream(stream, 1, 1);
    token_source = new NpaParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  public void ReInit(java.io.Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jjtree.reset();
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /**
   * Uses an existing token manager; jj_input_stream stays unset here.
   */
  public NpaParser(NpaParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  public void ReInit(NpaParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jjtree.reset();
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /**
   * Advances one token and checks its kind; on a match the generation moves on so older
   * choice-point stamps stop counting, and on a mismatch the position is restored so token still
   * points at the last good token when the error is built.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already read ahead by jj_ntk or getToken, and only asks the token manager
    // when the chain ends, so no token is read twice or lost.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Consumes the next token with no kind check, advancing the generation just like a successful
   * match.
   */
  public final Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Looks ahead without consuming: index 0 returns the current token, 1 the next, and so on,
   * appending fetched tokens to the chain so later consumes see them.
   */
  public final Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token's kind, fetching and linking it when absent, and caches the result in
   * jj_ntk until the next consume.
   */
  private int jj_ntk() {
    if ((jj_nt = token.next) == null) return (jj_ntk = (token.next = token_source.getNextToken()).kind);
    else return (jj_ntk = jj_nt.kind);
  }

  /**
   * Builds the error from two sources: the kind a failed jj_consume_token wanted, and every choice
   * point stamped in the current generation. For example, after Assignment consumes kind 21 and
   * the next token is neither 47 nor 49, point 17 holds the current jj_gen, and its high mask
   * 0x28000 sets bits 15 and 17, giving expected kinds 47 and 49.
   */
  public final ParseException generateParseException() {
    jj_expentries.removeAllElements();
    boolean[] expected = new boolean[55];
    for (int i = 0; i < 55; i++) {
      expected[i] = false;
    }
    // Consumed here so a later error does not report this kind again.
    if (jj_kind >= 0) {
      expected[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 19; i++) {
      // Only points that failed since the last consumed token describe what could appear at the
      // current position.
      if (jj_la1[i] == jj_gen) {
        for (int bit = 0; bit < 32; bit++) {
          if ((jj_la1_0[i] & (1 << bit)) != 0) expected[bit] = true;
          if ((jj_la1_1[i] & (1 << bit)) != 0) expected[32 + bit] = true;
        }
      }
    }
    // Each expected kind becomes its own one-element sequence, in ascending kind order.
    for (int i = 0; i < 55; i++) {
      if (expected[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] sequences = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      sequences[i] = (int[]) jj_expentries.elementAt(i);
    }
    // token is the last successfully consumed token, as the failed consume restored it.
    return new ParseException(token, sequences, NpaParserConstants.tokenImage);
  }

  /**
   * Parses the whole input as any number of top-level code items or procedures followed by kind 0,
   * and returns the root node that all of them hang under; empty input yields a root with no
   * children.
   */
  public final ASTStart Start() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTStart jjtn$ = new ASTStart(this, 0);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    try {
      label_1:
      while (true) {
        // The first switch only decides whether another item follows; the second picks the rule,
        // so a kind outside both lists ends the loop and must then be kind 0.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
          case 22:
          case 23:
          case 24:
          case 26:
          case 28:
          case 29:
          case 30:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
          case 15:
            break;
          default:
            // Stamping point 0 lets an error at the final consume list the kinds that could have
            // continued the loop.
            jj_la1[0] = jj_gen;
            break label_1;
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
          case 22:
          case 23:
          case 24:
          case 26:
          case 28:
          case 29:
          case 30:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
            code();
            break;
          case 15:
            Procedure();
            break;
          default:
            jj_la1[1] = jj_gen;
            // Forcing a failing consume with kind -1 leaves jj_kind at -1, so the error lists only
            // the stamped choice points.
            jj_consume_token(-1);
            throw new ParseException();
        }
      }
      // Input must end right after the last item; any leftover token fails here.
      jj_consume_token(0);
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      return jjtn$;
    } catch (Throwable jjte$) {
      // jjtc$ still true means the node was never closed, so its partial scope is dropped;
      // otherwise it was already pushed and is popped, keeping the stack as it was before this
      // rule.
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        throw (RuntimeException) jjte$;
      }
      if (jjte$ instanceof ParseException) {
        throw (ParseException) jjte$;
      }
      throw (Error) jjte$;
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Dispatches one code item by its first token kind; it builds no node of its own, so the chosen
   * rule's node goes straight into the caller's scope.
   */
  public final void code() throws ParseException {
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
      case 24:
        Block();
        break;
      case 26:
        Loop();
        break;
      case 22:
      case 23:
        Function();
        break;
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
        NpaFunction();
        break;
      case 28:
      case 29:
      case 30:
        Statement();
        break;
      default:
        jj_la1[2] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
  }

  /**
   * Parses kind 15, a kind 47 name, kind 16, kind 13, a body, and kind 14; the body's nodes become
   * children of the Procedure node, which stores the name.
   */
  public final void Procedure() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTProcedure jjtn$ = new ASTProcedure(this, 2);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    try {
      jj_consume_token(15);
      t = jj_consume_token(47);
      jj_consume_token(16);
      // Set as soon as the name is read, before the body, so the name is already stored even if
      // the body fails afterwards.
      jjtn$.setAttribute(t.image);
      jj_consume_token(13);
      blockCode();
      jj_consume_token(14);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * A Block node gets three kinds of children in order: a Begin node, the nodes of the body, and
   * an End node. Begin wraps kinds 24 and 17, then either a kind 47 name or a Statement, then kind
   * 18; End wraps kinds 25 and 17, a name, and kind 18.
   */
  public final void Block() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTBlock jjtn$ = new ASTBlock(this, 3);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t = null;
    try {
      ASTBegin beginNode$ = new ASTBegin(this, 4);
      boolean beginOpen$ = true;
      jjtree$.openNodeScope(beginNode$);
      try {
        jj_consume_token(24);
        jj_consume_token(17);
        // When the Statement branch is taken, t stays null and the Statement node becomes the
        // Begin node's child instead of a name attribute.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
          case 47:
            t = jj_consume_token(47);
            break;
          case 28:
          case 29:
          case 30:
            Statement();
            break;
          default:
            jj_la1[3] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        jj_consume_token(18);
        jjtree$.closeNodeScope(beginNode$, true);
        beginOpen$ = false;
        if (t != null) beginNode$.setAttribute(t.image);
      } catch (Throwable jjte$) {
        if (beginOpen$) {
          jjtree$.clearNodeScope(beginNode$);
          beginOpen$ = false;
        } else {
          jjtree$.popNode();
        }
        if (jjte$ instanceof RuntimeException) {
          {
            if (true) throw (RuntimeException) jjte$;
          }
        }
        if (jjte$ instanceof ParseException) {
          {
            if (true) throw (ParseException) jjte$;
          }
        }
        {
          if (true) throw (Error) jjte$;
        }
      } finally {
        if (beginOpen$) {
          jjtree$.closeNodeScope(beginNode$, true);
        }
      }
      // Runs after the Begin scope is closed, so the body's nodes attach to the Block node, not to
      // Begin.
      blockCode();
      ASTEnd endNode$ = new ASTEnd(this, 5);
      boolean endOpen$ = true;
      jjtree$.openNodeScope(endNode$);
      try {
        jj_consume_token(25);
        jj_consume_token(17);
        t = jj_consume_token(47);
        jj_consume_token(18);
        jjtree$.closeNodeScope(endNode$, true);
        endOpen$ = false;
        // t is reused here; the End name is stored independently of the Begin name, and nothing
        // compares the two.
        endNode$.setAttribute(t.image);
      } finally {
        if (endOpen$) {
          jjtree$.closeNodeScope(endNode$, true);
        }
      }
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Kind 26, a body, kind 27; the body's nodes become the Loop node's children.
   */
  public final void Loop() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTLoop jjtn$ = new ASTLoop(this, 6);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    try {
      jj_consume_token(26);
      blockCode();
      jj_consume_token(27);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Parses zero or more items until a token that cannot start one, so an empty body is accepted.
   * Beyond the top-level items it allows the NPA loop and block forms, but not kind 15, so a
   * Procedure may appear only at top level.
   */
  public final void blockCode() throws ParseException {
    label_2:
    while (true) {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 22:
        case 23:
        case 24:
        case 26:
        case 28:
        case 29:
        case 30:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 32:
        case 33:
        case 34:
        case 36:
        case 37:
          break;
        default:
          // As in Start, this stamp lets the closing token's error also list the kinds that would
          // have continued the body.
          jj_la1[4] = jj_gen;
          break label_2;
      }
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 22:
        case 23:
        case 24:
        case 26:
        case 28:
        case 29:
        case 30:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
          code();
          break;
        case 32:
        case 33:
        case 34:
          NpaLoop();
          break;
        case 36:
        case 37:
          NpaBlock();
          break;
        default:
          jj_la1[5] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
    }
  }

  /**
   * Kind 22 or 23 sets the node's type, then kind 17, a kind 47 name, and kind 18; the name is
   * stored only once the node is closed.
   */
  public final void Function() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTFunction jjtn$ = new ASTFunction(this, 7);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    try {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 22:
          t = jj_consume_token(22);
          break;
        case 23:
          t = jj_consume_token(23);
          break;
        default:
          jj_la1[6] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
      jjtn$.setType(t.image);
      jj_consume_token(17);
      t = jj_consume_token(47);
      jj_consume_token(18);
      // No rule is called inside, so this node never has children.
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      jjtn$.setAttribute(t.image);
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Kind 32, 33 or 34 becomes the type (the high mask 0x7 at point 7 is bits 0-2, kinds 32-34),
   * then a kind 47 name, a body, and kind 35. It builds an ASTNpaBlock node with the same id as
   * NpaBlock.
   */
  public final void NpaLoop() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTNpaBlock jjtn$ = new ASTNpaBlock(this, 8);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    try {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 32:
          t = jj_consume_token(32);
          break;
        case 33:
          t = jj_consume_token(33);
          break;
        case 34:
          t = jj_consume_token(34);
          break;
        default:
          jj_la1[7] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
      jjtn$.setType(t.image);
      t = jj_consume_token(47);
      jjtn$.setAttribute(t.image);
      blockCode();
      jj_consume_token(35);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Same shape as NpaLoop, with kind 36 or 37 as the type and kind 38 closing the body.
   */
  public final void NpaBlock() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTNpaBlock jjtn$ = new ASTNpaBlock(this, 8);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    try {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 36:
          t = jj_consume_token(36);
          break;
        case 37:
          t = jj_consume_token(37);
          break;
        default:
          jj_la1[8] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
      jjtn$.setType(t.image);
      t = jj_consume_token(47);
      jjtn$.setAttribute(t.image);
      blockCode();
      jj_consume_token(38);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Kind 39 to 46 becomes the type, then a kind 47 name; the node has no children.
   */
  public final void NpaFunction() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTNpaFunction jjtn$ = new ASTNpaFunction(this, 9);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    try {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 39:
          t = jj_consume_token(39);
          break;
        case 40:
          t = jj_consume_token(40);
          break;
        case 41:
          t = jj_consume_token(41);
          break;
        case 42:
          t = jj_consume_token(42);
          break;
        case 43:
          t = jj_consume_token(43);
          break;
        case 44:
          t = jj_consume_token(44);
          break;
        case 45:
          t = jj_consume_token(45);
          break;
        case 46:
          t = jj_consume_token(46);
          break;
        default:
          jj_la1[9] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
      jjtn$.setType(t.image);
      t = jj_consume_token(47);
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      jjtn$.setAttribute(t.image);
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * A Size node followed by one or more Attribute nodes, all children of the Statement node.
   */
  public final void Statement() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTStatement jjtn$ = new ASTStatement(this, 10);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    try {
      Size();
      label_3:
      while (true) {
        Attribute();
        // Attribute begins with kind 47, so the loop stops as soon as the next token is anything
        // else; at least one Attribute is always required.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
          case 47:
            break;
          default:
            jj_la1[10] = jj_gen;
            break label_3;
        }
      }
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Kind 28, 29 or 30 sets the type, optionally followed by kind 15, a kind 49 value and kind 16
   * as the subscript.
   */
  public final void Size() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTSize jjtn$ = new ASTSize(this, 11);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    Token t2 = null;
    try {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 28:
          t = jj_consume_token(28);
          break;
        case 29:
          t = jj_consume_token(29);
          break;
        case 30:
          t = jj_consume_token(30);
          break;
        default:
          jj_la1[11] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
      }
      jjtn$.setType(t.image);
      // Optional part: point 12's low mask 0x8000 is 1<<15, so a later error here lists kind 15
      // among the choices.
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 15:
          {
            jj_consume_token(15);
            t2 = jj_consume_token(49);
            jj_consume_token(16);
            break;
          }
        default:
          jj_la1[12] = jj_gen;
      }
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      // Set only when the optional part was present, so a node without one keeps no subscript.
      if (t2 != null) jjtn$.setSubscript(t2.image);
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * A kind 47 name, then in this fixed order an optional assignment, an optional mask, and an
   * optional list opened by kind 17. The list holds zero or more ValidValue children and ends with
   * kind 18. Name, value and mask are stored after the node closes.
   */
  public final void Attribute() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTAttribute jjtn$ = new ASTAttribute(this, 12);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    Token t;
    Token tv = null;
    Token tMask = null;
    try {
      t = jj_consume_token(47);
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 21:
          tv = Assignment();
          break;
        default:
          jj_la1[13] = jj_gen;
      }
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 31:
          tMask = Mask();
          break;
        default:
          jj_la1[14] = jj_gen;
      }
      // Point 13's low mask 0x200000 is 1<<21, the kind that starts an assignment, and point 14
      // covers the mask's kind 31; both stamps feed an error raised here.
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 17:
          {
            jj_consume_token(17);
            label_4:
            while (true) {
              switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                case 47:
                  break;
                default:
                  jj_la1[15] = jj_gen;
                  // Any token other than kind 47 ends the list and must be kind 18, so an empty
                  // list of kind 17 then 18 is valid.
                  jj_consume_token(18);
                  break label_4;
              }
              ValidValue();
            }
            break;
          }
        default:
          jj_la1[16] = jj_gen;
      }
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      // Value and mask are stored only if present, so their absence is visible to readers of the
      // node.
      jjtn$.setAttribute(t.image);
      if (tv != null) jjtn$.setValue(tv.image);
      if (tMask != null) jjtn$.setMask(tMask.image);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  /**
   * Consumes kind 21 and returns the following kind 47 or 49 token for the caller to store; it
   * builds no node.
   */
  public final Token Assignment() throws ParseException {
    Token t;
    jj_consume_token(21);
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
      case 47:
        t = jj_consume_token(47);
        break;
      case 49:
        t = jj_consume_token(49);
        break;
      default:
        jj_la1[17] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
    return t;
  }

  /**
   * Consumes kind 31 and returns the kind 49 token that follows; it builds no node.
   */
  public final Token Mask() throws ParseException {
    Token t;
    jj_consume_token(31);
    t = jj_consume_token(49);
    return t;
  }

  /**
   * A kind 47 name and an Assignment, with an optional trailing kind 20, so the last value in a
   * list may omit it.
   */
  public final void ValidValue() throws ParseException {
    JJTNpaParserState jjtree$ = jjtree;
    ASTValidValue jjtn$ = new ASTValidValue(this, 13);
    boolean jjtc$ = true;
    jjtree$.openNodeScope(jjtn$);
    try {
      Token t = jj_consume_token(47);
      Token tValue = Assignment();
      // Kind 20 is consumed only when present; values may follow each other with or without it.
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case 20:
          jj_consume_token(20);
          break;
        default:
          jj_la1[18] = jj_gen;
      }
      jjtree$.closeNodeScope(jjtn$, true);
      jjtc$ = false;
      jjtn$.setAttribute(t.image);
      jjtn$.setValue(tValue.image);
    } catch (Throwable jjte$) {
      if (jjtc$) {
        jjtree$.clearNodeScope(jjtn$);
        jjtc$ = false;
      } else {
        jjtree$.popNode();
      }
      if (jjte$ instanceof RuntimeException) {
        {
          if (true) throw (RuntimeException) jjte$;
        }
      }
      if (jjte$ instanceof ParseException) {
        {
          if (true) throw (ParseException) jjte$;
        }
      }
      {
        if (true) throw (Error) jjte$;
      }
    } finally {
      if (jjtc$) {
        jjtree$.closeNodeScope(jjtn$, true);
      }
    }
  }

  public final void enable_tracing() {
  }

  public final void disable_tracing() {
  }

}

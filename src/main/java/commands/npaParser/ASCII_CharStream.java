package commands.npaParser;

/** The char stream NpaParser expects; bytes are read as ISO-8859-1 like the old ASCII_CharStream. */
public class ASCII_CharStream extends SimpleCharStream {
  /**
   * Wrapping the bytes in an ISO-8859-1 reader maps each byte to the char of the same value, so no
   * input can fail to decode.
   */
  public ASCII_CharStream(java.io.InputStream s, int line, int col) { super(latin1(s), line, col); }
  public ASCII_CharStream(java.io.Reader s, int line, int col)      { super(s, line, col); }
  /**
   * The new stream is wrapped the same way, so a reset parser still reads bytes as ISO-8859-1.
   */
  public void ReInit(java.io.InputStream s, int line, int col)     { ReInit(latin1(s), line, col); }
  private static java.io.Reader latin1(java.io.InputStream s) {
    try { return new java.io.InputStreamReader(s, "ISO-8859-1"); }
    catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e.toString()); }
  }
}

/*
 * Wraps StreamTokenizer as a recursive-descent parser helper with one token of lookahead: the
 * constructor reads the first token, and each parse method checks the current ttype/sval/nval,
 * captures the value, then advances with getNextToken. The nextWordIs and nextCharIs methods only
 * test, and nextWordIs consumes just on a match. Each failure is reported through
 * ParsingException, built from the file name, the current line and what was expected versus the
 * current token.
 */
package com.obderen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/** People can extend the tokenizer to add new stuff */
public class SimpleTokenizer extends StreamTokenizer {
  /**
   * Only used to label error messages; may be null, in which case messages omit the file part.
   */
  String fileName;

  /** Create the tokenizer: giving it the stream, the file name (for errors) and the associated exception class.
    * The exception class is currently not used.
    */
  public SimpleTokenizer(Reader r, String fn, Class exceptionClass) throws ParsingException {
    super(new BufferedReader(r));
    fileName = fn;
    slashStarComments(true);
    slashSlashComments(true);
    eolIsSignificant(false);
    wordChars('_','_');
    // Clears StreamTokenizer's default line-comment role for '/', so a lone '/' or '*' comes back
    // as its own token while slash comments are still skipped.
    ordinaryChar('/');
    ordinaryChar('*');
    // Primes the lookahead so the first parse call already sees a token in ttype.
    getNextToken();
  }
  
  /**
   * Accepts any word; s only describes the expectation in the error message.
   */
  public String parseKeyword(String s) throws ParsingException {
    if(ttype != TT_WORD)
      throw (ParsingException) getParsingException("'"+s+"'").fillInStackTrace();
    String str = sval;
	getNextToken();
    return str;
  }
  
  public String parseString(String s) throws ParsingException {
    if(ttype != '\"')
      throw (ParsingException) getParsingException("'"+s+"'").fillInStackTrace();
    String str = sval;
	getNextToken();
    return str;
  }

  public void parseOrdinaryChar(int c) throws ParsingException {
    parseOrdinaryChar(c, "'" + new Character((char)c).toString() + "'");
  }

  public void parseOrdinaryChar(int c, String s) throws ParsingException {
    if(ttype != c)
      throw (ParsingException) getParsingException(s).fillInStackTrace();
    getNextToken();
  }

  public boolean nextWordIs(String word) throws ParsingException {
    if(ttype == TT_WORD && sval.equals(word)) {
	  getNextToken();
      return true;
	}
    return false;
  }

  /**
   * Tests the current token without consuming it.
   */
  public boolean nextCharIs(int c) {
    if(ttype != c)
	  return false;
    else
      return true;
  }

  public boolean nextCharIs(char c) {
    return nextCharIs((int)c);
  }

  public void parseFixedWord(String s) throws ParsingException {
    if(ttype != TT_WORD)
      throw (ParsingException) 
        getParsingException("'" + s + "'").fillInStackTrace();
    if(!sval.equals(s))
      throw (ParsingException) 
        getParsingException("'" + s + "'").fillInStackTrace();
	getNextToken();
  }
  
  /**
   * Builds the hint appended to errors, e.g. {"x","y"} gives ` (one of "x", "y")`.
   */
  String toString(String keyword[]) {
    String s = " (one of ";
    for(int i = 0; i < keyword.length; i++) {
      s+=(i==0?"":", ")+"\""+keyword[i]+"\"";
	}
    return s+")";
  }

  public int parseOneOf(String keyword[], String start) throws ParsingException {
    int i = parseOneOf(keyword);
    if(i == -1)
      throw (ParsingException) 
        getParsingException(start + toString(keyword)).fillInStackTrace();
    return i;
  }

  /**
   * A word that matches nothing returns -1 and stays unconsumed, but a non-word throws.
   */
  public int parseOneOf(String keyword[]) throws ParsingException {
    if(ttype != TT_WORD)
      throw (ParsingException) 
	  getParsingException("a word " + toString(keyword)).fillInStackTrace();
    int result = -1;
    // The loop does not stop at a match, so with duplicate entries the last index wins, e.g.
    // {"a","b","a"} with "a" returns 2.
    for(int i = 0; i< keyword.length; i++) {
      if(sval.equals(keyword[i]))
        result = i;
	}
    if(result != -1)
	  getNextToken();
	return result;
  }

  public int parseInteger() throws ParsingException {
    if(ttype != TT_NUMBER)
      throw (ParsingException) getParsingException("a number").fillInStackTrace();
    // The cast truncates toward zero, so 3.7 becomes 3.
    int i = (int) nval;
	getNextToken();
	return i;
  }

  public float parseFloat() throws ParsingException {
    if(ttype != TT_NUMBER)
      throw (ParsingException) getParsingException("a number").fillInStackTrace();
    float f = (float) nval;
	getNextToken();
	return f;
  }

  public int getNextToken() throws ParsingException {
    try {
      return super.nextToken();
    } catch(IOException e) {
      // Turns the reader's IOException into a ParsingException whose got text carries the original
      // exception.
      throw (ParsingException) getParsingException("another token", "an IOException : "+e).fillInStackTrace();
    }
  }

  public boolean eof() {
    if(ttype == TT_EOF)
      return true;
    else
      return false;
  }
  
  /**
   * Reads a `value;` pair, so the input `red;` returns "red" and consumes both the word and the
   * semicolon.
   */
  public String parseKeywordValue(String word) throws ParsingException {
    if(ttype != TT_WORD)
      throw (ParsingException) getParsingException(word).fillInStackTrace();
	String res = sval;
    // The value is saved before advancing because sval is overwritten by the next token.
    if(getNextToken() != ';')
      throw (ParsingException) getParsingException("';'").fillInStackTrace();
    getNextToken();
	return res;
  }
  
  public String parseStringValue() throws ParsingException {
    if(ttype != '\"')
      throw (ParsingException) getParsingException("a string").fillInStackTrace();
    String res = sval;
    if(getNextToken() != ';')
      throw (ParsingException) getParsingException("';'").fillInStackTrace();
    getNextToken();
	return res;
  }

  public int parseIntegerValue() throws ParsingException {
    if(ttype != TT_NUMBER)
      throw (ParsingException) getParsingException("a number").fillInStackTrace();
	int res = (int) nval;
    if(getNextToken() != ';')
      throw (ParsingException) getParsingException("';'").fillInStackTrace();
    getNextToken();
	return res;
  }

  public ParsingException getParsingException(String awaited) {
    // Describes the current token: a number prints as a double such as "3.0", a word or quoted
    // string as its text, end of input as "End of File", and any other token as its single
    // character.
    return getParsingException(awaited,
      (ttype == TT_NUMBER) ? "" + nval
                   : (ttype == TT_WORD || ttype=='\"') ? sval
                                          : (ttype == TT_EOF) ? "End of File" 
										                      : ""+(char)ttype);
  }
  
  public ParsingException getParsingException(String awaited, String got) {
    // lineno() is read now, so the reported line is the tokenizer's line at creation time.
    return new ParsingException(fileName, lineno(), awaited, got);
  }
  
  public ParsingException makeParsingException(String msg) {
    return new ParsingException(fileName, lineno(), msg);
  }
  
  /** This exception is thrown when parsing fail. Fields are 
    * awaited : the awaited text in the stream
    * got : what was really read
    * lineNumber : at which line it occured. (the line number valid at the creation time of the exception)
    * fileName : the name of the file if any
    */
  public static class ParsingException extends Exception {
    String fileName;
    int lineNumber;
    String awaited;
    String got;

    /**
     * Leaves awaited and got null, so their getters return null for free-form errors.
     */
    public ParsingException(String fileName, int lineNumber, String msg) {
      super(msg);
      this.lineNumber = lineNumber;
      this.fileName = fileName;
    }
    public ParsingException(String fileName, int lineNumber, String awaited, String got) {
      super("awaited "+awaited+", got '"+got+"'.");
      this.lineNumber = lineNumber;
      this.fileName = fileName;
      this.awaited = awaited;
      this.got = got;
    }
    public String getMessage() {
      return (fileName==null?"":"in \""+fileName+"\", ")+"at line "+lineNumber+": "+super.getMessage();
    }
    public String getAwaited() { return awaited; }
    public String getFileName() { return fileName; }
    public String getGot() { return got; }
    public int getLineNumber() { return lineNumber; }
  }
}

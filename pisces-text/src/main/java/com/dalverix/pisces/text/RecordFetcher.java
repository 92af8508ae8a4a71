/*
 * Builds one record element of a text parser: it pulls lines from a TextDataSource using one of
 * three fetch models, then runs its child elements once per accepted record and collects the
 * results. The models are "read until a pattern matches", "read a fixed number of lines" and "read
 * until enough bytes". execute drives everything: each pass calls getMatchSource, which calls
 * getSource, which picks doUtilPattern, doLines or doLength, all of which read through readSource.
 * An optional pre-handler can then accept, retry or reject the fetched text. The shared state is
 * the source's current StringBuffer, which is archived and emptied by clearCurrent and undone line
 * by line via rollback counts. The controller's execute path and occurrence count are set per
 * record and reset afterwards.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.IPiscesDataSource;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordFetcher extends PiscesTextElement {

	/**
	 * Model names accepted by setModel and returned by getRealModel; getSource compares against
	 * them to pick the fetch routine.
	 */
	public static String MODEL_PATTERNUTIL = "patternUtil";
	public static String MODEL_LINES = "lines";
	public static String MODEL_LENGTH = "length";
	/**
	 * Comparison operators understood by getLengthOp and isMatchLength; any other string is
	 * treated as "=" by getLengthOp.
	 */
	public static String COMPARE_LESS = "<";
	public static String COMPARE_LARGE = ">";
	public static String COMPARE_LESSEQUAL = "<=";
	public static String COMPARE_LARGEEQUAL = ">=";
	public static String COMPARE_EQUAL = "=";

	/**
	 * When true, a failed lines or length match marks its stored exception to be thrown at the end
	 * of execute; otherwise the failure only stops the loop.
	 */
	private boolean exceptionWhenMatchError = false;

	/**
	 * In the length model, keeps reading further batches of readLines lines until the byte length
	 * is reached or the source runs out; false allows only the first batch.
	 */
	private boolean readUtilLarge = true;

	/**
	 * Byte length checked against each fetched text in the lines model, using lengthOp; values of
	 * zero or below turn the check off.
	 */
	private int   expectedLength = -1;
	private String lengthOp = COMPARE_EQUAL;

	/**
	 * model holds the raw configured name; modelReal keeps it only when it is one of the three
	 * known models, else null so getRealModel infers one.
	 */
	private String model;
	private String modelReal;
	/**
	 * When true, execute fetches once, discards the fetched text and returns null without running
	 * children or checking occurrences.
	 */
	private boolean skip = false;
	/**
	 * Occurrence bounds read by isOccurOver, isMatchOccurs and validateOccurs; negative means
	 * unbounded.
	 */
	private int maxOccurs = -1;
	private int minOccurs = -1;
	/**
	 * Class name for TextUserBeanManager; when null each record becomes a DataObject built from
	 * the children's result map.
	 */
	private String beanClass;

	/** setting of lines model */
	private int lines = 0;
	/** setting of length model args */
	private int length = 0;
	/**
	 * Optional regex the fetched text must contain (find, not full match) in the lines model; ptn
	 * is its compiled form kept in step by setPattern.
	 */
	private String pattern;
	private Pattern ptn;

	/** setting of pattern model args */
	private String patternUtil;
	/**
	 * Compiled form of patternUtil, rebuilt by setPatternUtil so doUtilPattern never recompiles.
	 */
	private Pattern ptnUtil;
	/**
	 * Regex marking fetched line batches to discard and skip in the lines model; ptnEscape is
	 * compiled by setEscapePattern.
	 */
	private String escapePattern;
    private Pattern ptnEscape;

    /**
     * Dumps the settings grouped by model for logging; some fields such as less and
     * exceptionWhenMatchError appear under more than one model because they are shared.
     */
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("===pattern Model args===\n");
    	buf.append("\tpatternUtil:").append(patternUtil).append("\n");
    	buf.append("\treadLines:").append(this.readLines).append("\n");
    	buf.append("===lines Model args===\n");
    	buf.append("\tlines:").append(this.lines).append("\n");
    	buf.append("\tpattern:").append(pattern).append("\n");
    	buf.append("\tescapePattern:").append(escapePattern).append("\n");
    	buf.append("\tless:").append(less).append("\n");
    	buf.append("\texpectedLength:").append(expectedLength).append("\n");
    	buf.append("\tlengthOp:").append(lengthOp).append("\n");
    	buf.append("\texceptionWhenMatchError:").append(exceptionWhenMatchError).append("\n");
    	buf.append("===length Model args===\n");
    	buf.append("\tlength:").append(this.length).append("\n");
    	buf.append("\tless:").append(less).append("\n");
    	buf.append("\treadLines:").append(readLines).append("\n");
    	buf.append("\treadUtilLarge:").append(readUtilLarge).append("\n");
    	buf.append("\texceptionWhenMatchError:").append(exceptionWhenMatchError).append("\n");
    	buf.append("===others setting===\n");
    	buf.append("\textend:").append(extend).append("\n");
    	buf.append("\tskip:").append(skip).append("\n");
    	buf.append("\tkeep:").append(keep).append("\n");
    	buf.append("\ttest:").append(test).append("\n");
    	buf.append("\tmaxOccurs:").append(maxOccurs).append("\n");
    	buf.append("\tminOccurs:").append(minOccurs).append("\n");
    	buf.append("\tbeanClass:").append(beanClass).append("\n");
    	buf.append("\tendLine:").append(endLine).append("\n");
    	return buf.toString();
    }

	public String getEscapePattern() {
		return escapePattern;
	}

	/**
	 * The pattern is compiled at set time, so a bad regex fails with PatternSyntaxException during
	 * configuration rather than while parsing.
	 */
	public void setEscapePattern(String escapePattern) {
		this.escapePattern = escapePattern;
		this.ptnEscape=Pattern.compile(escapePattern);
	}

	/** setting of pattern model args */
	private int readLines = 1;
	/**
	 * When true, a successful fetch rolls its lines back so the same text can be read again, and
	 * execute clears the current text at the end.
	 */
	private boolean test = false;
	/**
	 * When true, getSource keeps the existing current text instead of archiving and clearing it,
	 * so new lines extend it.
	 */
	private boolean extend = false;
	/** setting of length model args */
	private boolean less = false;
	/**
	 * Line terminator passed to source.next when reading, and appended to the current text before
	 * it is archived.
	 */
	private String endLine = "\n";

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public int getReadLines() {
		return readLines;
	}

	public void setReadLines(int readLines) {
		this.readLines = readLines;
	}

	public String getPatternUtil() {
		return patternUtil;
	}

	/**
	 * Setting this also makes getRealModel choose the pattern model when no explicit model is
	 * given, since patternUtil is checked first.
	 */
	public void setPatternUtil(String patternUtil) {
		this.patternUtil = patternUtil;
		this.ptnUtil=Pattern.compile(this.patternUtil);
	}

	public boolean isReadUtilLarge() {
		return readUtilLarge;
	}

	public void setReadUtilLarge(boolean readUtilLarge) {
		this.readUtilLarge = readUtilLarge;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isLess() {
		return less;
	}

	public int getExpectedLength() {
		return expectedLength;
	}

	public void setExpectedLength(int expectedLength) {
		this.expectedLength = expectedLength;
	}

	public void setLess(boolean less) {
		this.less = less;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * Stores the text and its compiled regex together; doLines and isCurrentLineMatching test ptn
	 * only when pattern is non-null.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
		this.ptn=Pattern.compile(pattern);
	}

	public int getLines() {
		return lines;
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

	public String getEndLine() {
		return endLine;
	}

	public void setEndLine(String endLine) {
		this.endLine = endLine;
	}

	public boolean isExtend() {
		return extend;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public String getBeanClass() {
		return beanClass;
	}

	public void setBeanClass(String beanClass) {
		this.beanClass = beanClass;
	}

	/**
     * Getter for property maxOccurs.
     * @return Value of property maxOccurs.
     */
    public int getMaxOccurs() {
    	return this.maxOccurs;
    }

    /**
     * Setter for property maxOccurs.
     * @param newMaxOccurs New value of property maxOccurs.
     */
    public void setMaxOccurs(int newMaxOccurs) {
    	this.maxOccurs = newMaxOccurs;
    }

    /**
     * Getter for property minOccurs.
     * @return Value of property minOccurs.
     */
    public int getMinOccurs() {
    	return this.minOccurs;
    }

    /**
     * Setter for property minOccurs.
     * @param newMinOccurs New value of property minOccurs.
     */
    public void setMinOccurs(int newMinOccurs) {
    	this.minOccurs = newMinOccurs;
    }

	/**
	 * Normalises the stored operator to one of the five constants, mapping null or any unknown
	 * value to "=". For example "<>" yields "=".
	 */
	public String getLengthOp() {
		if (this.lengthOp == null) {
			return this.COMPARE_EQUAL;
		} else if (this.COMPARE_EQUAL.equals(this.lengthOp)) {
			return this.COMPARE_EQUAL;
		} else if (this.COMPARE_LESS.equals(this.lengthOp)) {
			return this.COMPARE_LESS;
		} else if (this.COMPARE_LARGE.equals(this.lengthOp)) {
			return this.COMPARE_LARGE;
		} else if (this.COMPARE_LESSEQUAL.equals(this.lengthOp)) {
			return this.COMPARE_LESSEQUAL;
		} else if (this.COMPARE_LARGEEQUAL.equals(this.lengthOp)) {
			return this.COMPARE_LARGEEQUAL;
		} else {
			return this.COMPARE_EQUAL;
		}
	}

	public void setLengthOp(String lengthOp) {
		this.lengthOp = lengthOp;
	}

	/**
	 * Runs only configuration checks before each execute; no source state is touched here.
	 */
	protected void setup(IPiscesDataSource source, DataObject dataObject)
			throws PiscesTextException {
		//check
		this.validate();
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * Returns the fetch result of whichever model applies, or a bare match when no model applies
	 * but maxOccurs is positive, so the record can still repeat up to that bound without reading.
	 */
	protected GetTextSourceInfo getSource(
			TextDataSource source,
			DataObject dataObject,
			TextExecuteController controller)
			throws PiscesException {
		// Archiving first means each record starts from an empty buffer unless extend asks to
		// accumulate across fetches.
		if (!this.extend) {
		    //clear the current string
			clearCurrent(source);
		}
		GetTextSourceInfo fetchInfo = null;
		String modelTmp = this.getRealModel();
		logger.debug("Account Parse Model..."
				+ "(" + modelTmp + ")");
		if (MODEL_PATTERNUTIL.equals(modelTmp)) {
			fetchInfo = this.doUtilPattern(source);
		} else if (MODEL_LINES.equals(modelTmp)) {
			fetchInfo = this.doLines(source);
		} else if (MODEL_LENGTH.equals(modelTmp)) {
			fetchInfo = this.doLength(source);
		} else if (maxOccurs>0) {
			fetchInfo = new GetTextSourceInfo();
			fetchInfo.setMatch(true);
		}
		return fetchInfo;
	}

	public String getModel() {
		return model;
	}

	/**
	 * Only the three known names are kept in modelReal; any other value, including null, leaves it
	 * null so the model is inferred from the other settings.
	 */
	public void setModel(String model) {
		this.model = model;
		if (this.MODEL_PATTERNUTIL.equals(model)) {
			this.modelReal = model;
		} else if (this.MODEL_LINES.equals(model)) {
			this.modelReal = model;
		} else if (this.MODEL_LENGTH.equals(model)) {
			this.modelReal = model;
		} else {
			this.modelReal = null;
		}
	}

	public boolean isExceptionWhenMatchError() {
		return exceptionWhenMatchError;
	}

	public void setExceptionWhenMatchError(boolean exceptionWhenMatchError) {
		this.exceptionWhenMatchError = exceptionWhenMatchError;
	}

	/**
	 * Falls back in a fixed priority when no valid model was set: patternUtil, then non-zero
	 * lines, then non-zero length. For example lines=3 and length=80 with no model gives "lines".
	 * If none apply, null is returned.
	 */
	private String getRealModel() {
		if (this.modelReal==null) {
			if (this.patternUtil!=null) {
				return this.MODEL_PATTERNUTIL;
			} else if (this.lines!=0) {
				return this.MODEL_LINES;
			} else if (this.length!=0) {
				return this.MODEL_LENGTH;
			}
		}
		return this.modelReal;
	}

	/**
	 * Reads batches of readLines lines until the current text holds at least length bytes in the
	 * source charset. The outcomes are a match, end of input, a shorter text accepted because less
	 * is set, or a rollback with an exception attached.
	 */
	private GetTextSourceInfo doLength(TextDataSource source)
		throws PiscesException {
		//init
		GetTextSourceInfo result = new GetTextSourceInfo();
		boolean match = false;
	    int realLines = 0;
	    int tempLines = 0;
	    String charSet = source.getCharset();
		logger.info("Do Length Model..."
				+"(length="+length
				+";charSet="+charSet
			    + ";readUtilLarge="+this.readUtilLarge+")");
		logger.debug("readLines..."
				+"(readLines="+this.readLines+")");
		// The first batch is read before any length check, so an empty buffer is never tested on
		// its own.
		realLines = this.readSource(source, this.readLines);
		logger.debug("realLines..."
				+"(realLines="+realLines+")");
		LengthMatchResult matchResult = null;
		// With readUtilLarge set, the loop stops when a read returns no lines. With it unset, it
		// stops after the first check whatever the result.
		do {
			//is match length?
			matchResult = this.isMatchLength(source.current().toString(), charSet, this.length, COMPARE_LARGEEQUAL);
			if (matchResult.isMatch()) {
				match = true;
				break;
			} else if (!this.readUtilLarge) {
				break;
			}
			// realLines accumulates every batch so a later rollback or test can undo the whole
			// fetch.
			tempLines = this.readSource(source, this.readLines);
			realLines += tempLines;
		} while (tempLines!=0);
		result.setRealines(realLines);
		if (match) {
			logger.debug("match the length...");
			if (this.test) {
				logger.debug("Arg test is true...rollback");
				// Rolling back after a match lets the next read see the same lines again while
				// this call still reports success.
				source.rollback(realLines);
			}
			result.setMatch(true);
			return result;
		}
		logger.debug("match the length...");
		// Nothing buffered and nothing read means input is exhausted: report no match and attach
		// no exception, so execute ends quietly.
		if (source.current().toString().length()==0 && realLines==0) {
			logger.debug("end of file...");
			result.setMatch(false);
			return result;
		}
		// less accepts a text shorter than length, typically the last record at end of input, as a
		// match.
		if (less) {
			logger.debug("allow less so it's match the length...");
			if (this.test) {
				logger.debug("Arg test is true...rollback");
				source.rollback(realLines);
			}
			result.setMatch(true);
			return result;
		}
		logger.debug("don't allow less ...");
		result.setMatch(false);
		// All lines read in this call are pushed back before reporting the failure so the next
		// element sees them.
		source.rollback(realLines);
		// The message arguments are the target length, the operator shown as "=", the actual byte
		// length from the last check and the element path.
		PiscesTextException exception = new PiscesTextException(
				PiscesTextException.EXE_EXPECTED_LENGTHS,
				new String[] {
				     String.valueOf(this.length), "=", String.valueOf(matchResult.getActualLength()), this.path
				});
		result.setException(exception);
		if (this.exceptionWhenMatchError) {
			result.setThrowException(true);
		}
		return result;
	}

	/**
	 * Reads exactly lines lines, or everything left when lines is zero or below. It then checks
	 * the count, pattern and expected length in that order, and loops while the fetched batch
	 * matches escapePattern.
	 */
	private GetTextSourceInfo doLines(TextDataSource source)
		throws PiscesException {
		GetTextSourceInfo result = new GetTextSourceInfo();
		logger.info("Do Lines Model..."
				+"(lines="+this.lines+")");
		int realLinesTmp = 0;
		String currentLine = null;
		String charSet = source.getCharset();
		boolean findMatchLine = false;
		// Each pass reads a fresh batch; realLinesTmp holds only the latest batch, so the counts
		// reported and rolled back refer to that batch.
		do {
			// For lines below one, readSource reads to the end of input, so this batch is the
			// whole remainder.
			realLinesTmp=this.readSource(source, lines);
			currentLine = source.current().toString();
			logger.debug("real read lines="+realLinesTmp);
			// Reading zero lines when asked for everything means end of input: no match and no
			// exception.
			if (lines<0 && realLinesTmp == 0) {
				logger.debug("lines<0 && realLinesTmp==0; end of the files.");
				source.rollback(realLinesTmp);
				result.setMatch(false);
				result.setRealines(realLinesTmp);
				return result;
			}
			// A positive lines value requires a full batch unless less is set. For example lines=4
			// with 3 left fails here with EXE_EXPECTED_LINES.
			if (lines>0) {
				if (realLinesTmp == 0) {
					source.rollback(realLinesTmp);
					result.setMatch(false);
					result.setRealines(realLinesTmp);
					return result;
				}
				// Zero lines read was handled just above, so only a short but non-empty batch
				// reaches this check.
				if (realLinesTmp!=this.lines && !less) {
					logger.debug("reallines less than expected.");
					source.rollback(realLinesTmp);
					result.setMatch(false);
					result.setRealines(realLinesTmp);
					PiscesTextException exception = new PiscesTextException(
							PiscesTextException.EXE_EXPECTED_LINES,
							new String[] {
							     String.valueOf(this.lines), String.valueOf(realLinesTmp), this.path
							});
					result.setException(exception);
					if (this.exceptionWhenMatchError) {
						result.setThrowException(true);
					}
					return result;
				}
				logger.debug("reallines match expected.");
			}
			// A pattern miss is reported with an exception but never marked to throw, regardless
			// of exceptionWhenMatchError.
			if (this.pattern != null) {
				logger.debug("check pattern("+this.pattern+")");
				if (!this.isMatchPattern(currentLine, this.ptn)) {
					logger.debug("don't match pattern("+this.pattern+")");
					source.rollback(realLinesTmp);
					result.setMatch(false);
					result.setRealines(realLinesTmp);
					PiscesTextException exception = new PiscesTextException(
							PiscesTextException.EXE_EXPECTED_PATTERN,
							new String[] {
					             this.pattern, this.path
							});
					result.setException(exception);
					result.setThrowException(false);
					return result;
				}
				logger.debug("match pattern("+this.pattern+")");
			}
			// Byte length is checked with the configured lengthOp. For example expectedLength=10
			// with "<=" accepts any text of at most 10 bytes in the source charset.
			if (this.expectedLength > 0) {
				LengthMatchResult matchResult = this.isMatchLength(currentLine, charSet, this.expectedLength, this.getLengthOp());
				if (!matchResult.isMatch()) {
					logger.debug("reallines don't match expected length...");
					source.rollback(realLinesTmp);
					result.setMatch(false);
					result.setRealines(realLinesTmp);
					PiscesTextException exception = new PiscesTextException(
							PiscesTextException.EXE_EXPECTED_LENGTHS,
							new String[] {
							     String.valueOf(this.expectedLength), this.getLengthOp(), String.valueOf(matchResult.getActualLength()), this.path
							});
					result.setException(exception);
					if (this.exceptionWhenMatchError) {
						result.setThrowException(true);
					}
					return result;
				}
				logger.debug("reallines match expected length...");
			}
			// A batch matching escapePattern is cleared and the loop reads the next batch; the
			// first batch that does not match ends the loop.
			if (this.escapePattern != null) {
			logger.debug("check escapePattern("+this.escapePattern+")");
				if (this.isMatchPattern(currentLine, this.ptnEscape)) {
					logger.debug("match escapePattern("+this.escapePattern+"),clear current");
					// This calls the source's own clearCurrent, not this class's, so the escaped
					// text is not archived with endLine here.
					source.clearCurrent();
				}else{
				logger.debug("don't match escapePattern("+this.escapePattern+"),keep current");
				findMatchLine=true;
				}
			}else{
				findMatchLine=true;
			}


		} while(!findMatchLine);
		//result := true
		if (this.isTest()) {
			logger.debug("Arg test is true...rollback");
			source.rollback(realLinesTmp);
		}
		// After a test rollback the reported count still equals the lines read, so callers can
		// roll back again if needed.
		result.setMatch(true);
		result.setRealines(realLinesTmp);
		return result;
	}

	/**
	 * Tests the current text against patternUtil before each read, so text already buffered (for
	 * example with extend) can match with zero lines read. Otherwise it reads batches of readLines
	 * until a match or until a read returns nothing.
	 */
	private GetTextSourceInfo doUtilPattern(TextDataSource source)
		throws PiscesException {
		GetTextSourceInfo result = new GetTextSourceInfo();
		boolean match = false;
		logger.info("Do UtilPattern Model..."
				+"("+this.patternUtil+")");
		int tempLines = 0;
		// The loop ends on a match or when a read returns zero lines; an empty source with no
		// match exits after one read.
		do {
			if (this.isMatchPattern(source.current().toString(), this.ptnUtil)) {
				match = true;
				break;
			}
			logger.debug("readLines:"+this.readLines);
			tempLines = this.readSource(source, this.readLines);
			//add to realines
			result.setRealines(result.getRealines()+tempLines);
			logger.debug("real read Lines:"+tempLines);
		} while (tempLines!=0);
		if (match) {
			logger.debug("Get Match Pattern...");
			result.setMatch(true);
			if (this.isTest()) {
				logger.debug("Arg test is true...rollback");
				source.rollback(result.getRealines());
			}
		} else {
            logger.debug("Don't Get Match Pattern...");
            // On no match every line read is pushed back and no exception is attached, so execute
            // simply stops repeating.
            source.rollback(result.getRealines());
		}
        return result;
	}

	public void validate() throws PiscesTextException {
		this.validateOccurs();
	}

	/**
	 * Uses find, so the regex only has to occur somewhere in the text; anchors are needed for
	 * whole-text matching.
	 */
	protected boolean isMatchPattern(String currentLine, Pattern pattern) {
		Matcher mch = pattern.matcher(currentLine);
		if (!mch.find()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Compares the byte length of the text in charSet, not its character count, with
	 * expectedLength using operation. For example "ab中" in UTF-8 is 5 bytes.
	 */
	protected LengthMatchResult isMatchLength(
			String currentLine, String charSet, int expectedLength, String operation)
			throws PiscesTextException {
		LengthMatchResult result = new LengthMatchResult();
		result.setMatch(false);
		// A negative expected length turns the check off and always matches, with actualLength
		// left at 0.
		if (expectedLength<0) {
			result.setMatch(true);
			return result;
		}
		byte[] bytes = null;
		try {
			// An unknown charset name is reported as a PiscesTextException carrying the element
			// path.
			bytes = currentLine.getBytes(charSet);
		} catch (UnsupportedEncodingException e) {
			throw new PiscesTextException(
					PiscesTextException.EXE_ENCODING_SUPPORT,
					new String[] { this.path }, e);
		}
		// The actual length is recorded before comparing so failure messages can report it.
		result.setActualLength(bytes.length);
		if(COMPARE_EQUAL.equals(operation)) {
			result.setMatch(bytes.length == expectedLength);
			return result;
		} else if(COMPARE_LESS.equals(operation)) {
			result.setMatch(bytes.length < expectedLength);
			return result;
		} else if(COMPARE_LARGE.equals(operation)) {
			result.setMatch(bytes.length > expectedLength);
			return result;
		} else if(COMPARE_LESSEQUAL.equals(operation)) {
			result.setMatch(bytes.length <= expectedLength);
			return result;
		} else if(COMPARE_LARGEEQUAL.equals(operation)) {
			result.setMatch(bytes.length >= expectedLength);
			return result;
		}
		// Reached only for an unrecognised operation, in which case the result stays a non-match.
		return result;
	}

	/**
	 * Pairs the outcome of a length comparison with the measured byte count so callers can include
	 * the actual length in error messages.
	 */
	private class LengthMatchResult {

		private boolean match;
		private int actualLength;

		/**
		 * @return the match
		 */
		public boolean isMatch() {
			return match;
		}
		/**
		 * @param match the match to set
		 */
		public void setMatch(boolean match) {
			this.match = match;
		}
		/**
		 * @return the actualLength
		 */
		public int getActualLength() {
			return actualLength;
		}
		/**
		 * @param actualLength the actualLength to set
		 */
		public void setActualLength(int actualLength) {
			this.actualLength = actualLength;
		}

	}

	/**
	 * Appends endLine to the current buffer, hands it to source.archive, then empties the same
	 * buffer. Archiving must come first, since afterwards the buffer is empty.
	 */
	protected void clearCurrent(IPiscesDataSource source) throws PiscesException {
		source.archive(((StringBuffer) source.current()).append(this.endLine));
		StringBuffer cur = (StringBuffer) source.current();
		cur.delete(0, cur.length());
	}

	/**
	 * Archives and empties the current text first, then rolls the source back by lines.
	 */
	protected void rollBack(IPiscesDataSource source, int lines) throws PiscesException {
		this.clearCurrent(source);
		source.rollback(lines);
	}

	/**
	 * Returns how many lines were actually read. A positive lineNos reads at most that many and
	 * stops early when next returns null; for example lineNos=3 with 2 left returns 2. Zero or
	 * negative reads until null.
	 */
	protected int readSource(IPiscesDataSource source, int lineNos) throws PiscesException {
		int reallines = 0;
		Object tempNext = null;
		if (lineNos>0) {
			for (int i=0; i<lineNos; i++) {
				tempNext = source.next(this.endLine, this.filter);
				if (tempNext == null) {
					return reallines;
				}
				reallines++;
			}
			return reallines;
		} else {
			while (true) {
				tempNext = source.next(this.endLine, this.filter);
				if (tempNext == null) {
					break;
				}
				reallines++;
			}
			return reallines;
		}
	}

	/**
	 * Returns true when no pattern is set, else whether the current text contains ptn. The cast
	 * requires the source to be a TextDataSource holding a StringBuffer.
	 */
	protected boolean isCurrentLineMatching(IPiscesDataSource source) {
		if (this.pattern == null) {
			return true;
		} else {
			TextDataSource td = (TextDataSource) source;
			StringBuffer current = (StringBuffer) td.current();
			Matcher mch = this.ptn.matcher(current.toString());
			if (!mch.find()) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Builds reflective arguments for the post-handler from placeholder names in its argument
	 * list. Unknown names become a null of type Object, and $result is the record map being built
	 * by execute. It then invokes the configured method and returns the info object the handler
	 * may have filled.
	 */
	protected HandleResultInfo doPostHandler(
		TextDataSource source, DataObject dataObject,
		TextExecuteController controller, Object result)
		throws PiscesException {
		String executePath = controller.getExecutePath();
		Integer childIndex = new Integer(controller.getCurrentChildNums());
		Integer occurs = new Integer(controller.getOccurTimes());
		HandleResultInfo info = new HandleResultInfo();
		//do process
		String[] methodArgs = this.postHandler.getMethodArgs();
		// objs and args_type are filled in parallel, and args_type picks the method signature, so
		// the handler's parameter types must match these classes exactly.
		Object[] objs = new Object[methodArgs.length];
		Class[] args_type = new Class[methodArgs.length];
		for (int i=0; i<methodArgs.length; i++) {
			if (methodArgs[i].equals("$currentLine")) {
				objs[i] = source.current();
				args_type[i] = StringBuffer.class;
			} else if (methodArgs[i].equals("$dataObject")) {
				objs[i] = dataObject;
				args_type[i] = DataObject.class;
			} else if (methodArgs[i].equals("$handleResultInfo")) {
				objs[i] = info;
				args_type[i] = HandleResultInfo.class;
			} else if (methodArgs[i].equals("$self")) {
				objs[i] = this;
				args_type[i] = PiscesTextElement.class;
			} else if (methodArgs[i].equals("$parent")) {
				objs[i] = this.getParent();
				args_type[i] = PiscesTextElement.class;
			} else if (methodArgs[i].equals("$path")) {
				objs[i] = executePath;
				args_type[i] = String.class;
			} else if (methodArgs[i].equals("$index")) {
				objs[i] = childIndex;
				args_type[i] = Integer.class;
			} else if (methodArgs[i].equals("$occurs")) {
				objs[i] = occurs;
				args_type[i] = Integer.class;
			} else if (methodArgs[i].equals("$children")) {
				objs[i] = this.getChildren();
				args_type[i] = List.class;
			} else if (methodArgs[i].equals("$result")) {
				objs[i] = result;
				args_type[i] = Object.class;
			} else {
				objs[i] = null;
				args_type[i] = Object.class;
			}
		}
		//invoke method
		try {
			// Any CommonBaseException from the reflective call is wrapped with the handler class,
			// method and execute path.
			PiscesUtil.invoke(this.postHandler.getClassObject(),
				this.postHandler.getMethodName(),
				args_type,
				objs);
		} catch (CommonBaseException e) {
			throw new PiscesTextException(PiscesTextException.EXE_ClS_INVOKE,
					new String[] {this.postHandler.getClassName(), this.postHandler.getMethodName(), executePath},
					e);
		}
		return info;
	}
	/**
	 * Same argument mapping as doPostHandler but without $result. The returned info decides in
	 * getMatchSource whether the fetched text is accepted, refetched or rejected.
	 */
	protected HandleResultInfo doPreHandler(
			TextDataSource source, DataObject dataObject, TextExecuteController controller)
		throws PiscesException {
			String executePath = controller.getExecutePath();
			Integer childIndex = new Integer(controller.getCurrentChildNums());
			Integer occurs = new Integer(controller.getOccurTimes());
			HandleResultInfo info = new HandleResultInfo();
			//do process
			String[] arg = this.preHandler.getMethodArgs();
			Object[] objs = new Object[arg.length];
			Class[] args_type = new Class[arg.length];
			for (int i=0; i<arg.length; i++) {
				if (arg[i].equals("$currentLine")) {
					objs[i] = source.current();
					args_type[i] = StringBuffer.class;
				} else if (arg[i].equals("$dataObject")) {
					objs[i] = dataObject;
					args_type[i] = DataObject.class;
				} else if (arg[i].equals("$handleResultInfo")) {
					objs[i] = info;
					args_type[i] = HandleResultInfo.class;
				} else if (arg[i].equals("$self")) {
					objs[i] = this;
					args_type[i] = PiscesTextElement.class;
				} else if (arg[i].equals("$parent")) {
					objs[i] = this.getParent();
					args_type[i] = PiscesTextElement.class;
				} else if (arg[i].equals("$path")) {
					objs[i] = executePath;
					args_type[i] = String.class;
				} else if (arg[i].equals("$index")) {
					objs[i] = childIndex;
					args_type[i] = Integer.class;
				} else if (arg[i].equals("$occurs")) {
					objs[i] = occurs;
					args_type[i] = Integer.class;
				} else if (arg[i].equals("$children")) {
					objs[i] = this.getChildren();
					args_type[i] = List.class;
				} else {
					objs[i] = null;
					args_type[i] = Object.class;
				}
			}
			//invoke method
			try {
				PiscesUtil.invoke(this.preHandler.getClassObject(),
					this.preHandler.getMethodName(),
					args_type,
					objs);
			} catch (CommonBaseException e) {
				throw new PiscesTextException(PiscesTextException.EXE_ClS_INVOKE,
						new String[] {this.preHandler.getClassName(), this.preHandler.getMethodName(), executePath},
						e);
			}
			return info;
		}

	/**
	 * Fetches text and applies the pre-handler verdict. Accept returns the fetch, continue fetches
	 * again recursively, and reject rolls back, clears the text and reports no match. A failed
	 * fetch also clears the current text.
	 */
	protected GetTextSourceInfo getMatchSource(
			TextDataSource source, DataObject dataObject,
			TextExecuteController controller)
		throws PiscesException {
		//do read source
		GetTextSourceInfo fetchInfo = this.getSource(source, dataObject, controller);
		if (fetchInfo.isMatch()) {
			//do prehandler
			if (this.preHandler!=null) {
				HandleResultInfo info = this.doPreHandler(source, dataObject, controller);
				// The handler's verdict replaces the model's result, so a reject turns a
				// successful fetch into a non-match that ends execute's loop.
				fetchInfo.setMatch(info.isMatch());
				if (info.isMatch()) {
					return fetchInfo;
				} else if (info.isContiune()) {//reload
					// Each retry runs getSource again; unless extend is set, that archives and
					// clears the rejected text before reading further lines.
					return this.getMatchSource(source, dataObject, controller);
				} else {
					// Only the lines of this last fetch are rolled back before the current text is
					// archived and cleared.
					source.rollback(fetchInfo.getRealines());
					this.clearCurrent(source);
					return fetchInfo;
				}
			} else {
				return fetchInfo;
			}
		} else {
			// Archiving on failure keeps the current text from leaking into the next element's
			// fetch.
			this.clearCurrent(source);
			return fetchInfo;
		}
	}

	/**
	 * Repeats fetch-and-parse while the occurrence bound allows and fetches match. Each record
	 * becomes a DataObject or user bean stored under an indexed key, and the list of all records
	 * is returned under the element id. It then throws any stored fetch exception, or an
	 * occurrence error if the count is outside minOccurs and maxOccurs.
	 */
	public Object execute(
			TextDataSource source, DataObject dataObject,
			TextExecuteController controller)
			throws PiscesException {
		this.logger.debug("execute record:" + this.id + "...");
		// Validation runs on every call, so bad occurrence or model settings fail before any input
		// is consumed.
		this.setup(source, dataObject);
		Map result = new HashMap();
		ArrayList list = new ArrayList();
		int count=0;
		Object beanObject = null;
		String parentExecutePath = controller.getExecutePath();
		String executePath = parentExecutePath + "." + this.getId();
		// Skipped records are fetched and discarded, and the occurrence bounds are not checked.
		if (this.skip) {
			this.logger.debug("skip is true.clear current string.");
			this.getMatchSource(source, dataObject, controller);
			this.clearCurrent(source);
			return null;
		}
		GetTextSourceInfo getInfo = null;
		// isOccurOver is checked before fetching, so reaching maxOccurs stops without reading the
		// next record. getInfo then keeps the last successful fetch.
		while (!this.isOccurOver(count) &&
			  ((getInfo= this.getMatchSource(source, dataObject, controller)).isMatch())) {
			// The source fetch state and keep flag are set for the children of this record and
			// reset after the loop.
			source.setStartFetch(0);
			if (this.keep) {
				source.setKeep(true);
			}
			// The result is not used; the call only repeats the pattern test on the current text.
			this.isCurrentLineMatching(source);
			// Children see an indexed path for this occurrence. For example path "file.rec" with
			// count 2 becomes the key PiscesUtil builds from both.
			controller.setExecutePath(PiscesUtil.assembleDataObjectKey(executePath, count));
			String oriPath = source.getPath();
			Map temp = this.executeChildren(source, dataObject, controller);
			// Children change the source path while running, so it is restored before the next
			// record.
			source.setPath(oriPath);
			// A missing bean class wraps the child results in a DataObject; otherwise the user
			// bean manager builds it, and a null bean is a configuration error.
			if (this.beanClass==null) {
				beanObject = new DataObject(temp);
			} else {
				beanObject = TextUserBeanManager.createUserBean(this.beanClass, temp);
			}
			if (beanObject==null) {
				throw new PiscesTextException(PiscesTextException.EXE_USERBEAN_LOAD,
						new String[] {this.beanClass, executePath});
			}
			// Each record is stored both under its indexed key in dataObject and in the list
			// returned under the plain path.
			dataObject.setValue(PiscesUtil.assembleDataObjectKey(executePath, count), beanObject);
			list.add(beanObject);
			count++;
			controller.setOccurTimes(count);
			// The post-handler runs after the occurrence count is updated, so $occurs reports
			// records processed so far including this one.
			if (this.postHandler != null) {
				this.doPostHandler(source, dataObject, controller, result);
			}
		}
		//reset occur times
		controller.setOccurTimes(0);
		// Source flags and the controller path are restored so the parent continues from a clean
		// state.
		source.setKeep(false);
		source.setStartFetch(0);
		controller.setExecutePath(parentExecutePath);
		//keep test
		if (test) {
			// In test mode the text left buffered by the last rolled-back fetch is archived and
			// cleared.
			this.clearCurrent(source);
		}
		// Results are published before exceptions are raised, so callers can still see the records
		// parsed so far.
		result.put(this.getId(), list);
		dataObject.setValue(executePath, list);

		//check exception
		if (getInfo.isThrowException() && getInfo.getException() != null) {
			// Only a fetch flagged to throw ends execute with its exception; other failed fetches
			// just end the repetition.
			getInfo.getException().setDataSource(source);
			throw getInfo.getException();
		}
		// The final count is checked against the bounds. For example minOccurs=2, maxOccurs=5 with
		// only one record fails with EXE_LOOP_TIMES.
		if (!this.isMatchOccurs(count)) {
			PiscesTextException exception = new PiscesTextException(PiscesTextException.EXE_LOOP_TIMES,
					new String[] {
			             String.valueOf(count), String.valueOf(this.minOccurs),
			             String.valueOf(this.maxOccurs), this.path});
			exception.setDataSource(source);
			throw exception;
		}
		return result;
	}

	/**
	 * Runs each child chosen by the controller in turn, giving each a source path of this
	 * element's path plus the child id. Non-null results are collected under the child ids.
	 */
	protected Map executeChildren(
			TextDataSource textSource, DataObject dataObject, TextExecuteController controller)
			throws PiscesException {
		Map result = new HashMap(10);
		PiscesTextElement temp = null;
		ExecuteChildrenInfo eInfo = controller.getCurrentEI();
		String oriPath = textSource.getPath();
		// nextExecuteChild gets the previous child and the controller's current execute info,
		// which is refreshed after each child because a child can change it.
		while((temp = controller.nextExecuteChild(this, temp, eInfo)) != null) {
			textSource.setPath(oriPath + "." + temp.getId());
			Object tempResult = null;
			// Execute info is reset and the child index set before each child so that child's
			// handlers see its own position.
			controller.resetExecuteInfo();
			controller.setCurrentChildNums(controller.getChildIndex(temp));
			tempResult = temp.execute(textSource, dataObject, controller);
			eInfo = controller.getCurrentEI();
			// Children that return null, such as skipped records, are left out of the map.
			if (tempResult!=null) {
				result.put(temp.getId(), tempResult);
			}
		}
		// The reset after the loop leaves the controller clean for the next record of this
		// element.
		controller.resetExecuteInfo();
		return result;
	}

	/**
	 * Tells execute whether the upper bound has been reached before fetching again. With equal
	 * bounds it stops at exactly that count; for example minOccurs=-1, maxOccurs=3 stops once
	 * count is 3. Negative maxOccurs never stops the loop.
	 */
	protected boolean isOccurOver(int count) {
		if (this.minOccurs == this.maxOccurs) {
			if (count == this.minOccurs) {
				return true;
			} else {
				return false;
			}
		} else if (this.minOccurs<0 && this.maxOccurs<0) {
			return false;
		} else if (this.minOccurs<0 && this.maxOccurs>0) {
			if (count>=this.maxOccurs) {
				return true;
			} else {
				return false;
			}
		} else if (this.minOccurs>0 && this.maxOccurs<0) {
			return false;
		} else if (this.minOccurs>0 && this.maxOccurs>0) {
			if (count>=this.maxOccurs) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Checks the final record count after the loop. For example bounds 2 and 5 accept 2 to 5
	 * records; both bounds negative accept any count, and a single negative bound leaves that side
	 * open.
	 */
	protected boolean isMatchOccurs(int count) {
		if (this.minOccurs == this.maxOccurs && this.minOccurs >= 0) {
			if (count == this.minOccurs) {
				return true;
			} else {
				return false;
			}
		} else if (this.minOccurs<0 && this.maxOccurs<0) {
			return true;
		} else if (this.minOccurs<0 && this.maxOccurs>0) {
			if (count<=this.maxOccurs) {
				return true;
			} else {
				return false;
			}
		} else if (this.minOccurs>0 && this.maxOccurs<0) {
			if (count>=this.minOccurs) {
				return true;
			} else {
				return false;
			}
		} else if (this.minOccurs>0 && this.maxOccurs>0) {
			if (count>=this.minOccurs && count<=this.maxOccurs) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Two configuration rules: minOccurs must not exceed a positive maxOccurs, and an element
	 * without a positive maxOccurs needs patternUtil, positive lines or positive length so it has
	 * a way to read input.
	 */
	protected void validateOccurs() throws PiscesTextException {
		if (this.minOccurs > this.maxOccurs && this.maxOccurs>0) {
			throw new PiscesTextException(PiscesTextException.CONF_OCCURS_ERROR,
					new String[] {
					String.valueOf(this.minOccurs),
					String.valueOf(this.maxOccurs),
					this.getPath()});
		}
		if (maxOccurs<=0 && this.patternUtil==null && this.lines<=0 && this.length<=0) {
			throw new PiscesTextException(PiscesTextException.CONF_RECORDSET_ATTRIBUTE,
					new String[] {String.valueOf(this.maxOccurs), this.getPath()});
		}
	}

	/**
	 * Standalone check of lazy regex matching: it prints whether ".*?9" is found in a sample line,
	 * then the match start, end and matched text.
	 */
	public static void main(String[] args) {
	    String pattern;
		pattern = ".*?9";
		String match = "DFSU4238942/40'                                 HMM415022   50711110 CTN  5988 50.51                   F/F";
		try {
			Pattern ptn = Pattern.compile(pattern);

			String currentLine = match;

            Matcher mch = ptn.matcher(currentLine);
            System.out.println(mch.find());

            // start and end throw IllegalStateException when find returned false; the catch below
            // prints that stack trace.
            int i = mch.start();
            int j = mch.end();
            System.out.println("i-->"+i);
            System.out.println("j-->"+j);
            System.out.println(match.substring(i, j));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}

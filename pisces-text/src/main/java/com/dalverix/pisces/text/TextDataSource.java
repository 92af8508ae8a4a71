/*
 * Reads text line by line from a TextReader and accumulates the lines read into currentLine,
 * joined by a chosen separator. Every physical line read is kept in lineArchive, so rollback can
 * push lines back, and next serves pushed-back lines first. The delete methods cut consumed text
 * from the front of currentLine and can copy it into archive. When keep is set, they only advance
 * startFetch instead. After close, the read and edit methods return null or false.
 */
package com.dalverix.pisces.text;

import com.dalverix.pisces.IPiscesDataSource;
import com.dalverix.pisces.IPiscesDataSourceFilter;
import com.dalverix.pisces.PiscesException;
import com.dalverix.taurus.text.TextException;
import com.dalverix.taurus.text.TextReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The Pisces Text TextDataSource provide tool for getting data from text
 * 
 * @see IPiscesDataSource
 * @see TextReader
 */

public class TextDataSource implements IPiscesDataSource {

    /**
     * A dotted path that callers set and extend, for example RecordSetFetcher appends a child id
     * to it.
     */
    private String path;

    private TextReader textReader;

    /*
     * record current line, FETCH & DELETE will effect it
     */
    private StringBuffer currentLine = new StringBuffer();

    /**
     * When true, the delete methods leave currentLine untouched and only move startFetch forward.
     */
    private boolean keep;

    public boolean isKeep() {
	return keep;
    }

    public void setKeep(boolean keep) {
	this.keep = keep;
    }

    /*
     * record residue of source
     */
    private StringBuffer archive = new StringBuffer();

    /**
     * This text is inserted between lines when they are joined in currentLine.
     */
    private String nextSeparatorRN = "\r\n";

    private String nextSeparatorN = "\n";

    /**
     * Holds the escaped text with a literal backslash and letters, not control characters, and is
     * matched against the separatorType argument.
     */
    private final String S_TYPE_RN = "\\r\\n";

    private final String S_TYPE_N = "\\n";

    /**
     * Each line taken from the reader is stored once, in read order, and rollback indexes it from
     * the end.
     */
    private ArrayList lineArchive = new ArrayList();

    private int startFetch = 0;

    private boolean isEndFile = false;

    /**
     * Works as a stack of pushed-back lines, with the last element served first.
     */
    private ArrayList rollback = new ArrayList();

    public TextDataSource(Reader reader) throws PiscesTextException {
	textReader = new TextReader(reader);
	init();
    }

    private void init() throws PiscesTextException {

    }

    public TextDataSource(InputStream fStream) throws PiscesTextException {
	textReader = new TextReader(fStream);
	init();
    }

    public TextDataSource(InputStream fStream, String encode) throws UnsupportedEncodingException,
	    PiscesTextException {
	textReader = new TextReader(fStream, encode);
	init();
    }

    public TextDataSource(String filePathName) throws FileNotFoundException, PiscesTextException {
	textReader = new TextReader(filePathName);
	init();
    }

    public TextDataSource(String filePathName, String encode) throws FileNotFoundException,
	    UnsupportedEncodingException, PiscesTextException {
	textReader = new TextReader(filePathName, encode);
	init();
    }

    public TextDataSource(File file) throws FileNotFoundException, PiscesTextException {
	textReader = new TextReader(file);
	init();
    }

    public TextDataSource(File file, String encode) throws FileNotFoundException,
	    UnsupportedEncodingException, PiscesTextException {
	textReader = new TextReader(file, encode);
	init();
    }

    /**
     * Before reading, the current text is saved. Each line the filter rejects is dropped by
     * restoring that text before the next read, but the line stays in lineArchive.
     */
    public Object next(Object separatorType, IPiscesDataSourceFilter filter) throws PiscesException {

	if (isClosed) {
	    return null;
	}

	String buf = currentLine.toString();
	Object temp = next(separatorType);
	while (filter != null && filter.isFilted(temp, buf)) {
	    currentLine = new StringBuffer(buf);
	    temp = next(separatorType);
	}
	return temp;
    }

    public Object next(Object separatorType) throws PiscesException {

	if (isClosed) {
	    return null;
	}
	String result = null;
	String separatorReal = "";

	// The first line joins an empty buffer with no separator. An unrecognised separatorType string
	// also leaves the separator empty, so lines join directly.
	if (currentLine.length() == 0) {
	    separatorReal = "";
	} else if (separatorType == null) {
	    separatorReal = nextSeparatorRN;
	} else if (((String) separatorType).equals(S_TYPE_RN)) {
	    separatorReal = nextSeparatorRN;
	} else if (((String) separatorType).equals(S_TYPE_N)) {
	    separatorReal = nextSeparatorN;
	}

	try {
	    // Pushed-back lines are not added to lineArchive again, which keeps each physical line
	    // there only once.
	    if (rollback.size() != 0) {
		result = (String) rollback.get(rollback.size() - 1);
		rollback.remove(rollback.size() - 1);
		currentLine.append(separatorReal).append(result);
		return result;
	    }
	    result = textReader.nextLine();
	    if (result != null) {
		currentLine.append(separatorReal).append(result);
		lineArchive.add(result);
		return result;
	    }
	    // After this is set, hasNext returns false once the rollback stack is empty.
	    isEndFile = true;
	    return null;
	}

	catch (TextException e) {
	    throw new PiscesException(e);
	}
    }

    /**
     * Peeks by reading one line ahead, archiving it and pushing it back, so the next call to next
     * returns that same line.
     */
    public boolean hasNext() throws PiscesException {
	if (isClosed) {
	    return false;
	}
	if (this.rollback.size() == 0 && isEndFile) {
	    return false;
	}
	if (this.rollback.size() != 0) {
	    return true;
	}

	String next;

	try {
	    next = textReader.nextLine();
	} catch (TextException e) {
	    throw new PiscesException(e);
	}

	if (next == null) {
	    isEndFile = true;
	    return false;
	}
	lineArchive.add(next);
	rollback(1);
	return true;
    }

    public Object current() {
	return currentLine;

    }

    /**
     * reads chars from the charSet of reader
     * 
     * @return String currentCharset
     */
    public String getCharset() {
	return textReader.getCurrentCharSet();
    }

    public Object getSource() {
	return null;
    }

    /**
     * return archive without para, add other with para;
     * 
     * @return archive
     */
    public Object archive(Object need) {
	// When isArchive is false, nothing is appended and the buffer is still returned.
	if (isArchive) {
	    if (need == null) {
		return archive;
	    }
	    archive.append((StringBuffer) need);
	}
	return archive;
    }

    public Object remain() {
	return null;
    }

    /**
     * Pushes the num lines before any already pushed back, newest first. For example, with
     * lineArchive [A,B,C] and an empty stack, num 2 pushes C then B, so next returns B and then C.
     */
    public boolean rollback(int num) {
	if (isClosed) {
	    return false;
	}

	int lineAlength = lineArchive.size();
	int rollBackLength = rollback.size();
	for (int i = 0; i < num; i++) {
	    rollback.add((String) lineArchive.get(lineAlength - 1 - i - rollBackLength));
	}
	return true;
    }

    public boolean skip(int amount) {
	return false;
    }

    public String appendPath(String endPath) {
	path = path + "." + endPath;
	return path;
    }

    public String getPath() {
	return this.path;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public static void main(String[] args) {
	StringBuffer buf = new StringBuffer();
	System.out.println(new StringBuffer().append(buf.toString().equals("")).append("...")
		.toString());
	System.out.println(buf.length());
	buf.append("abc");
	System.out.println(buf.capacity());
	System.out.println(new StringBuffer().append(buf.toString().equals("")).append("...")
		.toString());

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalverix.pisces.IPiscesDataSource#delete(java.lang.Object)
     */
    public Object delete(Object deleteValue) throws PiscesException {
	if (isClosed) {
	    return null;
	}

	String value = (String) deleteValue;
	StringBuffer handled;

	// Only the length of value is used, not its content. The removed text is archived.
	if (!isKeep()) {
	    handled = new StringBuffer(currentLine.substring(0, value.length()));
	    currentLine.delete(0, value.length());
	    archive(handled);
	} else {
	    // With keep set, only the length is counted, by moving startFetch forward.
	    startFetch += value.length();
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalverix.pisces.IPiscesDataSource#delete(int, int)
     */
    public Object delete(int beginIndex, int endIndex) throws PiscesException {
	if (isClosed) {
	    return null;
	}
	StringBuffer handled;
	if (!isKeep()) {
	    // Removes chars beginIndex up to but not including endIndex, so begin 2 and end 5 cut
	    // three characters, which are archived when isArchive is set.
	    handled = new StringBuffer(currentLine.substring(beginIndex, endIndex));
	    currentLine.delete(beginIndex, endIndex);
	    archive(handled);

	} else {
	    startFetch += endIndex - beginIndex;
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalverix.pisces.IPiscesDataSource#clearCurrent()
     */
    public boolean clearCurrent() {
	if (isClosed) {
	    return false;
	}
	// Empties only the joined text; lineArchive and the rollback stack keep their lines.
	currentLine.delete(0, currentLine.length());
	return true;
    }

    public int getStartFetch() {
	return startFetch;
    }

    public void setStartFetch(int startFetch) {
	this.startFetch = startFetch;
    }

    private boolean isClosed;

    public void close() throws PiscesException {
	// Only the first call closes the reader and sets isClosed.
	if (textReader != null && !isClosed) {
	    textReader.close();
	    this.isClosed = true;
	}
    }

    public boolean isClosed() {
	return this.isClosed;
    }

    private boolean isArchive;

    public boolean isArchive() {
	return isArchive;
    }

    public void setArchive(boolean isArchive) {
	this.isArchive = isArchive;
    }

}

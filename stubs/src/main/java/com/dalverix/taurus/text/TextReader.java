/*
 * Stand-in for the maker's taurus text library, written from this project's calls.
 */
package com.dalverix.taurus.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads text line by line and names the charset that decodes it.
 */
public class TextReader {

    private BufferedReader reader;
    private String charSet;

    /**
     * The charset is the reader's own when it is an InputStreamReader, else the platform default.
     */
    public TextReader(Reader reader) {
        this.reader = new BufferedReader(reader);
        this.charSet = reader instanceof InputStreamReader
                ? ((InputStreamReader) reader).getEncoding() : Charset.defaultCharset().name();
    }

    public TextReader(InputStream in) {
        this(new InputStreamReader(in));
    }

    public TextReader(InputStream in, String encoding) throws UnsupportedEncodingException {
        this(new InputStreamReader(in, encoding));
        this.charSet = encoding;
    }

    public TextReader(String path) throws FileNotFoundException {
        this(new FileInputStream(path));
    }

    public TextReader(String path, String encoding) throws FileNotFoundException,
            UnsupportedEncodingException {
        this(new FileInputStream(path), encoding);
    }

    public TextReader(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    public TextReader(File file, String encoding) throws FileNotFoundException,
            UnsupportedEncodingException {
        this(new FileInputStream(file), encoding);
    }

    /**
     * @return the next line without its "\n" or "\r\n", or null at the end of the input
     */
    public String nextLine() throws TextException {
        try {
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1 && c != '\n') {
                line.append((char) c);
            }
            if (c == -1 && line.length() == 0) {
                return null;
            }
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line.setLength(line.length() - 1);
            }
            return line.toString();
        } catch (IOException e) {
            throw new TextException(e);
        }
    }

    public String getCurrentCharSet() {
        return charSet;
    }

    /**
     * Closes the input; a failure to close is ignored.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing more can be read either way
        }
    }
}

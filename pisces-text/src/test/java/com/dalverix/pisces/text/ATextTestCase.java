package com.dalverix.pisces.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.PiscesException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

/**
 * Builds transformers "m" from transformation bodies written to temporary files, as a caller
 * does with its own files.
 */
public abstract class ATextTestCase {

    /** The test classes as a transformation file names them. */
    protected static final String PKG = "com.dalverix.pisces.text.";

    protected static String file(String body) throws Exception {
	File file = File.createTempFile("pisces", ".xml");
	file.deleteOnExit();
	Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	out.write("<transformation>" + body.replace('\'', '"') + "</transformation>");
	out.close();
	return file.getPath();
    }

    protected static TextTransformer build(String body) throws Exception {
	return (TextTransformer) new TextTransformerFactory().getTransformer("m", file(body));
    }

    protected static DataObject run(String body, String input) throws Exception {
	return build(body).transfer(new StringReader(input));
    }

    /** A record r of one line per occurrence with the given columns. */
    protected static String record(String attributes, String columns) {
	return "<entry><record ref='r'/></entry><record id='r' lines='1' " + attributes + ">"
		+ columns + "</record>";
    }

    protected static Object value(DataObject dataObject, String key) {
	return dataObject.getValue("m." + key);
    }

    /** Asserts that building and running fails with the key and the message. */
    protected static void assertFails(String[] key, String message, String body, String input) {
	try {
	    run(body, input);
	    fail("expected " + message);
	} catch (Exception e) {
	    assertFailure(key, message, e);
	}
    }

    protected static void assertFailure(String[] key, String message, Exception e) {
	if (!(e instanceof PiscesException)) {
	    throw new AssertionError(e);
	}
	PiscesException pe = (PiscesException) e;
	assertArrayEquals(key, new String[] { pe.getExceptionInfo().getSetId(),
		pe.getExceptionInfo().getCode() });
	assertEquals(message, pe.getMessage());
    }
}

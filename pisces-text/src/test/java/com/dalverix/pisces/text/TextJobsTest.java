/*
 * Runs each job of the library end to end. Transformations written by ATextTestCase are built
 * through TextTransformerFactory and fed text, and the results are read by full path "m.…" or
 * checked as PiscesTextException key and message. The nested classes are the user classes the
 * transformations name: Hooks are handler methods that log to the static buffer seen, Steer
 * methods set ExecuteChildrenInfo as interceptors, and Bean and NoComment serve beanClass and
 * filterClassName. Each test builds its own transformers.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.IPiscesDataSourceFilter;
import com.dalverix.pisces.IPiscesFactoriesConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * One test for each job of the library, through TextTransformerFactory and TextTransformer.
 */
public class TextJobsTest extends ATextTestCase {

    /** What the handlers saw, in order. */
    static StringBuffer seen = new StringBuffer();

    /** Handler methods named by the transformations below. */
    public static class Hooks {
	/**
	 * The result is the column's text buffer. Replacing it in place changes the stored value, so
	 * "b" becomes "B".
	 */
	public void upper(Object result) {
	    StringBuffer buf = (StringBuffer) result;
	    buf.replace(0, buf.length(), buf.toString().toUpperCase());
	}

	/**
	 * Used as preHandler, it matches lines other than '#' and 'E'. '#' lines neither match nor
	 * stop the record, so reading goes on. An 'E' line stops record r and is left for the next
	 * record.
	 */
	public void only(StringBuffer line, HandleResultInfo info) {
	    // comments are skipped, a line starting with E ends the record
	    info.setMatch(line.charAt(0) != '#' && line.charAt(0) != 'E');
	    info.setContiune(line.charAt(0) == '#');
	}

	/**
	 * Used as postHandler of r after each occurrence. The trace shows m.r[0], occurrence 1, id r
	 * and 2 children.
	 */
	public void note(String path, Integer occurs, PiscesTextElement self, List children,
		Object result) {
	    seen.append(path).append(',').append(occurs).append(',').append(self.getId())
		    .append(',').append(children.size()).append(';');
	}

	/**
	 * Used as preHandler of column b. currentLine is what remains after column a took its byte, so
	 * for "A1" it is "1".
	 */
	public void index(Integer index, PiscesTextElement parent, StringBuffer line) {
	    seen.append(index).append(',').append(parent.getId()).append(',').append(line).append(';');
	}

	/**
	 * Throws so the test can see the failure wrapped as EXE_ClS_INVOKE with the column's path.
	 */
	public void boom(DataObject dataObject) {
	    throw new IllegalStateException("boom");
	}
    }

    /** Interceptor methods that steer the next child. */
    public static class Steer {
	/**
	 * Kept per instance, so restartOnce restarts the scan only on its first call; otherwise every
	 * pass would restart the scan again.
	 */
	private boolean done;

	/**
	 * Mode 2 with jump 1 skips the child after the interceptor, so c2 is skipped and c3 runs next.
	 */
	public void jump(ExecuteChildrenInfo info) {
	    info.setMode(2);
	    info.setJump(1);
	}

	/**
	 * Mode 3 goes to c6, skipping c5.
	 */
	public void go(ExecuteChildrenInfo info) {
	    info.setMode(3);
	    info.setId("c6");
	}

	/**
	 * Index 3 among the record's children, interceptors included.
	 */
	public void position(ExecuteChildrenInfo info) {
	    info.setMode(4);
	    info.setPosition(3);
	}

	/**
	 * Mode 5 stops the record, so nothing after the interceptor runs.
	 */
	public void stop(ExecuteChildrenInfo info) {
	    info.setMode(5);
	}

	/**
	 * Order 7 makes the scan start again from the first child.
	 */
	public void restartOnce(ExecuteChildrenInfo info) {
	    if (!done) {
		info.setOrder(7);
	    }
	    done = true;
	}
    }

    /**
     * A beanClass record creates this with the record's map of column values, as b[0] shows.
     */
    public static class Bean {
	Map map;

	public Bean(Map map) {
	    this.map = map;
	}
    }

    /**
     * As filterClassName, it drops lines starting with '#' before the record sees them.
     */
    public static class NoComment implements IPiscesDataSourceFilter {
	public boolean isFilted(Object line, Object current) {
	    return line != null && line.toString().startsWith("#");
	}
    }

    /**
     * args '$executeInfo' passes the controller's ExecuteChildrenInfo to the Steer method.
     */
    private static String interceptor(String id, String method) {
	return "<interceptor id='" + id + "' className='" + PKG + "TextJobsTest$Steer' methodName='"
		+ method + "' args='$executeInfo'/>";
    }

    /**
     * A column of exactly one byte, used to trace which columns ran.
     */
    private static String column(String id) {
	return "<column id='" + id + "' length='1'/>";
    }

    @Test
    public void buildsCachedTransformerWithRefsAndHandlers() throws Exception {
	// The first column refers to the top-level column code. The second column upper-cases
	// everything left on the line.
	String file = file(record("", "<column ref='code'/><column id='rest' length='-1' postHandler='h.upper'/>")
		+ "<column id='code' length='1'/><handler id='h' className='" + PKG
		+ "TextJobsTest$Hooks'><method methodName='upper' args='$result'/></handler>");
	TextTransformerFactory factory = new TextTransformerFactory();
	TextTransformer transformer = (TextTransformer) factory.getTransformer("m", file);
	DataObject result = transformer.transfer(new StringReader("ab"));
	assertEquals("a", value(result, "r[0].code"));
	assertEquals("B", value(result, "r[0].rest"));
	// The factory caches by model id, so another file name still returns the transformer built
	// first.
	assertSame(transformer, factory.getTransformer("m", "other.xml"));
	assertSame(transformer, factory.getTransformer("m", file, true));
	// The factory remembers the file the cached model was built from.
	assertEquals(file, factory.getConfigFile("m"));
	assertSame(TextTransformerFactory.getInstance(), TextTransformerFactory.getInstance());
	// The shared instance builds model d from the same file. Its entry holds one record ref, so
	// there is one element.
	assertEquals(1, TextTransformerFactory.getInstance().getTransformer("d", file).getElements().size());
    }

    @Test
    public void configurationErrorsNameTheirValues() throws Exception {
	try {
	    // A file that does not exist fails with CONFIG_NOTFOUND naming its path.
	    new TextTransformerFactory().getTransformer("m", "no/such.xml");
	    fail();
	} catch (Exception e) {
	    assertFailure(PiscesTextException.CONFIG_NOTFOUND, "Configuration file no/such.xml can not be loaded", e);
	}
	// Each case below builds from a faulty body. The message carries the offending id, tag or
	// value.
	assertFails(PiscesTextException.TRANFORMER_NODE_MUST_REF,
		"Every entry node of transformation m must have a ref (node id r)",
		"<entry><record id='r' lines='1'/></entry>", "");
	assertFails(PiscesTextException.ELEMENT_MISSORNOUNIQUE,
		"Element record with id nope is missing or not unique in transformation m (path m.nope)",
		"<entry><record ref='nope'/></entry>", "");
	// Recordset g contains a ref to itself.
	assertFails(PiscesTextException.REF_DEADLOCK,
		"recordset g inside recordset g refers back to an enclosing node in transformation m (path m.g)",
		"<entry><recordset ref='g'/></entry><recordset id='g' lines='1'><recordset ref='g'/></recordset>", "");
	assertFails(PiscesTextException.DUPLICATE_TAG_NAME,
		"Tag x is declared more than once in transformation m",
		"<entry/><property tag='x' className='a'/><property tag='x' className='b'/>", "");
	// The interceptor lacks args, and all three attributes are required together.
	assertFails(PiscesTextException.TAG_ATTRIBUTE_MISS,
		"Tag interceptor needs the attributes className;methodName;args (path m.i)",
		"<entry><interceptor ref='i'/></entry><interceptor id='i' className='a' methodName='b'/>", "");
	// A record may contain only columns and interceptors, not another record.
	assertFails(PiscesTextException.TAG_CHILDREN_NOT_ALLOW,
		"Tag record allows only the children column@ref/column@id/interceptor@ref/interceptor@id (path m.r)",
		record("", "<record id='x'/>"), "");
	assertFails(PiscesTextException.CLS_NOFIND, "Class no.Such of handler can not be loaded (m.i)",
		"<entry><interceptor ref='i'/></entry><interceptor id='i' className='no.Such' methodName='b' args='$self'/>", "");
	assertFails(PiscesTextException.CONF_OCCURS_ERROR, "minOccurs 3 is greater than maxOccurs 2 at m.r",
		record("minOccurs='3' maxOccurs='2'", ""), "");
	// A record with no pattern, lines, length or positive maxOccurs has nothing to bound its
	// reading.
	assertFails(PiscesTextException.CONF_RECORDSET_ATTRIBUTE,
		"Record m.r needs patternUtil, lines, length or a positive maxOccurs (maxOccurs -1)",
		"<entry><record ref='r'/></entry><record id='r'/>", "");
	// lines='x' is not a number, so element initialization fails.
	assertFails(PiscesTextException.TXTELEMENT_FAIL, "Element m.r can not be initialized",
		"<entry><record ref='r'/></entry><record id='r' lines='x'/>", "");
    }

    @Test
    public void transfersEverySourceToFullPaths() throws Exception {
	// The entry's encoding is used for byte input that comes without a charset.
	TextTransformer transformer = build("<entry encoding='UTF-16BE'><record ref='d'/></entry>"
		+ "<record id='d' lines='1'><column id='qty' length='-1'/></record>");
	File file = File.createTempFile("pisces", ".txt");
	file.deleteOnExit();
	FileOutputStream out = new FileOutputStream(file);
	out.write("7\n8".getBytes("UTF-16BE"));
	out.close();
	// The five forms of input: a Reader, a stream in the entry encoding, a stream with an explicit
	// charset, a path and a File.
	DataObject[] results = {
		transformer.transfer(new StringReader("7\n8")),
		transformer.transfer(new ByteArrayInputStream("7\n8".getBytes("UTF-16BE"))),
		transformer.transfer(new ByteArrayInputStream("7\n8".getBytes("UTF-8")), "UTF-8"),
		transformer.transfer(file.getPath()), transformer.transfer(file) };
	for (int i = 0; i < results.length; i++) {
	    assertEquals("7", value(results[i], "d[0].qty"));
	    // The indexed path and the list element are the same object.
	    assertSame(value(results[i], "d[1]"), ((List) value(results[i], "d")).get(1));
	    assertEquals("8", ((DataObject) value(results[i], "d[1]")).getValue("qty"));
	}
	final boolean[] closed = { false };
	// maxOccurs 1 stops reading after "7", but the stream is still closed at the end of the
	// transfer.
	build(record("maxOccurs='1'", "")).transfer(new ByteArrayInputStream("7\n8".getBytes()) {
	    public void close() {
		closed[0] = true;
	    }
	});
	assertTrue(closed[0]);
    }

    @Test
    public void recordsByLines() throws Exception {
	// Record r takes lines starting with A, drops escaped lines like "A#", and needs at most 3
	// bytes. A1 and A23 match, and A456 (4 bytes) ends r. Record s then joins 2 lines, A456 and B,
	// and less lets the lone C through.
	DataObject result = run(record("pattern='^A' escapePattern='#' expectedLength='3' lengthOp='&lt;='",
		"<column id='v' length='-1'/>") .replace("</entry>", "<record ref='s'/></entry>")
		+ "<record id='s' lines='2' less='true'><column id='v' length='-1'/></record>",
		"A1\nA#\nA23\nA456\nB\nC");
	assertEquals("[{v=A1}, {v=A23}]", value(result, "r").toString());
	assertEquals("[{v=A456B}, {v=C}]", value(result, "s").toString());
    }

    @Test
    public void recordsByByteLength() throws Exception {
	// %s is filled in by String.format with extra attributes for the second run.
	String body = "<entry><record ref='r'/></entry><record id='r' length='6' readLines='1' less='true' "
		+ "%s><column id='v' length='-1'/></record>";
	// By default lines are read until 6 bytes are reached, so "abc" and "def" join. The short "gh"
	// is kept because less is set.
	assertEquals("[{v=abcdef}, {v=gh}]",
		value(run(String.format(body, ""), "abc\ndef\ngh"), "r").toString());
	// With readUtilLarge off, each line becomes its own record.
	assertEquals("[{v=abc}, {v=def}, {v=gh}]",
		value(run(String.format(body, "readUtilLarge='false'"), "abc\ndef\ngh"), "r").toString());
    }

    @Test
    public void recordsReadUntilAPattern() throws Exception {
	// blk joins lines until one matches END$, with no separators. tail takes the line left over.
	DataObject result = run("<entry><record ref='blk'/><record ref='tail'/></entry>"
		+ "<record id='blk' patternUtil='END$' readLines='1'><column id='v' length='-1'/></record>"
		+ "<record id='tail' lines='1'><column id='v' length='-1'/></record>", "a1\nb2\nEND\nc3\nEND\nzz");
	assertEquals("[{v=a1b2END}, {v=c3END}]", value(result, "blk").toString());
	assertEquals("[{v=zz}]", value(result, "tail").toString());
    }

    @Test
    public void occurrences() throws Exception {
	// Records g and f read no lines: their value columns produce entries only through their
	// occurrence counts. r takes a and b up to its maximum, and s takes c.
	DataObject result = run("<entry><record ref='r'/><record ref='f'/><record ref='s'/><record ref='g'/></entry>"
		+ "<record id='g' maxOccurs='2'><column id='k' value='y'/></record>"
		+ "<record id='r' lines='1' maxOccurs='2'><column id='v' length='-1'/></record>"
		+ "<record id='f' minOccurs='2' maxOccurs='2'><column id='k' value='x'/></record>"
		+ "<record id='s' lines='1'><column id='v' length='-1'/></record>", "a\nb\nc");
	assertEquals("[{v=a}, {v=b}]", value(result, "r").toString());
	assertEquals("[{k=x}, {k=x}]", value(result, "f").toString());
	assertEquals("[{v=c}]", value(result, "s").toString());
	assertEquals("[{k=y}, {k=y}]", value(result, "g").toString());
	// Bounds 1 and 2 stop after b, even though c could match.
	assertEquals("[{v=a}, {v=b}]", value(run(record("minOccurs='1' maxOccurs='2'", "<column id='v' length='-1'/>"),
		"a\nb\nc"), "r").toString());
	// minOccurs 2 with only one line to read fails with the actual count.
	assertFails(PiscesTextException.EXE_LOOP_TIMES, "Record m.r occurred 1 times, minOccurs 2, maxOccurs -1",
		record("minOccurs='2'", ""), "a");
    }

    @Test
    public void recordOptions() throws Exception {
	// The expected values trace this: h consumes HDR without output. p is a test record, so it
	// leaves "ABCD" in place. k keeps it, so both of its columns start at A. e then extends that
	// line with "EF", and the filter drops "#x" before b reads G.
	DataObject result = run("<entry><record ref='h'/><record ref='p'/><record ref='k'/><record ref='e'/>"
		+ "<record ref='b'/></entry><record id='h' lines='1' skip='true'/>"
		+ "<record id='p' lines='1' test='true' minOccurs='1' maxOccurs='1'>" + column("v") + "</record>"
		+ "<record id='k' lines='1' keep='true' minOccurs='1' maxOccurs='1'><column id='a' length='2'/>"
		+ "<column id='b' length='3'/></record>"
		+ "<record id='e' lines='1' extend='true' minOccurs='1' maxOccurs='1'><column id='v' length='-1'/></record>"
		+ "<record id='b' lines='1' beanClass='" + PKG + "TextJobsTest$Bean' filterClassName='" + PKG
		+ "TextJobsTest$NoComment'><column id='v' length='-1'/></record>", "HDR\nABCD\nEF\n#x\nG");
	assertNull(value(result, "h"));
	assertEquals("A", value(result, "p[0].v"));
	assertEquals("AB", value(result, "k[0].a"));
	assertEquals("ABC", value(result, "k[0].b"));
	assertEquals("ABCDEF", value(result, "e[0].v"));
	assertEquals("G", ((Bean) value(result, "b[0]")).map.get("v"));
	assertEquals(1, ((List) value(result, "b")).size());
	// A beanClass that cannot be loaded fails when the record is created at m.r.
	assertFails(PiscesTextException.EXE_USERBEAN_LOAD, "Bean class no.Such can not be created at m.r",
		record("beanClass='no.Such'", ""), "a");
    }

    @Test
    public void recordSetsGroupNestedRecords() throws Exception {
	// Each group g starts on a G line. Because g is a test record, the same G line is then read
	// again by gh. gd repeats over the D lines until the next G starts a new group.
	DataObject result = run("<entry><recordset ref='all'/></entry>"
		+ "<recordset id='all' minOccurs='1' maxOccurs='1'><recordset ref='g'/></recordset>"
		+ "<recordset id='g' lines='1' pattern='^G' test='true'><record ref='gh'/><record ref='gd'/></recordset>"
		+ "<record id='gh' lines='1' pattern='^G' minOccurs='1' maxOccurs='1'><column ref='v'/></record>"
		+ "<record id='gd' lines='1' pattern='^D'><column ref='v'/></record><column id='v' length='-1'/>",
		"G1\nD1\nD2\nG2\nD3");
	assertEquals("D2", value(result, "all[0].g[0].gd[1].v"));
	assertEquals("G2", value(result, "all[0].g[1].gh[0].v"));
	// The second group holds only D3, so each group's lists are separate.
	DataObject group = (DataObject) ((List) value(result, "all[0].g")).get(1);
	assertEquals("[{v=D3}]", group.getValue("gd").toString());
    }

    @Test
    public void columns() throws Exception {
	// peek keeps its 3 bytes in place, so zh reads the same CJK character. sk skips "AB" and
	// stores nothing. num matches "42", rest trims "tail ", and lit takes its literal value.
	TextTransformer transformer = build(record("", "<column id='peek' length='3' keep='true'/>"
		+ "<column id='zh' length='3'/><column id='sk' length='2' skip='true'/>"
		+ "<column id='num' pattern='[0-9]+'/><column id='rest' length='-1' trim='true'/>"
		+ "<column id='lit' value='x'/>"));
	DataObject result = transformer.transfer(
		new ByteArrayInputStream("\u4e2dAB 42 tail ".getBytes("UTF-8")), "UTF-8");
	assertEquals("\u4e2d", value(result, "r[0].peek"));
	assertEquals("\u4e2d", value(result, "r[0].zh"));
	assertNull(value(result, "r[0].sk"));
	assertEquals("42", value(result, "r[0].num"));
	assertEquals("tail", value(result, "r[0].rest"));
	assertEquals("x", value(result, "r[0].lit"));
	// With less off, 2 bytes against length 5 fails with both numbers.
	assertFails(PiscesTextException.EXE_LENGTH_LESS, "Content of 2 bytes is shorter than length 5 at m.r.x",
		record("", "<column id='x' length='5' less='false'/>"), "ab");
	// x takes both bytes, so e gets an empty value, which allowEmpty forbids.
	assertFails(PiscesTextException.EXE_VALUE_EMPTY, "Value at m.r[0].e is empty",
		record("", "<column id='x' length='2'/><column id='e' length='-1' allowEmpty='false'/>"), "ab");
    }

    @Test
    public void columnReferences() throws Exception {
	// hdr refers forward to trl, which is read later, and the expected values show it still gets
	// "T3".
	DataObject result = run("<entry><record ref='hdr'/><record ref='trl'/></entry>"
		+ "<record id='hdr' lines='1' pattern='^H'><column id='date' length='-1'/>"
		+ "<column id='n' value='${../../trl[0]/n}'/></record>"
		+ "<record id='trl' lines='1' pattern='^T'><column id='n' length='-1'/>"
		+ "<column id='date' value='${../../hdr[0]/date}'/></record>", "H0101\nT3");
	assertEquals("H0101", value(result, "trl[0].date"));
	assertEquals("T3", value(result, "hdr[0].n"));
	// The record's own DataObject also sees the resolved value, not only the full path.
	assertEquals("T3", ((DataObject) value(result, "hdr[0]")).getValue("n"));
	// a refers to b and b refers back to a, so the message names the loop.
	assertFails(PiscesTextException.EXE_REF_INFINITE,
		"Reference m.r[0].a loops through m.r[0].a-->m.r[0].b in transformation m",
		record("", "<column id='a' value='${../b}'/><column id='b' value='${../a}'/>"), "z");
    }

    @Test
    public void handlers() throws Exception {
	// seen is static and shared, so it is cleared first.
	seen.setLength(0);
	String hooks = "<handler id='h' className='" + PKG + "TextJobsTest$Hooks'>"
		+ "<method methodName='only' args='$currentLine;$handleResultInfo'/>"
		+ "<method methodName='note' args='$path;$occurs;$self;$children;$result'/>"
		+ "<method methodName='index' args='$index;$parent;$currentLine'/>"
		+ "<method methodName='boom' args='$dataObject'/></handler>";
	DataObject result = run(record("preHandler='h.only' postHandler='h.note'",
		"<column id='a' length='1'/><column id='b' length='-1' preHandler='h.index'/>")
		.replace("</entry>", "<record ref='s'/></entry>") + "<record id='s' lines='1'>"
		+ column("v") + "</record>" + hooks, "A1\n#x\nB2\nE3");
	assertEquals("[{a=A, b=1}, {a=B, b=2}]", value(result, "r").toString());
	assertEquals("E", value(result, "s[0].v"));
	// Two entries per record: index for column b (the remaining line "1" or "2"), then note with
	// the record path, occurrence count, id and 2 children.
	assertEquals("1,r,1;m.r[0],1,r,2;1,r,2;m.r[1],2,r,2;", seen.toString());
	// The boom call fails, and the error names the class, the method and the column path.
	assertFails(PiscesTextException.EXE_ClS_INVOKE, "Calling " + PKG + "TextJobsTest$Hooks.boom failed at m.r[0].a",
		record("", "<column id='a' length='1' postHandler='h.boom'/>") + hooks, "A");
    }

    @Test
    public void interceptorsSteerTheNextChild() throws Exception {
	// The interceptors are declared at top level and referenced by id inside the records.
	String steer = interceptor("jump", "jump") + interceptor("go", "go") + interceptor("stop", "stop")
		+ interceptor("position", "position") + interceptor("again", "restartOnce");
	// Over "0123", c0 reads "0" and jump skips c2. c3 reads "1", go skips c5 so c6 reads "2", and
	// stop leaves c8 unread.
	DataObject result = run(record("", column("c0") + "<interceptor ref='jump'/>" + column("c2")
		+ column("c3") + "<interceptor ref='go'/>" + column("c5") + column("c6")
		+ "<interceptor ref='stop'/>" + column("c8")) + steer, "0123");
	assertEquals("0|null|1|null|2|null", value(result, "r[0].c0") + "|" + value(result, "r[0].c2") + "|"
		+ value(result, "r[0].c3") + "|" + value(result, "r[0].c5") + "|" + value(result, "r[0].c6") + "|"
		+ value(result, "r[0].c8"));
	// c0 reads A, then restartOnce sends the scan back to c0, which reads B. On the second pass
	// there is no restart, so c2 reads C.
	result = run(record("", column("c0") + "<interceptor ref='again'/>" + column("c2")) + steer, "ABC");
	assertEquals("BC", value(result, "r[0].c0") + "" + value(result, "r[0].c2"));
	// Position 3 is c3, so c2 is skipped and c3 reads B.
	result = run(record("", column("c0") + "<interceptor ref='position'/>" + column("c2") + column("c3"))
		+ steer, "AB");
	assertEquals("AnullB", value(result, "r[0].c0") + "" + value(result, "r[0].c2") + value(result, "r[0].c3"));
	// Jump 1 from the interceptor at index 1 reaches index 3, but there are only 3 children.
	assertFails(PiscesTextException.EXE_CONTROLLER_JUMP, "Jump out of the children of m.r",
		record("", column("c0") + "<interceptor ref='jump'/>" + column("c2")) + steer, "AB");
	// Position 3 lies before the interceptor at index 5 and is expected to fail, even though the
	// index exists.
	assertFails(PiscesTextException.EXE_CONTROLLER_POSITION, "Position out of the children of m.r",
		record("", column("c0") + column("c1") + column("c2") + column("c3") + column("c4")
			+ "<interceptor ref='position'/>" + column("c6")) + steer, "ABCDEFG");
    }

    @Test
    public void goesOnFromTheSource() throws Exception {
	String dtl = "<record id='dtl' lines='1' pattern='^D'>" + column("v") + "</record>";
	TextTransformer head = build("<entry><record ref='hdr'/></entry>"
		+ "<record id='hdr' lines='1' minOccurs='1' maxOccurs='1'>" + column("v") + "</record>");
	// One source is shared by two transformers. Archive keeps a copy of all the text read.
	TextDataSource source = new TextDataSource(new StringReader("H1\nD1\nD2"));
	source.setArchive(true);
	DataObject result = new DataObject();
	// transfer returns the same source. It stays open because hdr stopped after one occurrence,
	// before the end of the text.
	assertSame(source, head.transfer(source, result));
	assertFalse(source.isClosed());
	// The second transformer reads the D lines through to the end, which closes the source.
	build("<entry><record ref='dtl'/></entry>" + dtl).transfer(source, result);
	assertTrue(source.isClosed());
	assertEquals("H", value(result, "hdr[0].v"));
	assertEquals("[{v=D}, {v=D}]", value(result, "dtl").toString());
	assertEquals("\nH1\nD1\nD2\n\n", source.archive(null).toString());

	// The controller is preset to resume at m.dtl with mode 1, so hdr is skipped even though it
	// would match "D1".
	TextExecuteController controller = new TextExecuteController();
	controller.setExecutePath("m.dtl");
	controller.getCurrentEI().setMode(1);
	result = new DataObject();
	build("<entry><record ref='hdr'/><record ref='dtl'/></entry><record id='hdr' lines='1'/>" + dtl)
		.transfer(new TextDataSource(new StringReader("D1")), result, controller);
	assertEquals("D", value(result, "dtl[0].v"));
	assertNull(value(result, "hdr"));
    }

    @Test
    public void loggerByFactoriesConfig() throws Exception {
	final List messages = new ArrayList();
	// Records each message as logger name and text, so the test can tell which logger was used.
	Handler handler = new Handler() {
	    public void publish(LogRecord record) {
		messages.add(record.getLoggerName() + ":" + record.getMessage());
	    }

	    public void flush() {
	    }

	    public void close() {
	    }
	};
	// Without a factories config, element messages go to the logger "pisces".
	Logger pisces = Logger.getLogger("pisces");
	Logger custom = Logger.getLogger("m.log");
	pisces.addHandler(handler);
	custom.addHandler(handler);
	try {
	    String file = file(record("", column("v")));
	    new TextTransformerFactory().getTransformer("m", file).transfer(
		    new TextDataSource(new StringReader("a")));
	    assertTrue(messages.contains("pisces:begin TextElement(r)"));
	    messages.clear();
	    TextTransformerFactory factory = new TextTransformerFactory();
	    // With fid and a config that maps model m to "m.log", element messages move there. The
	    // lines-model message stays on "pisces".
	    factory.setFid("f");
	    factory.setFactoriesConfig(new IPiscesFactoriesConfig() {
		public String getMappingLoggerName(String fid, String mid) {
		    return mid + ".log";
		}
	    });
	    factory.getTransformer("m", file).transfer(new TextDataSource(new StringReader("a")));
	    assertTrue(messages.contains("m.log:begin TextElement(r)"));
	    assertFalse(messages.contains("pisces:begin TextElement(r)"));
	    assertTrue(messages.contains("pisces:Do Lines Model...(lines=1)"));
	} finally {
	    pisces.removeHandler(handler);
	    custom.removeHandler(handler);
	}
    }

    @Test
    public void readmeExample() throws Exception {
	// The paths are relative to the working directory, so this needs to run from a sibling
	// directory of example.
	TextTransformer transformer = (TextTransformer) new TextTransformerFactory()
		.getTransformer("orders", "../example/orders.xml");
	// The DataObject lists a full-path key for each column value, each record map and each record
	// list.
	assertEquals("{orders.hdr[0].date=20261217, orders.hdr[0].shop=Harbour Street, "
		+ "orders.hdr[0]={date=20261217, shop=Harbour Street}, "
		+ "orders.hdr=[{date=20261217, shop=Harbour Street}], orders.dtl[0].item=A100, "
		+ "orders.dtl[0].qty=5, orders.dtl[0]={item=A100, qty=5}, orders.dtl[1].item=B2000, "
		+ "orders.dtl[1].qty=12, orders.dtl[1]={item=B2000, qty=12}, "
		+ "orders.dtl=[{item=A100, qty=5}, {item=B2000, qty=12}], orders.trl[0].count=2, "
		+ "orders.trl[0].date=20261217, orders.trl[0]={date=20261217, count=2}, "
		+ "orders.trl=[{date=20261217, count=2}]}", transformer.transfer("../example/orders.txt").toString());
    }
}

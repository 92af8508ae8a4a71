/*
 * Checks RecordFetcher's occurrence bounds directly, then its length and line checks through built
 * transformers. occurs() packs isOccurOver and isMatchOccurs for counts 0 to 3 into one string.
 * The other tests build one-record transformations with ATextTestCase.record and count the entries
 * in list r. They also expect an exception only when exceptionWhenMatchError is set.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;

import com.dalverix.commons.collection.DataObject;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class RecordFetcherTest extends ATextTestCase {

    /** "min,max:" then, for counts 0 to 3, 'o' where isOccurOver and 'm' where isMatchOccurs. */
    private static String occurs(int min, int max) {
	// A new fetcher with only the two bounds set, so nothing else affects the answers.
	RecordFetcher record = new RecordFetcher();
	record.setMinOccurs(min);
	record.setMaxOccurs(max);
	StringBuffer buf = new StringBuffer().append(min).append(',').append(max).append(':');
	for (int count = 0; count < 4; count++) {
	    buf.append(record.isOccurOver(count) ? 'o' : '-').append(record.isMatchOccurs(count) ? 'm' : '-')
		    .append(' ');
	}
	return buf.toString();
    }

    @Test
    public void occurrenceBounds() {
	// -1 for both bounds means no limit: no count is over and every count matches.
	assertEquals("-1,-1:-m -m -m -m ", occurs(-1, -1));
	assertEquals("2,2:-- -- om -- ", occurs(2, 2));
	// With no minimum and a maximum of 2, counts 0 to 2 match. Count 2 is already over, and 3 is
	// over without matching.
	assertEquals("-1,2:-m -m om o- ", occurs(-1, 2));
	// A minimum of 2 without a maximum: counts 0 and 1 neither match nor are over.
	assertEquals("2,-1:-- -- -m -m ", occurs(2, -1));
	assertEquals("1,5:-- -m -m -m ", occurs(1, 5));
	assertEquals("0,2:-- -- -- -- ", occurs(0, 2));
    }

    @Test
    public void expectedLengthComparesBytesInTheSourceCharset() throws Exception {
	// The operators are XML-escaped because they go into an attribute of the transformation file.
	String[] ops = { "=", "&lt;", "&gt;", "&lt;=", "&gt;=", "?" };
	// One CJK character is 3 bytes in UTF-8, so these lines are 3, 4 and 5 bytes long, not 1, 2
	// and 3 characters.
	String[] lines = { "\u4e2d", "\u4e2da", "\u4e2dab" };
	StringBuffer matched = new StringBuffer();
	for (int i = 0; i < ops.length; i++) {
	    TextTransformer transformer = build(record("expectedLength='4' lengthOp='" + ops[i] + "'", ""));
	    for (int j = 0; j < lines.length; j++) {
		// The same transformer is reused for each line, with the charset given explicitly.
		DataObject result = transformer.transfer(
			new ByteArrayInputStream(lines[j].getBytes("UTF-8")), "UTF-8");
		// The list r holds one entry if the line matched the length test and none if it did not.
		matched.append(((List) value(result, "r")).size());
	    }
	    matched.append(' ');
	}
	// Against 4 bytes, "=" matches only the middle line (010), "<" only 3 (100), ">" only 5 (001),
	// "<=" matches 3 and 4 (110) and ">=" matches 4 and 5 (011). "?" gives the same as "=".
	assertEquals("010 100 001 110 011 010 ", matched.toString());
    }

    @Test
    public void matchErrorsAreThrownOnlyWhenAsked() throws Exception {
	// Without the flag, "bb" (2 bytes) fails expectedLength 1 and quietly ends r, so only {v=a} is
	// kept.
	assertEquals("[{v=a}]", value(run(record("expectedLength='1'", "<column id='v' length='-1'/>"), "a\nbb"), "r").toString());
	assertFails(PiscesTextException.EXE_EXPECTED_LENGTHS, "Expected a length = 1 but found 2 bytes at m.r",
		record("expectedLength='1' exceptionWhenMatchError='true'", ""), "a\nbb");
	// lines='2' over three lines: a and b make the first record, and c leaves only 1 line for the
	// second.
	assertFails(PiscesTextException.EXE_EXPECTED_LINES, "Expected 2 lines but read 1 at m.r",
		record("exceptionWhenMatchError='true'", "").replace("lines='1'", "lines='2'"), "a\nb\nc");
	// A byte-length record with readUtilLarge off reads only "abc", 3 bytes, short of 5.
	assertFails(PiscesTextException.EXE_EXPECTED_LENGTHS, "Expected a length = 5 but found 3 bytes at m.r",
		"<entry><record ref='r'/></entry><record id='r' length='5' readUtilLarge='false' "
		+ "exceptionWhenMatchError='true'/>", "abc");
    }
}

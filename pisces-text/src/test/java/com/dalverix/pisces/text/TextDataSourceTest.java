/*
 * Runs TextDataSource over a StringReader. next reads one line, adds it to the current content and
 * returns it, and the separator argument decides what is appended between lines. The tests also
 * cover rollback replay, read-ahead with hasNext, line filters, and delete with archive and keep.
 * Each test works on its own source.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalverix.pisces.IPiscesDataSourceFilter;

import java.io.StringReader;

import org.junit.Test;

public class TextDataSourceTest {

    private static TextDataSource source(String text) throws Exception {
	return new TextDataSource(new StringReader(text));
    }

    @Test
    public void nextJoinsLinesByTheSeparatorType() throws Exception {
	// Line endings are mixed, and the last line has no terminator.
	TextDataSource source = source("a\nb\r\nc\nd");
	// The content expected below shows what each argument adds: "\\n" keeps each line's own
	// ending, while null and "\n" add nothing.
	source.next("\\n", null);
	source.next("\\n", null);
	source.next(null, null);
	source.next("\n", null);
	assertEquals("a\nb\r\ncd", source.current().toString());
	// The reader is exhausted, so next returns null.
	assertNull(source.next("\\n", null));
    }

    @Test
    public void rollbackReplaysTheLastLinesInOrder() throws Exception {
	TextDataSource source = source("A\nB\nC\nD");
	// The "" separator joins the lines with nothing between them.
	source.next("", null);
	source.next("", null);
	source.next("", null);
	// Two rollbacks add up to three lines. They are replayed oldest first (A, B, C), then D is
	// read fresh.
	source.rollback(2);
	source.rollback(1);
	assertEquals("A", source.next("", null));
	assertEquals("B", source.next("", null));
	assertEquals("C", source.next("", null));
	assertEquals("D", source.next("", null));
	// Replayed lines are appended again, so content is ABC followed by ABCD.
	assertEquals("ABCABCD", source.current().toString());
    }

    @Test
    public void hasNextReadsAheadWithoutTouchingTheContent() throws Exception {
	TextDataSource source = source("A");
	// A second hasNext does not consume the line, and the content stays empty until next is
	// called.
	assertTrue(source.hasNext());
	assertTrue(source.hasNext());
	assertEquals("", source.current().toString());
	assertEquals("A", source.next("", null));
	assertFalse(source.hasNext());
	// After close, next returns null and rollback reports false.
	source.close();
	assertNull(source.next("", null));
	assertFalse(source.rollback(1));
    }

    @Test
    public void filterDropsLinesAndRestoresTheContent() throws Exception {
	TextDataSource source = source("A\n#x\nB");
	IPiscesDataSourceFilter filter = new IPiscesDataSourceFilter() {
	    public boolean isFilted(Object line, Object current) {
		return line != null && line.toString().startsWith("#");
	    }
	};
	// The first call reads A. The second skips "#x" and returns B.
	source.next("\\n", filter);
	assertEquals("B", source.next("\\n", filter));
	// The dropped line's text is taken back out of the content, leaving only A and B with A's
	// ending.
	assertEquals("A\nB", source.current().toString());
	assertNull(source.next("\\n", filter));
    }

    @Test
    public void deleteArchivesTheRemovedTextOrMovesTheStartWhenKept() throws Exception {
	TextDataSource source = source("ABCDEF");
	// With archive on, deleted text is collected rather than discarded.
	source.setArchive(true);
	source.next("", null);
	source.delete("AB");
	// delete(1, 3) removes "DE" from "CDEF", leaving "CF". The archive gathers "AB" then "DE".
	source.delete(1, 3);
	assertEquals("CF", source.current().toString());
	assertEquals("ABDE", source.archive(null).toString());
	// With keep on, deletes leave the content unchanged and only move the fetch start: 1 for "C"
	// plus 1 for the range gives 2.
	source.setKeep(true);
	source.delete("C");
	source.delete(0, 1);
	assertEquals("CF", source.current().toString());
	assertEquals(2, source.getStartFetch());
    }
}

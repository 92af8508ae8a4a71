/*
 * Checks text transformations built from inline XML configs: a column referring to a later record
 * gets that record's value, and an interceptor between records can send the lines after it to a
 * chosen record.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.commons.collection.DataObject;

import org.junit.Test;

public class TextTransformerTest extends ATextTestCase {

    @Test
    public void laterReferencesResolveThroughChains() throws Exception {
	DataObject result = run("<entry><record ref='r1'/><record ref='r2'/><record ref='r3'/></entry>"
		+ "<record id='r1' lines='1' pattern='^1'><column id='a' value='${../../r2[0]/b}'/></record>"
		+ "<record id='r2' lines='1' pattern='^2'><column id='b' value='${../../r3[0]/c}'/></record>"
		+ "<record id='r3' lines='1' pattern='^3'><column id='c' length='-1'/></record>", "1\n2\n3");
	assertEquals("3", value(result, "r1[0].a"));
	// The entry at r1[0] is itself a DataObject keyed by column id.
	assertEquals("3", ((DataObject) value(result, "r1[0]")).getValue("a"));
	assertEquals("3", value(result, "r2[0].b"));
    }

    @Test
    public void topLevelInterceptorChoosesTheNextRecord() throws Exception {
	DataObject result = run("<entry><record ref='hdr'/><interceptor ref='toTrl'/><record ref='dtl'/>"
		+ "<record ref='trl'/></entry><interceptor id='toTrl' className='" + PKG
		+ "TextTransformerTest$ToTrl' methodName='go' args='$executeInfo'/>"
		+ "<record id='hdr' lines='1' pattern='^H'><column id='v' length='-1'/></record>"
		+ "<record id='dtl' lines='1'><column id='v' length='-1'/></record>"
		+ "<record id='trl' lines='1'><column id='t' length='1'/><column id='v' length='-1'/></record>",
		"H1\nT1\nT2");
	// H1 matches hdr; after ToTrl runs, T1 and T2 both go to trl, where t takes one character and
	// v the rest, so trl[1].v is "2" and dtl gets nothing.
	assertEquals("T", value(result, "trl[0].t"));
	assertEquals("2", value(result, "trl[1].v"));
	assertNull(value(result, "dtl"));
    }

    public static class ToTrl {
	public void go(ExecuteChildrenInfo info) {
	    info.setMode(3);
	    info.setId("trl");
	}
    }
}

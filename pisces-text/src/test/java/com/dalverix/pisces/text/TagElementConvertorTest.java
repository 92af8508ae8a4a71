/*
 * Tests how TagElementConvertor checks a tag's required attributes and allowed children against
 * its spec. It also reads the shared tag repository and lets a transformation redeclare a built-in
 * tag with a property element. convert() turns each build into "ok" or the exception message, so
 * one assertion covers each case.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverix.commons.collection.KeyValue;
import com.dalverix.pisces.PiscesException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class TagElementConvertorTest extends ATextTestCase {

    /**
     * Has no body; it exists only so an instanceof check can show that the property element's
     * className was used.
     */
    public static class MyColumn extends ColumnFetcher {
    }

    /**
     * pairs alternates key and value. An odd length makes pairs[i + 1] run past the end of the
     * array.
     */
    private static Properties properties(String[] pairs) {
	Properties result = new Properties();
	for (int i = 0; i < pairs.length; i += 2) {
	    result.setProperty(pairs[i], pairs[i + 1]);
	}
	return result;
    }

    /** The message of building tag x from the given attributes and children, or "ok". */
    private static String convert(TagElementConvertor convertor, String[] attributes, List children)
	    throws Exception {
	try {
	    // Model m, tag x and path p. The path appears in every message below.
	    convertor.getTagElement("m", "x", properties(attributes), children, "p");
	    return "ok";
	} catch (PiscesException e) {
	    return e.getMessage();
	}
    }

    @Test
    public void attributeAndChildrenSpecs() throws Exception {
	TagElementConvertor convertor = new TagElementConvertor();
	// "a;b/id" accepts a and b together, or id alone. "column@id/interceptor@ref" allows column
	// children carrying id and interceptor children carrying ref.
	convertor.setTagInfo("m", "x", properties(new String[] { "className", PKG + "ColumnFetcher",
		"attributes", "a;b/id", "children", "column@id/interceptor@ref" }));
	assertEquals("ok", convert(convertor, new String[] { "id", "c" }, null));
	assertEquals("ok", convert(convertor, new String[] { "a", "1", "b", "2" }, null));
	// a without b, and no id, satisfies neither alternative.
	assertEquals("Tag x needs the attributes a;b/id (path p)", convert(convertor, new String[] { "a", "1" }, null));
	// The list is copied into an ArrayList because Arrays.asList is fixed-size and the test adds a
	// child later.
	List children = new ArrayList(Arrays.asList(new KeyValue[] {
		new KeyValue("column", properties(new String[] { "id", "c" })),
		new KeyValue("interceptor", properties(new String[] { "ref", "i" })) }));
	assertEquals("ok", convert(convertor, new String[] { "id", "c" }, children));
	// A column child with ref instead of id matches no allowed child, so the whole list is
	// rejected.
	children.add(new KeyValue("column", properties(new String[] { "ref", "c" })));
	assertEquals("Tag x allows only the children column@id/interceptor@ref (path p)",
		convert(convertor, new String[] { "id", "c" }, children));
	try {
	    // y was never registered on this convertor.
	    convertor.getTagElement("m", "y", new Properties(), null, "p");
	    fail();
	} catch (PiscesTextException e) {
	    assertFailure(PiscesTextException.TAG_NODEFINE, "Tag y is not defined (path p)", e);
	}
	try {
	    // column is known but has no children spec, and the message prints the missing spec as
	    // null.
	    convertor.getTagElement("m", "column", properties(new String[] { "id", "c" }), children, "p");
	    fail();
	} catch (PiscesTextException e) {
	    assertFailure(PiscesTextException.TAG_CHILDREN_NOT_ALLOW, "Tag column allows only the children null (path p)", e);
	}
    }

    @Test
    public void sharedTagRepositoryReadsTheBuiltInTags() throws Exception {
	// The shared singleton maps the built-in record tag to RecordFetcher.
	assertEquals(PKG + "RecordFetcher",
		TagRepositoryConfig.getInstance().getTagAttributes("record").getProperty("className"));
    }

    @Test
    public void customTagOfATransformationIsCheckedAndInitialized() throws Exception {
	// The property element redeclares column for this transformation only, pointing it at
	// MyColumn.
	TextTransformer transformer = build(record("", "<column id='v' length='2'/>")
		+ "<property tag='column' className='" + PKG + "TagElementConvertorTest$MyColumn'/>");
	assertTrue(((PiscesTextElement) transformer.getElements().get(0)).getChildren().get(0) instanceof MyColumn);
	// With a length of 2, the column takes "ab" of "abc" through the subclass.
	assertEquals("ab", value(transformer.transfer(new java.io.StringReader("abc")), "r[0].v"));
	// Redeclaring record without a children attribute leaves it allowing none, so its column child
	// fails at m.r.
	assertFails(PiscesTextException.TAG_CHILDREN_NOT_ALLOW, "Tag record allows only the children null (path m.r)",
		record("", "<column id='v' length='2'/>") + "<property tag='record' className='" + PKG + "RecordFetcher'/>", "");
    }
}

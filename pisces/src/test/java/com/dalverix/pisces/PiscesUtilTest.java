/*
 * Exercises PiscesUtil: resolving ${...} references against the current dotted path, injecting
 * string properties through typed setters, and invoking methods by reflection, with Target as the
 * bean.
 */
package com.dalverix.pisces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverix.commons.CommonBaseException;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.junit.Test;

public class PiscesUtilTest {

    public static class Target {
	int count;
	boolean flag;
	String name;

	public void setCount(int count) {
	    this.count = count;
	}

	public void setFlag(Boolean flag) {
	    this.flag = flag.booleanValue();
	}

	public void setName(String name) {
	    this.name = name;
	}

	public static String twice(String text) {
	    return text + text;
	}

	public void fail(String text) {
	    throw new IllegalStateException(text);
	}
    }

    @Test
    public void getRefResolvesAgainstTheCurrentPath() {
	// Each .. drops one segment of the current path: so_no and detail[0] go, leaving record, and
	// then item is appended.
	assertEquals("record.item", PiscesUtil.getRef("${../../item}", "record.detail[0].so_no"));
	// a segment without an index takes the index at the same depth of the current path
	assertEquals("m.grp[1].ghdr[0].no", PiscesUtil.getRef("${../../../grp/ghdr[0]/no}", "m.grp[1].gdtl[0].v"));
	// Here m.r.v loses v and r, and x/y becomes x.y.
	assertEquals("m.x.y", PiscesUtil.getRef("${../../x/y}", "m.r.v"));
	assertEquals("item", PiscesUtil.getRef("${item}", "a.b"));
	assertEquals("y", PiscesUtil.getRef("${../../../x/y}", "a.b"));
	// A reference not wrapped in ${} gives null.
	assertNull(PiscesUtil.getRef("item", "a.b"));
    }

    @Test
    public void injectConvertsPropertiesToTheSetterTypes() throws Exception {
	Target target = new Target();
	Properties properties = new Properties();
	properties.setProperty("count", "12");
	// TRUE reaches setFlag as a Boolean true; unknown has no setter and is passed over without
	// error.
	properties.setProperty("flag", "TRUE");
	properties.setProperty("name", "n");
	properties.setProperty("unknown", "x");
	PiscesUtil.inject(target, properties);
	assertEquals(12, target.count);
	assertTrue(target.flag);
	assertEquals("n", target.name);
	// A value that can't become an int makes inject throw, with a message naming the parameter
	// type, the setter and the value.
	properties.setProperty("count", "twelve");
	try {
	    PiscesUtil.inject(target, properties);
	    fail();
	} catch (CommonBaseException e) {
	    assertTrue(e.getMessage(), e.getMessage().startsWith("Fail to inject int.setCount where value=twelve!"));
	}
    }

    @Test
    public void invokeCallsStaticMethodsAndKeepsTheCause() throws Exception {
	// Passing the Class calls the static method twice, so ab becomes abab.
	assertEquals("abab", PiscesUtil.invoke(Target.class, "twice", new Class[] { String.class },
		new Object[] { "ab" }));
	try {
	    PiscesUtil.invoke(new Target(), "fail", new Class[] { String.class }, new Object[] { "x" });
	    fail();
	} catch (CommonBaseException e) {
	    // The failure wraps an InvocationTargetException whose target is the IllegalStateException
	    // thrown by Target.fail.
	    assertEquals("x", ((InvocationTargetException) e.getCause()).getTargetException().getMessage());
	}
    }
}

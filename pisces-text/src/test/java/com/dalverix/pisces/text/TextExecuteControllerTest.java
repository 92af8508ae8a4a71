/*
 * Drives TextExecuteController.nextExecuteChild directly over five ColumnFetchers, c0 to c4, using
 * the controller's own ExecuteChildrenInfo. next() sets mode and order before each call. Jump, id
 * and position set in earlier calls stay in place, because the same info object is reused
 * throughout.
 */
package com.dalverix.pisces.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextExecuteControllerTest {

    /**
     * JUnit makes a new instance per test method, so each test gets fresh children and a fresh
     * controller.
     */
    private List children = new ArrayList();

    private TextExecuteController controller = new TextExecuteController();

    public TextExecuteControllerTest() {
	for (int i = 0; i < 5; i++) {
	    ColumnFetcher column = new ColumnFetcher();
	    column.setId("c" + i);
	    children.add(column);
	}
    }

    /** The id of the child chosen after child index after (-1 for none) with the given info. */
    private String next(int after, int mode, int order) throws PiscesTextException {
	// This is the controller's own info object, not a copy, so fields set earlier carry over.
	ExecuteChildrenInfo info = controller.getCurrentEI();
	info.setMode(mode);
	info.setOrder(order);
	// A null current child means nothing has run yet.
	PiscesTextElement child = controller.nextExecuteChild(children, "p",
		after < 0 ? null : (PiscesTextElement) children.get(after), info);
	return child == null ? null : child.getId();
    }

    @Test
    public void modesChooseTheNextChild() throws Exception {
	// Mode 0 picks the child after the current one, the first when there is none, and null after
	// the last.
	assertEquals("c0", next(-1, 0, 8));
	assertEquals("c2", next(1, 0, 8));
	assertNull(next(4, 0, 8));
	// Order 7 restarts the scan from c0, whatever child ran last.
	assertEquals("c0", next(3, 0, 7));
	controller.getCurrentEI().setJump(2);
	// Jump 2 from c0 gives index 0 + 1 + 2 = 3, which is c3. Jump 0 gives plain next order (c1).
	assertEquals("c3", next(0, 2, 8));
	controller.getCurrentEI().setJump(0);
	assertEquals("c1", next(0, 2, 8));
	controller.getCurrentEI().setId("c3");
	// Mode 3 looks the child up by id. An unknown id yields null rather than an error.
	assertEquals("c3", next(0, 3, 8));
	controller.getCurrentEI().setId("zz");
	assertNull(next(0, 3, 8));
	controller.getCurrentEI().setPosition(4);
	// Mode 4 goes to index 4 whatever the current child is.
	assertEquals("c4", next(1, 4, 8));
	assertNull(next(-1, 5, 8));
    }

    @Test
    public void anElementWithoutParentHasNoIndex() {
	assertEquals(-1, controller.getChildIndex((PiscesTextElement) children.get(0)));
    }

    @Test
    public void jumpsAndPositionsOutOfRangeFail() throws Exception {
	// Each pair is {mode, value}. From c1, jump 4 reaches index 1 + 1 + 4 = 6 and jump -3 reaches
	// -1, both outside 0 to 4. Position 0, which lies before c1, is also expected to fail.
	int[][] cases = { { 2, 4 }, { 2, -3 }, { 4, 0 } };
	for (int i = 0; i < cases.length; i++) {
	    controller.getCurrentEI().setJump(cases[i][1]);
	    // Both fields are set, so each case's mode reads its own value.
	    controller.getCurrentEI().setPosition(cases[i][1]);
	    try {
		next(1, cases[i][0], 8);
		fail();
	    } catch (PiscesTextException e) {
		assertEquals(cases[i][0] == 2 ? "Jump out of the children of p" : "Position out of the children of p",
			e.getMessage());
	    }
	}
    }
}

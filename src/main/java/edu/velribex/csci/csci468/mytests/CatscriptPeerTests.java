/*
 * JUnit tests that run Catscript source through the inherited executeProgram and
 * evaluateExpression helpers and compare printed output or results.
 */
package edu.velribex.csci.csci468.mytests;

import edu.velribex.csci.csci468.CatscriptTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class CatscriptPeerTests extends CatscriptTestBase {
    @Test
    void forLoopWithinForLoop() {
        // One outer pass: b adds 1, the inner loop adds 2 and 3, then the new c adds 4, giving
        // 1234.
        assertEquals("1234\n", executeProgram("var a = \"\"\nfor(b in [1]){\na = a + b\nfor(c in [2, 3]){\na = a + c\n}\nvar c = 4\na = a + c}\nprint(a)"));
    }
    @Test
    void stringEquality(){
        assertEquals(true, evaluateExpression("\"Hello\" == \"Hello\""));
        assertEquals(false, evaluateExpression("\"Hello\" == \"Byebye\""));
        // Comparison is case-sensitive.
        assertEquals(false, evaluateExpression("\"HELLO\" == \"hello\""));
    }
}

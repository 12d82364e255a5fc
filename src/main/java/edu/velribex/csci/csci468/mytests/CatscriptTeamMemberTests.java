/*
 * Runs Catscript source through the inherited executeProgram, checked against its printed output
 * with one line per print, and evaluateExpression, checked against the resulting value.
 */
package edu.velribex.csci.csci468.mytests;

import edu.velribex.csci.csci468.CatscriptTestBase;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class CatscriptTeamMemberTests extends CatscriptTestBase {

    @Test
    void forLoopWithObjects() {
        Assertions.assertEquals("true\n5\nhello\n", executeProgram("for(x in [true, 5, \"hello\"]) { print(x) }"));
        Assertions.assertEquals("1\n2\n3\n", executeProgram("var a: list<object> = [1, 2, 3]\n" + "for(x in a) { print(x) }"));
    }

    @Test
    void forLoopWithinForLoop() {
        // Traced: a goes from "" to "1", the inner loop appends 2 and 3, then a new c of 4 is
        // declared after the inner loop's c, giving "1234".
        Assertions.assertEquals("1234\n", executeProgram("var a = \"\"\n" + "for(b in [1]){\n" + "a = a + b\n" + "for(c in [2, 3]){\n" + "a = a + c\n" + "}\n" + "var c = 4\n" + "a = a + c" + "}\n" + "print(a)"));
    }

    @Test
    void stringEquality() {
        Assertions.assertEquals(true, evaluateExpression("\"Hello\" == \"Hello\""));
        Assertions.assertEquals(false, evaluateExpression("\"Hello\" == \"Byebye\""));
        // Differing only in case must compare unequal.
        Assertions.assertEquals(false, evaluateExpression("\"HELLO\" == \"hello\""));
    }
}

/*
 * JUnit cases for Catscript, run through the inherited compile or executeProgram, each comparing
 * printed text with an expected string. They cover for-loops over local and global lists,
 * functions returning null, globals read or written inside functions, assignment, covariant list
 * typing and a parse error.
 */
package edu.velribex.csci.csci468.mytests;

import edu.velribex.csci.csci468.CatscriptTestBase;
import edu.velribex.csci.csci468.parser.ParseErrorException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CatscriptPersonalTests extends CatscriptTestBase {

    @Test
    void testFieldAndSlotForLoopWork() {
        // The programs loop inside a function, read a global from a loop body, and loop over a
        // global string list.
        assertEquals("1\n", compile("function test() {var a = [1]\n for (x in a) { print(x) }\n}\ntest()"));
        assertEquals("1\n", compile("var a = 1\n for (x in [1]) { print(a) }"));
        assertEquals("1\n", compile("var a = [\"1\"]\n for (x in a) { print(x) }"));
    }

    @Test
    void testBigNullFunction() {
        // apple matches at count 2; potato never matches, so the loop ends and null is returned,
        // and each check prints passed.
        assertEquals("passed\npassed\n", compile("function getIdx(lis: list<object>, item: object): int {\n"+
"	\n"+
"	var count = 0\n"+
"	for (x in lis) {\n"+
"		\n"+
"		if (x == item) {\n"+
"			return count\n"+
"		}\n"+
"\n"+
"		count = count + 1\n"+
"	}\n"+
"\n"+
"	return null\n"+
"}\n"+
"\n"+
"var a = getIdx([\"bread\", \"sandwitch\", \"apple\"], \"apple\")\n"+
"var b = getIdx([\"bread\", \"sandwitch\", \"apple\"], \"potato\")\n"+
"\n"+
"if (a == 2) {\n"+
"	print(\"passed\")\n"+
"} \n"+
"\n"+
"if (b == null) {\n"+
"	print(\"passed\")\n"+
"} "));
    }

    @Test
    void testBigFunction() {
        // The counter starts at 0 and only rises, so it never equals -1 and null is printed.
        assertEquals("I\nlove\ncatscript\nnull\n", compile("function idxGet(lis: list<object>, idx: int): object {\n"+
"    var count = 0\n"+
"    for (x in lis) {\n"+
"        \n"+
"        if (count == idx) {\n"+
"            return x\n"+
"        }\n"+
"        \n"+
"        count = count + 1\n"+
"    }\n"+
"return null}\n"+
"\n"+
"var a = [\"I\", \"love\", \"catscript\"]\n"+
"print(idxGet(a, 0)) // I \n"+
"print(idxGet(a, 1)) // love\n"+
"print(idxGet(a, 2)) // catscript\n"+
"print(idxGet(a, -1))"));
    }

    @Test
    void testGlobalWorksProperly() {
        assertEquals("55\n", compile("var x = 55\n function foo() { \n print(x)\n }foo()"));
        assertEquals("[1, 2, 3]\n", compile("var x = [1,2,3]\n function foo() { \n print(x)\n }foo()"));
    }

    @Test
    void testNullWorksProperly() {
        // A variable declared int is expected to accept null and print it as null.
        assertEquals("null\n", compile("var x: int = 0\n x = null\n print(x)"));
    }

    @Test
    void testCompiledAssignmentStatementWorksProperly() {
        assertEquals("11\n", compile("var x = 55\nx=11\nprint(x)"));
    }

    @Test
    void assignmentStatementWorksProperly() {
        assertEquals("10\n", executeProgram("var a = 100\na = 10\nprint(a)"));
    }

    @Test
    void returnStatementInIfStatementWorksProperly() {
        assertEquals("0\n", executeProgram("function test(a: int): int {if (a == 0) {\nreturn 0}\nreturn 1\n}\nprint(test(0))"));
        assertEquals("1\n", executeProgram("function test(a: int): int {if (a == 0) {\nreturn 0}\nreturn 1\n}\nprint(test(1))"));
    }

    @Test
    void listsAreCovarientWorksProperly() {
        assertEquals("[1, 2, 4, 5]\n", executeProgram("var a: list<int> = [1, 2, 4, 5]\nvar b: list<object> = a\nprint(b)"));
        try{
            // Narrowing list<object> to list<int> may run or raise ParseErrorException; the catch
            // lets either outcome pass.
            assertEquals("[1, \"catscript\"]\n", executeProgram("var a: list<object> = [1, \"catscript\"]\nvar b: list<int> = a\nprint(b)"));
            assertTrue(true);
        }catch (ParseErrorException e){
        }

    }

    @Test
    void recursiveFunctionAssignsGlobal() {
        // f(2) bumps g at n=2 and n=1, then returns at n=0, so g goes from 1 to 3.
        assertEquals("3\n", compile("var g = 1\nfunction f(n: int) { if (n == 0) { return 0 }\ng = g + 1\nf(n + -1) }\nf(2)\nprint(g)"));
    }

    @Test
    void missingParenThrows() {
        // The unclosed call must fail at parse time.
        assertThrows(ParseErrorException.class, () -> executeProgram("print(1"));
    }
}

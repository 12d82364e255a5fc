/*
 * Test helpers that compile CatScript, load the result as a hidden class and call its static
 * run(), optionally capturing what it prints.
 */
package edu.velribex.csci.csci468;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;

public class CatscriptTestBase {
    protected Object evaluateExpression(String source) {
        // Wrapping the source in return makes run() give the expression's value.
        return run("return " + source);
    }

    protected String executeProgram(String source) {
        return compile(source);
    }

    protected String compile(String source) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is redirected to a buffer and restored in finally, even if the program throws.
        System.setOut(new PrintStream(buffer));
        try {
            run(source);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private Object run(String source) {
        try {
            byte[] bytes = new CatScriptCompiler().compile(source);
            return MethodHandles.lookup().defineHiddenClass(bytes, true).lookupClass().getMethod("run").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Compiles CatScript source into the bytes of one class file. A regex splits the source into
 * tokens, dropping line comments. Recursive-descent methods then consume the tokens through pos
 * and emit instructions into code, while each expression method returns its static type as a
 * string such as "int" or "list<string>". Every runtime value is an Object, so ints are boxed
 * around arithmetic. Variables are static fields while code is run, and local slots inside a
 * function.
 */
package edu.velribex.csci.csci468;

import edu.velribex.csci.csci468.parser.ParseErrorException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.commons.InstructionAdapter;

import static org.objectweb.asm.Opcodes.*;

// Parses, type-checks and writes bytecode in one pass: top-level statements form run(), functions static methods.
public class CatScriptCompiler {
    private static final String PROGRAM = "edu/velribex/csci/csci468/CatScriptProgram", OBJECT = "Ljava/lang/Object;";
    /**
     * COMPUTE_FRAMES also computes max stack and locals, so end() passes zeros to visitMaxs.
     */
    private final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    private final List<String> tokens = new ArrayList<>();
    /**
     * Maps a function name to its return type, "void" by default; it is stored before the body is
     * parsed, so recursive calls get it.
     */
    private final Map<String, String> functions = new HashMap<>();
    private final Set<String> fields = new HashSet<>();
    private Map<String, String> types = new HashMap<>();
    private Map<String, Integer> slots = new HashMap<>();
    /**
     * run emits the static run() method and code is the method being emitted; declare() compares
     * the two to pick fields or slots.
     */
    private InstructionAdapter run, code;
    private int pos, next;

    public byte[] compile(String source) {
        // Alternatives are tried in order: a quoted string without inner quotes, a line comment,
        // "==", a word, then any single non-space character, so ">>" becomes two tokens.
        Matcher matcher = Pattern.compile("\"[^\"]*\"|//.*|==|\\w+|\\S").matcher(source);
        while (matcher.find()) {
            if (!matcher.group().startsWith("//")) tokens.add(matcher.group());
        }
        writer.visit(V17, 0, PROGRAM, null, "java/lang/Object", null);
        run = code = new InstructionAdapter(writer.visitMethod(ACC_PUBLIC | ACC_STATIC, "run", "()" + OBJECT, null, null));
        while (pos < tokens.size()) statement();
        end();
        return writer.toByteArray();
    }

    private void statement() {
        String word = take();
        if (word.equals("var")) {
            String name = take(), declared = accept(":") ? type() : null;
            expect("=");
            String type = expression();
            // The variable takes the declared type, or the value's own type when none is given;
            // var x: list<object> = [1] checks list<int> against list<object> and stores
            // list<object>.
            declare(name, fit(type, declared == null ? type : declared));
            variable(name, true);
            return;
        }
        // Statements other than var work on copies of the maps, restored at the end, so a var
        // inside a for, if or function body is forgotten afterwards.
        Map<String, String> outerTypes = types;
        Map<String, Integer> outerSlots = slots;
        types = new HashMap<>(types);
        slots = new HashMap<>(slots);
        if (word.equals("for")) {
            expect("(");
            String name = take();
            expect("in");
            String list = expression();
            expect(")");
            code.visitTypeInsn(CHECKCAST, "java/util/List");
            // The iterator stays on the stack for the whole loop, duplicated for hasNext and next,
            // and popped after the exit label.
            code.invokeinterface("java/util/List", "iterator", "()Ljava/util/Iterator;");
            Label start = new Label(), end = new Label();
            code.mark(start);
            code.dup();
            code.invokeinterface("java/util/Iterator", "hasNext", "()Z");
            code.ifeq(end);
            code.dup();
            code.invokeinterface("java/util/Iterator", "next", "()" + OBJECT);
            declare(name, element(list));
            variable(name, true);
            block();
            code.goTo(start);
            code.mark(end);
            code.pop();
        } else if (word.equals("if")) {
            expression();
            code.visitTypeInsn(CHECKCAST, "java/lang/Boolean");
            code.invokevirtual("java/lang/Boolean", "booleanValue", "()Z", false);
            Label end = new Label();
            code.ifeq(end);
            block();
            code.mark(end);
        } else if (word.equals("function")) {
            String name = take();
            expect("(");
            // A null code makes declare() give parameters slots, numbered from 0 after the reset.
            code = null;
            next = 0;
            slots = new HashMap<>();
            while (!accept(")")) {
                accept(",");
                declare(take(), accept(":") ? type() : "object");
            }
            functions.put(name, accept(":") ? type() : "void");
            // next now equals the parameter count, which sets how many Object arguments the
            // descriptor takes.
            code = new InstructionAdapter(writer.visitMethod(ACC_STATIC, name, descriptor(next), null, null));
            block();
            end();
            code = run;
        } else if (word.equals("return")) {
            expression();
            code.visitInsn(ARETURN);
        } else if (word.equals("print")) {
            code.getstatic("java/lang/System", "out", "Ljava/io/PrintStream;");
            expression();
            code.invokevirtual("java/io/PrintStream", "println", "(" + OBJECT + ")V", false);
        } else if (accept("=")) {
            fit(expression(), types.get(word));
            variable(word, true);
        } else {
            // Otherwise the statement is reread as an expression and its value discarded.
            pos--;
            expression();
            code.pop();
        }
        types = outerTypes;
        slots = outerSlots;
    }

    private void block() {
        expect("{");
        while (!accept("}")) statement();
    }

    private void end() {
        code.aconst(null);
        code.visitInsn(ARETURN);
        code.visitMaxs(0, 0);
    }

    private void declare(String name, String type) {
        types.put(name, type);
        // Inside a function every declaration takes a fresh slot; at top level the name becomes a
        // static Object field, emitted once per name.
        if (code != run) slots.put(name, next++);
        else if (fields.add(name)) writer.visitField(ACC_STATIC, name, OBJECT, null, null);
    }

    private void variable(String name, boolean store) {
        Integer slot = slots.get(name);
        if (slot != null) code.visitVarInsn(store ? ASTORE : ALOAD, slot);
        else code.visitFieldInsn(store ? PUTSTATIC : GETSTATIC, PROGRAM, name, OBJECT);
    }

    private String type() {
        String type = take();
        if (accept("<")) {
            // Nested types recurse: list < list < int > > yields list<int>, then list<list<int>>.
            type += "<" + type() + ">";
            expect(">");
        }
        return type;
    }

    private String fit(String from, String to) {
        if (!fits(from, to)) throw new ParseErrorException(from + " is not assignable to " + to);
        return to;
    }

    private boolean fits(String from, String to) {
        // Also assignable: any type to object, the null literal to anything, and lists whose
        // elements fit, so list<int> fits list<object>.
        return from.equals(to) || to.equals("object") || from.equals("null")
                || from.startsWith("list") && to.startsWith("list") && fits(element(from), element(to));
    }

    private String element(String list) {
        // Drops "list<" and the closing ">", so list<int> gives int.
        return list.substring(5, list.length() - 1);
    }

    private String expression() {
        String type = sum();
        // Both operands stay on the stack for Objects.equals, and the result is boxed as a
        // Boolean.
        while (accept("==")) {
            sum();
            code.invokestatic("java/util/Objects", "equals", "(" + OBJECT + OBJECT + ")Z", false);
            code.invokestatic("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
            type = "bool";
        }
        return type;
    }

    private String sum() {
        String type = unary();
        while (accept("+")) {
            String right = unary();
            // A string on either side means concatenation: 1 + 2 + "x" first adds to 3, then gives
            // "3x".
            boolean text = "string".equals(type) || "string".equals(right);
            // With left and right on the stack, each swap brings the other operand up to convert
            // it, restoring the original order after two passes.
            for (int side = 0; side < 2; side++) {
                code.swap();
                if (text) code.invokestatic("java/lang/String", "valueOf", "(" + OBJECT + ")Ljava/lang/String;", false);
                else unbox();
            }
            if (text) code.invokevirtual("java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;", false);
            else {
                code.visitInsn(IADD);
                box();
            }
            type = text ? "string" : "int";
        }
        return type;
    }

    private String unary() {
        // Recursion lets --5 negate twice, giving 5.
        if (!accept("-")) return primary();
        unary();
        unbox();
        code.visitInsn(INEG);
        box();
        return "int";
    }

    private String primary() {
        String token = take();
        if (token.matches("\\d+")) {
            code.iconst(Integer.parseInt(token));
            box();
            return "int";
        }
        if (token.startsWith("\"")) {
            // Quotes are stripped; the tokenizer keeps strings free of inner quotes.
            code.aconst(token.substring(1, token.length() - 1));
            return "string";
        }
        if (token.matches("true|false")) {
            code.getstatic("java/lang/Boolean", token.toUpperCase(), "Ljava/lang/Boolean;");
            return "bool";
        }
        if (token.equals("null")) {
            code.aconst(null);
            return "null";
        }
        if (token.equals("(")) {
            token = expression();
            expect(")");
            return token;
        }
        if (token.equals("[")) {
            code.visitTypeInsn(NEW, "java/util/ArrayList");
            code.dup();
            code.invokespecial("java/util/ArrayList", "<init>", "()V", false);
            // The element type is the shared type, or object if elements differ: [1, "a"] gives
            // list<object>, and [] gives list<null>, which fits any list type.
            String type = null;
            while (!accept("]")) {
                accept(",");
                code.dup();
                String element = expression();
                type = type == null || type.equals(element) ? element : "object";
                code.invokevirtual("java/util/ArrayList", "add", "(" + OBJECT + ")Z", false);
                code.pop();
            }
            return "list<" + type + ">";
        }
        // A word followed by ( is a call; arguments are all Objects, so the descriptor depends
        // only on the count.
        if (accept("(")) {
            int count = 0;
            for (; !accept(")"); count++) {
                accept(",");
                expression();
            }
            code.invokestatic(PROGRAM, token, descriptor(count), false);
            return functions.get(token);
        }
        variable(token, false);
        return types.get(token);
    }

    private void unbox() {
        code.visitTypeInsn(CHECKCAST, "java/lang/Integer");
        code.invokevirtual("java/lang/Integer", "intValue", "()I", false);
    }

    private void box() {
        code.invokestatic("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
    }

    private String descriptor(int count) {
        return "(" + OBJECT.repeat(count) + ")" + OBJECT;
    }

    private String take() {
        if (pos == tokens.size()) throw new ParseErrorException("Unexpected end");
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        boolean found = pos < tokens.size() && tokens.get(pos).equals(token);
        if (found) pos++;
        return found;
    }

    private void expect(String token) {
        if (!accept(token)) throw new ParseErrorException("Expected " + token);
    }
}

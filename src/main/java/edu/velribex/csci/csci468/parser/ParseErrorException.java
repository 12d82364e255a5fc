/*
 * Unchecked exception the compiler throws for syntax and type errors.
 */
package edu.velribex.csci.csci468.parser;

public class ParseErrorException extends RuntimeException {
    public ParseErrorException(String message) {
        super(message);
    }
}

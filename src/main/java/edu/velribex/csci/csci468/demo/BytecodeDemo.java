/*
 * Replaces items with a one-element LinkedList, then loops over it reassigning a local string.
 */
package edu.velribex.csci.csci468.demo;

import java.util.LinkedList;
import java.util.List;

public class BytecodeDemo {
    private List<Object> items;
    void add(){
        items = new LinkedList<>();
        items.add("1");
        String test = "bob";
        for (Object p:items){ test = "potato";};
    }
}

/*
 * Holds one line of text for a list row, set once in the constructor.
 */
package com.bridaro.bdz;

public class ElementLive {
    String info;

    public ElementLive(String t) {
        info = t;
    }

    public String getInfo() {
        return info;
    }
}

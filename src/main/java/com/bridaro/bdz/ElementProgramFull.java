/*
 * Holds the strings for one row shown by CustomListViewAdapterFull. Five are set in the
 * constructor and five more are filled in later through setters, and the adapter reads all but
 * variant.
 */
package com.bridaro.bdz;

public class ElementProgramFull {
    String variant;
    String go;
    String arrive;
    String additions;
    String time;
    String from;
    String to;
    String number;
    String go2;
    String arrive2;
    
    /**
     * Only variant, go, arrive, additions and time are set here; from, to, number, go2 and arrive2
     * stay null until their setters run.
     */
    public ElementProgramFull(String v, String g, String a, String ad, String t) {
        variant = v;
        go = g;
        arrive = a;
        additions = ad;
        time = t;
    }
    
    public void setFrom(String s) {
        from = s;
    }
    
    public void setTo(String s) {
        to = s;
    }

    public void setNumber(String n) {
        number = n;
    }

    public void setGo2(String n) {
        go2 = n;
    }
    
    public void setArrive2(String n) {
        arrive2 = n;
    }

    public String getVariant() {
        return variant;
    }

    public String getGo() {
        return go;
    }

    public String getArrive() {
        return arrive;
    }

    public String getAdditions() {
        return additions;
    }

    public String getTime() {
        return time;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getNumber() {
        return number;
    }

    public String getGo2() {
        return go2;
    }

    public String getArrive2() {
        return arrive2;
    }

}

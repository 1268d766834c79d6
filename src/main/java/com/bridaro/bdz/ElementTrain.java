package com.bridaro.bdz;

public class ElementTrain {
    String city;
    String go;
    String arrive;

    /**
     * Arguments map in order: t to city, d to go, ti to arrive.
     */
    public ElementTrain(String t, String d, String ti) {
        city = t;
        go = d;
        arrive = ti;
    }

    public String getCity() {
        return city;
    }

    public String getGo() {
        return go;
    }

    public String getArrive() {
        return arrive;
    }

}

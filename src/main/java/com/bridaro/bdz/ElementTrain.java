/*
 * Holds one row's city, go and arrive strings, set in the constructor and read by
 * CustomListViewAdapterTrain to fill its three text views.
 */
package com.bridaro.bdz;

public class ElementTrain {
    String city;
    String go;
    String arrive;

    public ElementTrain(String city, String go, String arrive) {
        this.city = city;
        this.go = go;
        this.arrive = arrive;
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

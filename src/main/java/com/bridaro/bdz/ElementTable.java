/*
 * Holds the five strings of one row (train, destination, time, place and late), fixed at
 * construction and read by CustomListViewAdapterTable.
 */
package com.bridaro.bdz;

public class ElementTable {
    String train;
    String destination;
    String time;
    String place;
    String late;

    public ElementTable(String t, String d, String ti, String pl, String la) {
        train = t;
        destination = d;
        time = ti;
        place = pl;
        late = la;
    }

    public String getTrain() {
        return train;
    }

    public String getDestination() {
        return destination;
    }

    public String getTime() {
        return time;
    }

    public String getPlace() {
        return place;
    }

    public String getLate() {
        return late;
    }

}

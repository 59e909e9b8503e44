/*
 * Transport kinds, each holding a string code in its package-visible value field.
 */
package it.dcl.autobusaroundmi.model;

public enum TypeOfTransport {
    BUS("10"),
    TRAM("11"),
    BUS_EXTRA_URB("20"),
    METRO("2"),
    SUBURB_TRAIN("3"),
    BIKEMI("4");

    String value;


    TypeOfTransport(String value) {
        this.value = value;
    }
}

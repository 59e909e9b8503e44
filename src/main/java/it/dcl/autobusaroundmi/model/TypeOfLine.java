package it.dcl.autobusaroundmi.model;

/**
 * Kinds of line list a screen can show.
 */
public enum TypeOfLine {
    TRAIN_SUB,
    URBAN,
    EXTRA_URBAN,
    NEAR,
    METRO,
    BIKEMI;
}

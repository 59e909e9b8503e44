package it.dcl.autobusaroundmi.model;

/**
 * How a stop sits where the route goes from single to double stops, or back.
 */
public enum TypeOfJunction {
	NONE, //Nessuna biforcazione
	FROM_2_TO_1,  //da doppia a singola
	FROM_1_TO_2  //da singola a doppia

}

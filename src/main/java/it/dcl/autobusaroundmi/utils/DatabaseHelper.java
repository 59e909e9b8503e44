/*
 * Query layer on the bundled transit database. createLine and createFermata build Linea and
 * Fermata objects by looking up columns by alias, so every query selects the aliases they read.
 * Lines are filtered by type code and the isAlternativa flag. Stops come in line order, with an
 * optional distance from a given position, and metro stops are merged into paired entries with
 * junction marks. Favourites are stored in fermate_preferite, route points are grouped into
 * polylines, and getBikeMILine caches its line on the app singleton.
 */
package it.dcl.autobusaroundmi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfJunction;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends BaseDatabaseHelper {

    public DatabaseHelper(Context context) {
        super(context);
    }

    /**
     * Type codes "10" and "11" are the same strings as the BUS and TRAM values in TypeOfTransport.
     */
    public List<Linea> getUrbanLines() {
        return getLinesByType(new String[]{"10", "11"});
    }

    /**
     * Bound to the two placeholders of getLinesByType, so lines of type "20" or "21" are returned.
     */
    public List<Linea> getSuburbanLines() {
        return getLinesByType(new String[]{"20", "21"});
    }

    /**
     * Both placeholders get "2", so the in (?,?) test matches that single type;
     * getSuburbanRailLines does the same with "3".
     */
    public List<Linea> getMetroLines()  {
        return getLinesByType(new String[]{"2", "2"});
    }

    public List<Linea> getSuburbanRailLines()  {
        return getLinesByType(new String[]{"3", "3"});
    }

    /**
     * Takes the 40 stops with the smallest squared difference from the given point, with the
     * longitude difference scaled by the constant 0.7013 before squaring. It returns the distinct
     * lines serving those stops, leaving out alternative lines and type '4', sorted by number.
     */
    public List<Linea> getNearLines(double lat, double lon){
        List<Linea> list = new ArrayList<>();
        // lat and lon each appear twice because every ? binds one argument in order:
        // (?-lat)*(?-lat), then (?-long)*(?-long).
        Cursor cursor = getReadableDatabase().rawQuery("select distinct l._id as id_linea, " +
                "l.numero as numero_linea, l.nome as nome_linea, l.tipo as tipo_linea, l.notturna " +
                "as linea_notturna, l.isAlternativa as is_alternativa from fermate f join " +
                "cross_fermate_linee cx on cx.id_fermata=f._id join linee l on l._id=cx.id_linea " +
                "where f._id in (select f._id from fermate f order by " +
                "((? -lat) * (? -lat) + 0.7013 *  0.7013 * (? - long) *(? - long)) asc limit 40) " +
                "and l.isAlternativa = '0' and tipo_linea != '4' order by l.numero asc",
                new String[]{lat + "", lat + "", lon + "", lon + ""});

        // Steps onto the first row; with no rows isAfterLast is already true and the list stays
        // empty. The other readers here follow the same pattern.
        cursor.moveToNext();

        while (!cursor.isAfterLast()) {
            list.add(createLine(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * types must hold exactly two strings, one per placeholder. The join through stops and
     * cross_fermate_linee means a line with no stops is never returned, and distinct removes the
     * duplicates the join produces.
     */
    private List<Linea> getLinesByType(String[] types) {

        Cursor cursor;
        List<Linea> list = new ArrayList<>();

        cursor = getReadableDatabase().rawQuery("select distinct l._id as id_linea, " +
                "l.numero as numero_linea, l.nome as nome_linea, l.tipo as tipo_linea, " +
                "l.notturna as linea_notturna, l.isAlternativa as is_alternativa from fermate f " +
                "join cross_fermate_linee cx on cx.id_fermata=f._id join linee l on " +
                "l._id=cx.id_linea where l.isAlternativa = '0'and tipo in (?,?) " +
                "order by l.numero asc", types);

        cursor.moveToNext();

        while (!cursor.isAfterLast()) {

            list.add(createLine(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return list;

    }

    public List<Fermata> getStopsOfLine(Linea linea) {

        return getStopsOfLine(linea, null, null);

    }

    /**
     * Rows come in cx.numero order, and the left joins add the paired-stop codes and the favourite
     * row id when they exist. A distance is set only when both current coordinates and the stop's
     * coordinates are non-null; the one-argument overload passes nulls, so it sets no distances.
     */
    public List<Fermata> getStopsOfLine(Linea linea, Double currentLatitude, Double currentLongitude) {

        Cursor cursor = getReadableDatabase().rawQuery("select f._id as id_fermata, " +
                "f.codice as codice_fermata,f.nome as nome_fermata, f.lat as lat_fermata, " +
                "f.indirizzo as indirizzo_fermata, f.long as long_fermata, " +
                "f_p._id as id_fermata_preferita, cx.numero as numero_fermata, " +
                "d.codice_fermata1, d.codice_fermata2 from fermate f join cross_fermate_linee " +
                "cx on cx.id_fermata=f._id join linee l on l._id=cx.id_linea left outer join " +
                "cross_fermate_doppie d on (d.codice_fermata1=f.codice or d.codice_fermata2=f.codice) " +
                "left outer join fermate_preferite f_p on f_p.id_fermata=f._id and f_p.id_linea=l._id where l._id=? order by cx.numero asc",
                new String[]{linea.getId() + ""});

        cursor.moveToNext();
        List<Fermata> list = new ArrayList<>();

        Double tempLat;
        Double tempLon;

        if (currentLatitude != null && currentLongitude != null) {
            tempLat = Math.toRadians(currentLatitude);
            tempLon = Math.toRadians(currentLongitude);
        } else {
            tempLat = null;
            tempLon = null;
        }



        while (!cursor.isAfterLast()) {

            Fermata fermata = createFermata(cursor, linea);

            if (fermata.getLat() != null && fermata.getLon() != null && tempLat != null && tempLon != null) {

                double rad1 = Math.toRadians(fermata.getLat());
                double rad2 = Math.toRadians(fermata.getLon());

                // Equirectangular approximation of the distance in metres
                double dlat = rad1 - tempLat;
                // Example: a stop 0.001 degrees north of the position gives dlat of about 1.745e-5
                // rad and dlong of 0, so the distance is about 1.745e-5 * 6372795, rounded to 111
                // m.
                double avgLat = (tempLat + rad1) / 2;
                double dlong = (rad2 - tempLon) * Math.cos(avgLat);
                long distance = Math.round(Math.sqrt(dlat * dlat + dlong * dlong) * Constants.EARTH_RADIUS);
                fermata.setDistance(distance);

            }

            list.add(fermata);
            cursor.moveToNext();

        }

        cursor.close();

        return list;

    }

    /**
     * Returns the line's stops with each pair of doubled stops shown as one entry. For a stop
     * whose left and right codes are both positive, the stop with the right code is searched for
     * later in the list, removed, and attached with setStopRight. Example: stops with codes 100,
     * 200 and 300, where 200 pairs with 300, give 100 and 200-with-300.
     */
    public List<Fermata> getStopsMetroLine(Linea linea) {

        List<Fermata> stopToShow = new ArrayList<>();
        List<Fermata> stopFullList = getStopsOfLine(linea);

        for (int i = 0; i < stopFullList.size(); i++) {

            Fermata fermata = stopFullList.get(i);

            if (fermata.getCodeStopLeft() != null && fermata.getCodeStopLeft() > 0
                    && fermata.getCodeStopRight() != null && fermata.getCodeStopRight() > 0) {

                Fermata fermataRight = new Fermata(fermata.getCodeStopRight());
                // Finding the partner depends on Fermata equality matching on the stop code. Only a
                // partner later in the list is merged: not a missing one, the stop itself or one
                // already shown.
                int rightIndex = stopFullList.indexOf(fermataRight);
                fermataRight = rightIndex > i ? stopFullList.get(rightIndex) : null;

                if (fermataRight != null) {
                    // The partner comes after this stop, so taking it out of the list leaves the
                    // loop's next element in place.
                    stopFullList.remove(fermataRight);
                    fermata.setStopRight(fermataRight);
                }

            }

            stopToShow.add(fermata);

        }

        // Partners were removed only from later positions, so stopFullList now holds the same
        // stops in the same order as stopToShow, and the marks set here appear in the returned
        // list. The first and last stops are skipped, since each lacks a neighbour on one side.
        for (int i = 0; i < stopFullList.size(); i++) {

            Fermata currentFermata = stopFullList.get(i);

            if (i < stopFullList.size() - 1 && i > 0) {

                Fermata nextFermata = stopFullList.get(i + 1);
                Fermata previousFermata = stopFullList.get(i - 1);

                // A stop whose isFermataDoppia is false gets FROM_1_TO_2 when the next stop's is
                // true, otherwise FROM_2_TO_1 when the previous stop's is true; the next stop is
                // checked first.
                if (!currentFermata.isFermataDoppia() && nextFermata.isFermataDoppia()) {
                    currentFermata.setTypeOfJunction(TypeOfJunction.FROM_1_TO_2);
                } else if (!currentFermata.isFermataDoppia() && previousFermata.isFermataDoppia()) {
                    currentFermata.setTypeOfJunction(TypeOfJunction.FROM_2_TO_1);
                }

                // The attached partner is flagged first or last when the neighbouring stop on that
                // side has isFermataDoppia true but no partner of its own.
                if (currentFermata.getStopRight() != null && previousFermata.isFermataDoppia() && previousFermata.getStopRight() == null) {
                    currentFermata.getStopRight().setFirst(true);
                }

                if (currentFermata.getStopRight() != null && nextFermata.isFermataDoppia() && nextFermata.getStopRight() == null) {
                    currentFermata.getStopRight().setLast(true);
                }

            }

        }

        return stopToShow;

    }

    /**
     * Returns one Fermata per favourite row, in no order set by the query. Each Linea gets its
     * full stop list through getStopsOfLine, which costs one extra query per favourite. The query
     * selects no paired-stop codes and no is_alternativa column, so createFermata leaves those
     * codes null and createLine sets isAlternativa to false.
     */
    public List<Fermata> getFavouriteStops() {

        Cursor cursor = getReadableDatabase().rawQuery("select f._id as id_fermata, " +
                "f.codice as codice_fermata,f.nome as nome_fermata, f.lat as lat_fermata, " +
                "f.long as long_fermata, " +
                "f.indirizzo as indirizzo_fermata, f_p._id as id_fermata_preferita," +
                " cx.numero as numero_fermata, l._id as id_linea, l.numero as numero_linea, l.nome as nome_linea, " +
                "l.tipo as tipo_linea, l.notturna as linea_notturna " +
                "from fermate_preferite f_p join fermate f on f._id=f_p.id_fermata " +
                "join linee l on l._id=f_p.id_linea " +
                "join cross_fermate_linee cx on cx.id_fermata=f._id and cx.id_linea=l._id ", new String[]{});

        cursor.moveToNext();
        List<Fermata> list = new ArrayList<>();

        while (!cursor.isAfterLast()) {

            Linea linea = createLine(cursor);
            linea.setFermate(getStopsOfLine(linea));
            Fermata fermata = createFermata(cursor, linea);
            list.add(fermata);
            cursor.moveToNext();

        }

        cursor.close();

        return list;
    }

    /**
     * Rows come sorted by polyline index and then by point number, and a new list starts whenever
     * the index changes. Example: indices 1, 1, 2, 2, 2 give two lists, of two and three points.
     */
    public List<List<LatLng>> getLineRoute(Linea linea) {

        Cursor cursor = getReadableDatabase().rawQuery("select polyline, lat, long from " +
                "cross_linee_percorsi where id_linea=? order by polyline, numero ", new String[]{linea.getId() + ""});
        cursor.moveToNext();
        List<List<LatLng>> listOfPolylines = new ArrayList<>();
        List<LatLng> polyline = new ArrayList<>();
        int polylineCount = 1;

        while (!cursor.isAfterLast()) {

            int polylineIndex = cursor.getInt(0);

            if (polylineIndex != polylineCount) {
                listOfPolylines.add(polyline);
                polyline = new ArrayList<>();
                polylineCount = polylineIndex;
            }

            polyline.add(new LatLng(cursor.getDouble(1), cursor.getDouble(2)));

            cursor.moveToNext();

        }

        // Adds the list still being built; with no rows the result is one empty list.
        listOfPolylines.add(polyline);

        cursor.close();

        return listOfPolylines;

    }

    /**
     * Returns the row id that insert gives, or -1 if the insert fails.
     */
    public long saveFavouriteStop(Fermata fermata, Linea linea) {

        ContentValues values = new ContentValues();
        values.put("id_fermata", fermata.getId());
        values.put("id_linea", linea.getId());

        SQLiteDatabase db = getReadableDatabase();

        return db.insert("fermate_preferite", null, values);
    }

    /**
     * id is the fermate_preferite row id, the one createFermata reads from id_fermata_preferita;
     * the result is true only when exactly one row was deleted.
     */
    public boolean deleteFavouriteStop(Integer id) {

        SQLiteDatabase db = getReadableDatabase();

        long result = db.delete("fermate_preferite", "_id=?", new String[]{id.toString()});

        return result == 1;

    }

    // ---------------------------------------------------------------------------------------------
    // Utility methods
    // ---------------------------------------------------------------------------------------------

    private Fermata createFermata(Cursor cursor, Linea linea) {

        // Columns read with getColumnIndexOrThrow must be in every query that builds a Fermata;
        // the others are optional and are checked against -1.
        Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("id_fermata"));
        Integer idFermataPreferita = cursor.getInt(cursor.getColumnIndexOrThrow("id_fermata_preferita"));
        Integer codiceFermata = cursor.getInt(cursor.getColumnIndexOrThrow("codice_fermata"));
        Integer numeroFermata = cursor.getInt(cursor.getColumnIndexOrThrow("numero_fermata"));
        String nomeFermata = cursor.getString(cursor.getColumnIndexOrThrow("nome_fermata"));
        String indirizzoFermata = cursor.getString(cursor.getColumnIndexOrThrow("indirizzo_fermata"));
        String sinistra;
        String destra;
        int index;
        Integer codiceFermataSinistra;
        Integer codiceFermataDestra;

        index = cursor.getColumnIndex("codice_fermata1");

        if (index != -1) {
            sinistra = cursor.getInt(index) + ""; // Codice fermata 1
        } else {
            sinistra = null;
        }

        index = cursor.getColumnIndex("codice_fermata2");

        if (index != -1) {
            destra = cursor.getInt(index) + ""; // Codice fermata 2
        } else {
            destra = null;
        }

        // A paired code is null only when its column is missing from the query, as in
        // getFavouriteStops.
        if (sinistra != null && sinistra.compareTo("") != 0)
            codiceFermataSinistra = Integer.parseInt(sinistra);
        else
            codiceFermataSinistra = null;

        if (destra != null && destra.compareTo("") != 0)
            codiceFermataDestra = Integer.parseInt(destra);
        else
            codiceFermataDestra = null;


        // Stays null only when the query has no lat_fermata column, which makes getStopsOfLine
        // skip the distance.
        Double lat = null;
        index = cursor.getColumnIndex("lat_fermata");

        if (index != -1) {
            lat = cursor.getDouble(index);
        }

        Double lon = null;
        index = cursor.getColumnIndex("long_fermata");

        if (index != -1) {
            lon = cursor.getDouble(index);
        }

        return new Fermata(id, idFermataPreferita, codiceFermata, nomeFermata, numeroFermata, indirizzoFermata, lat, lon, linea, codiceFermataSinistra,
                codiceFermataDestra);

    }

    /**
     * The columns id_linea through linea_notturna are required; is_alternativa is optional and
     * gives true only for the value 1.
     */
    private Linea createLine(Cursor cursor) {

        Integer idLinea = cursor.getInt(cursor.getColumnIndexOrThrow("id_linea"));
        String numeroLinea = cursor.getString(cursor.getColumnIndexOrThrow("numero_linea"));
        String nomeLinea = cursor.getString(cursor.getColumnIndexOrThrow("nome_linea"));
        String tipoLinea = cursor.getString(cursor.getColumnIndexOrThrow("tipo_linea"));
        String lineaNotturna = cursor.getString(cursor.getColumnIndexOrThrow("linea_notturna"));
        boolean isAlternativa = false;

        int index = cursor.getColumnIndex("is_alternativa");

        if (index != -1) {
            isAlternativa = (cursor.getInt(index) == 1);
        }

        return new Linea(idLinea, numeroLinea, nomeLinea, tipoLinea, lineaNotturna, isAlternativa);

    }

    /**
     * Finds a line with the same number whose isAlternativa is '1'; returns the first such row, or
     * null when there is none.
     */
    public Linea getAlternativeLine(Linea linea){
        Cursor cursor = getReadableDatabase()
                .rawQuery("select distinct l._id as id_linea, l.numero as numero_linea," +
                        " l.nome as nome_linea, l.tipo as tipo_linea," +
                        " l.notturna as linea_notturna, l.isAlternativa as is_alternativa" +
                        "  from linee l where l.numero=? and l.isAlternativa = '1'" , new String[]{linea.getNumber() + ""});

        cursor.moveToNext();
        Linea lineaAlternativa = null;

        if(cursor.getCount() !=0){
            lineaAlternativa = createLine(cursor);
        }

        cursor.close();
        return lineaAlternativa;
    }

    /**
     * Runs the query only while the app's lineBikeMI field is null, then stores the first line of
     * type 4 there; nothing is returned, and the field stays null when no such line exists.
     */
    public void getBikeMILine(){
        if(AutobusAroundMIApp.getInstance().lineBikeMI ==  null){
            Cursor cursor = getReadableDatabase()
                    .rawQuery("select distinct l._id as id_linea, l.numero as numero_linea," +
                            " l.nome as nome_linea, l.tipo as tipo_linea," +
                            " l.notturna as linea_notturna, l.isAlternativa as is_alternativa" +
                            "  from linee l where l.tipo = 4 ", null);

            cursor.moveToNext();

            if(cursor.getCount() !=0){
                AutobusAroundMIApp.getInstance().lineBikeMI = createLine(cursor);
            }

            cursor.close();
        }
    }
}

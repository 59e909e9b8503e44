/*
 * Keeps the app's SQLite database as a copy of a file shipped in the assets. initDatabase picks
 * the path. On first run, getWritableDatabase creates an empty file, and copyDbFromAsset then
 * overwrites it with the asset. On later runs, copyFavouriteStops saves the favourites as stop
 * code, line number and direction, copies the asset over the file, and re-inserts each favourite
 * under the row ids found in the new copy. onCreate and onUpgrade do nothing, so tables come only
 * from the asset.
 */
package it.dcl.autobusaroundmi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import it.dcl.autobusaroundmi.BuildConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseDatabaseHelper extends SQLiteOpenHelper{
	private final Context context;


	BaseDatabaseHelper(Context context) {
		// The version is passed, but onCreate and onUpgrade are empty, so schema changes arrive
		// only through a new asset copy.
		super(context, Constants.DB_NAME, null, BuildConfig.DB_VERSION);
		this.context = context;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {	}

	@Override
	public void onCreate(SQLiteDatabase db){}

	private boolean checkIfDBExists(){
		return context.getDatabasePath(Constants.DB_NAME).exists();
	}

	public void initDatabase(){
		if (!checkIfDBExists()) {
			copyDbFromAsset(getWritableDatabase().getPath());
		}
		else {
			copyFavouriteStops();
		}
	}

	private void copyDbFromAsset(String path){
		InputStream myInput;
		OutputStream myOutput;

		Log.d("BASE DATABASE HELPER", "copyDbFromAsset. Database path: " + path);

		try {
			myOutput = new FileOutputStream(path);

			// Only the first asset whose name starts with the database name followed by a dot is
			// copied, because of the break below.
			for (String fileName : context.getAssets().list("")){
				if (fileName.startsWith(Constants.DB_NAME + "." )){
					myInput = context.getAssets().open(fileName);

					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at the end of the stream, which ends the loop.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myInput.close();
					break;
				}
			}

			myOutput.flush();
			myOutput.close();

		} catch (IOException e) {
			Log.e("BASE DATABASE HELPER", "Error copying database from asset", e);
		}
	}

	private void copyFavouriteStops(){

		Cursor cursor;
		// Each entry is (stop code, (line number, direction)), values that identify a favourite
		// without relying on row ids.
		List<Pair<Integer, Pair<String, Integer>>> pairList = new ArrayList<>();
		SQLiteDatabase db = getWritableDatabase();
		cursor = db.rawQuery("select f.codice, l.numero, l.verso from fermate_preferite fp join fermate f on f._id=fp.id_fermata join linee l on l._id=fp.id_linea", new String[]{} );

		while (cursor.moveToNext()) {

			Pair<String, Integer> lineaPairValue = new Pair<>(cursor.getString(1), cursor.getInt(2));
			Pair<Integer, Pair<String, Integer>> fermataPairKey = new Pair<>(cursor.getInt(0), lineaPairValue);
			pairList.add(fermataPairKey);

		}
		cursor.close();

		try {
			copyDbFromAsset(db.getPath());
			for (Pair<Integer, Pair<String, Integer>> item : pairList){

				cursor = db.rawQuery("select f._id, l._id from fermate f join cross_fermate_linee cx on cx.id_fermata=f._id join linee l on l._id=cx.id_linea where f.codice=? and l.numero=? and l.verso=?", new String[]{item.first + "",  item.second.first + "", item.second.second  + ""});
				// Acts as an if: at most one favourite row is inserted per saved entry, from the
				// first match, and none when no stop and line match.
				while (cursor.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put("id_fermata", cursor.getInt(0));
					values.put("id_linea", cursor.getInt(1));
					db.insert("fermate_preferite", null, values);
					break;
				}
				cursor.close();

			}
		} catch (Exception e) {
			Log.e("BASE DATABASE HELPER", "Error copying favourite stops");
			e.printStackTrace();
		} finally {
			// Closes the cursor left open by an error; closing one again is harmless.
			cursor.close();
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Runs on every open, so the database is kept out of write-ahead-log mode each time it is
		// opened.
		db.disableWriteAheadLogging();
	}

}

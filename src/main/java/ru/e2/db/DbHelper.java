package ru.e2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import ru.e2.newnarodtelefon.R;

public class DbHelper {

	public static final String KEY_ID = "_id";
	public static final String IMAGEPATH = "imagepath";
	private static String MY_DATABASE_NAME = "ContactListDB";
	private static String CONTACT_LIST_TABLE = "ContactListTable";
	private SQLiteDatabase myDB = null;
	private Cursor cursor;
	private Context mContext;


	public DbHelper(Context context){
		this.mContext = context;
	}

	//this method accepts a value indicating either true or false
	//to let it know whether or not to reset the database.
	//Always passing in true will destroy your database so its a good idea
	//to allow the user a way to manage the reset functionality themselves.
	public void createLocalData(boolean resetOption){
		// Set to 1 when the database file already exists. A missing file forces a rebuild even
		// when resetOption is false.
		int length = 0;


		String[] db_names = mContext.databaseList();
		for( String db_name : db_names ){
			if(db_name.equals(MY_DATABASE_NAME)){
				length = 1;
			}
		}
		if(resetOption || length == 0){

			// Deleting first makes sure the CREATE below builds an empty table. Otherwise IF NOT
			// EXISTS would keep an old table with its rows.
			mContext.deleteDatabase(MY_DATABASE_NAME);
			SQLiteDatabase database = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS "
					+ CONTACT_LIST_TABLE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, FirstName VARCHAR, LastName VARCHAR, ImagePath VARCHAR, Phone VARCHAR,"
					+ " PatientID VARCHAR, DataOfBirth VARCHAR, StudyID VARCHAR, StudyDescr VARCHAR, StudyDate VARCHAR, SeriesID VARCHAR, Modality VARCHAR, ImageID VARCHAR, Path VARCHAR);");


			String phone;

			//To store records
			ArrayList<ContentValues> myRecords = new ArrayList<ContentValues>();
			long id = -1;
			Random rand = new Random();
			for(int i = 0; i<5; i++){
				//We store the names in array defaultNames, index 0 is firstName, 1 is lastName
				String[] defaultNames = createRandomName(rand);
				phone = createNewPhone(rand);
				addRecordToArrL(myRecords, defaultNames[0], defaultNames[1], "defaultpath", phone);
			}
			//The returned row id is used to pick the next record
			do {
				// The returned row id doubles as the index of the next record. The table is
				// created fresh just above, so AUTOINCREMENT hands out ids 1, 2, 3 and so on. The
				// first pass uses max(-1, 0) = 0 and inserts record 0, which returns id 1 and
				// selects record 1. The fifth insert returns 5, which equals size() and stops the
				// loop. A failed insert returns -1 and also stops it.
				id = database.insert(CONTACT_LIST_TABLE, null, myRecords.get((int) Math.max(id, 0)));
			} while(id >= 0 && id < myRecords.size());
			database.close();
		}
	}

	public static void addLongRecordToDB(Context context, int id, String imagePath){
		ContentValues contentValues = new ContentValues();
		// A row matching all four TemporaryData IDs must exist. The getString calls read an empty
		// cursor otherwise.
		Cursor c = getImageList(context, TemporaryData.m_patientID, TemporaryData.m_studyID, TemporaryData.m_serieID, TemporaryData.m_imageID );
		c.moveToFirst();
		// Column indexes follow the SELECT list in getImageList: 0 PatientID, 1 _id, 2 FirstName,
		// 3 LastName, 4 DataOfBirth, 5 StudyID, 6 StudyDescr, 7 StudyDate, 8 SeriesID, 9 Modality,
		// 10 ImageID.
		contentValues.put("FirstName", c.getString(2));
		contentValues.put("LastName", c.getString(3));
		contentValues.put("PatientID", c.getString(0));
		contentValues.put("DataOfBirth", c.getString(4));
		contentValues.put("StudyID", c.getString(5));
		contentValues.put("StudyDescr", c.getString(6));
		contentValues.put("StudyDate", c.getString(7));
		contentValues.put("SeriesID", c.getString(8));
		contentValues.put("Modality", c.getString(9));
		contentValues.put("Path", imagePath);
		// The new ImageID is the source ImageID with id appended as text. For example, "12" and 3
		// give "123".
		contentValues.put("ImageID", c.getString(10)+String.valueOf(id));
		c.close();
		SQLiteDatabase myDB = context.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
		myDB.insert(CONTACT_LIST_TABLE, null, contentValues);

		if(myDB != null){
			myDB.close();
		}

	}
	private static Cursor getImageList(Context context, String PatientID, String StudyID, String SeriesID, String ImageID) {
		Cursor cursor = null;
		SQLiteDatabase myDB = context.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
		String query = "SELECT PatientID, _id, FirstName, LastName, DataOfBirth, StudyID, StudyDescr, StudyDate, SeriesID, Modality, ImageID, Path FROM "+CONTACT_LIST_TABLE +" WHERE PatientID=? AND StudyID=? AND SeriesID=? AND ImageID=?";

		cursor = myDB.rawQuery(query, new String[] { String.valueOf(PatientID), String.valueOf(StudyID), String.valueOf(SeriesID), String.valueOf(ImageID) });
		cursor.moveToFirst();
		if(myDB != null){
			myDB.close();
		}
		return cursor;
	}
	private String[] createRandomName(Random rand){
		//letters to pick from
		String letters1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String letters2 = "abcdefghijklmnopqrstuvwxyz";
		//random number for letter pick
		int firstLetter = rand.nextInt(26);
		int secondLetter = rand.nextInt(26);
		//random number for how long the word is
		int lengthOfFirstName = rand.nextInt(8) + 4;
		int lengthOfLastName = rand.nextInt(8) + 4;
		//String array to hold first and last names;
		String[] defaultNames = {"", ""};
		//StringBuilder allows us to create our first and last names.
		StringBuilder sb = new StringBuilder();
		//Loop through and build out both first and last names
		//randomly using rand and leter arrays.
		for(int i = 0; i < lengthOfFirstName; i++){
			if(i == 0){
				sb.append(letters1.charAt(firstLetter));
			} else {
				sb.append(letters2.charAt(rand.nextInt(26)));
			}
		}
		defaultNames[0] = sb.toString();
		sb.setLength(0);
		for(int i = 0; i < lengthOfLastName; i++){
			if(i == 0){
				sb.append(letters1.charAt(secondLetter));
			} else {
				sb.append(letters2.charAt(rand.nextInt(26)));
			}
		}
		defaultNames[1] = sb.toString();
		return defaultNames;
	}

	private String createNewPhone(Random rand){
		return String.valueOf(Math.abs(rand.nextInt()));
	}

	//Before sending records to the class method to append to our
	//sqlite database, we add all of our ContentValues to an ArrayList
	//which we use to fill our new database in createLocalData.
	public void addRecordToArrL(ArrayList<ContentValues> myRecords, String firstName,
			String lastName, String imagePath, String phone){
		// Only these four columns are set, so every other column of a seeded row is NULL.
		ContentValues createMyRecord = new ContentValues();
		createMyRecord.clear();
		createMyRecord.put("FirstName", firstName);
		createMyRecord.put("LastName", lastName);
		createMyRecord.put("ImagePath", imagePath);
		createMyRecord.put("Phone", phone);
		myRecords.add(createMyRecord);

	}

	public Cursor readFullDB(ListView resultsView, String search){
		try {
			myDB = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
			String query = "SELECT * FROM " + CONTACT_LIST_TABLE + " ";
			String[] args = null;
			// A null search lists every row. Otherwise FirstName must contain the search text
			// anywhere, because of the % on both sides.
			if (search != null) {
				query += (" WHERE FirstName like ? ");
				args = new String[] { "%" + search + "%" };
			}
			query += " ORDER BY FirstName";
			cursor = myDB.rawQuery(query,
					args);
			cursor.moveToFirst();

			// The adapter keeps reading from this cursor, so the cursor is not closed here. The
			// caller also receives it as the return value.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.mContext, R.layout.singlecontact, cursor, new String[] { "FirstName"}, new int[] { R.id.fruit1 }, 0);
			resultsView.setAdapter(adapter);

		} catch(Exception e){
			Toast.makeText(mContext, e.toString(),
					Toast.LENGTH_LONG).show();
		}
		if(myDB != null){
			myDB.close();
		}
		return cursor;
	}

	/**
	 * Fills the two views from row id and returns its ImagePath. A missing row or any other
	 * failure shows a toast and returns "".
	 */
	public String readRow(long id, TextView fName, TextView phone){

		try {
			myDB = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);

			String query = "SELECT * FROM "
					+ CONTACT_LIST_TABLE + " WHERE _id=" + String.valueOf(id);
			cursor = myDB.rawQuery(query, null);
			cursor.moveToFirst();

			fName.setText(cursor.getString(cursor.getColumnIndex("FirstName")));
			phone.setText(cursor.getString( cursor.getColumnIndex("Phone")));
			return cursor.getString(cursor.getColumnIndex("ImagePath"));
		} catch(Exception e){
			Toast.makeText(mContext, e.toString(),
					Toast.LENGTH_LONG).show();
		} finally {
			if(cursor != null){
				cursor.close();
			}
			if(myDB != null){
				myDB.close();
			}
		}
		return "";
	}

	//If row is -1, add a record; otherwise update it.
	//We get back the row (ID) inserted, or the number of rows updated
	public long addRecordToDB(Context context, String fName, String lName, String phone, String path, long row){
		ContentValues initialValues = new ContentValues();
		initialValues.put("FirstName", fName);
		initialValues.put("LastName", lName);
		initialValues.put("ImagePath", path);
		initialValues.put("Phone", phone);
		long id = -1;

		SQLiteDatabase myDB = context.openOrCreateDatabase(MY_DATABASE_NAME,
				Context.MODE_PRIVATE, null);
		if(row == -1)
			id = myDB.insert(CONTACT_LIST_TABLE, null, initialValues);
		else{
			id = myDB.update(CONTACT_LIST_TABLE, initialValues, "_id=?",
					new String[] { String.valueOf(row) });
		}

		if(myDB != null){
			myDB.close();
		}
		return id;
	}

	/**
	 * Always returns 0, whatever was deleted. Exceptions are swallowed here.
	 */
	public int deleteContactFromDB(long row){
		SQLiteDatabase myDB = null;

		try {
			myDB = mContext.openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.delete(CONTACT_LIST_TABLE, "_id=?", new String[] { String.valueOf(row)});

			if(myDB != null){
				myDB.close();
			}
		}
		catch(Exception e){
			e.getLocalizedMessage();
		}
		return 0;
	}
}

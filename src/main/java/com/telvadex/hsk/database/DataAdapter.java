/*
 * Serves as the single data-access point for an HSK study app, reading from two bundled SQLite
 * databases: one holding tests, questions and news, the other holding vocabulary split into six
 * level tables. The shared mDb field points at whichever database was opened last, so every query
 * method follows the same order: open the database by name, run a query, copy the rows into a
 * caller-supplied list (or count them), then close it. Questions are split by three columns: a
 * non-empty audio marks listening items, an empty parent column marks top-level items, and the
 * question type '14' separates writing from reading. Child questions are fetched per parent and
 * ordered by their stt value read as a number. Image and audio lookups collect file references
 * from question text, answers and explanations.
 */
package com.telvadex.hsk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvadex.hsk.model.News;
import com.telvadex.hsk.model.Question;
import com.telvadex.hsk.model.Test;
import com.telvadex.hsk.model.Word;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * Built only through getInstance; each method opens and closes its database around a single query,
 * so no connection stays open between calls.
 */
public class DataAdapter {
	protected static final String TAG = "DataAdapter";
	/**
	 * Each name is both the file name given to its helper and the key that open and close compare
	 * with equals; any other string leaves both methods doing nothing.
	 */
	public static final String DATABASE_HSK = "hsk.sqlite";
	public static final String DATABASE_TU_VUNG = "tuvung.sqlite";
	private static final int DATABASE_VERSION = 1;
	private final Context mContext;
	/**
	 * Replaced on every open, so a query always uses the database opened just before it; it is not
	 * cleared on close.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Index 0 is the HSK helper and index 1 the vocabulary helper; open and close hard-code these
	 * indices, so the add order in the constructor must not change.
	 */
	private ArrayList<DataBaseHelper> mDbHelper;
	private static DataAdapter instance;

	/**
	 * Category table: a level row is named 'Cấp độ N', and the tests under it carry that row's id
	 * in p_id.
	 */
	private static final String TABLE_DANHMUC = "danhmuc";
	private static final String COLUMN_DANHMUC_ID = "id";
	private static final String COLUMN_DANHMUC_NAME = "name";
	private static final String COLUMN_DANHMUC_ORDER = "ordering";
	private static final String COLUMN_DANHMUC_PID = "p_id";
	private static final String COLUMN_DANHMUC_STATUS = "status";

	/**
	 * One table per vocabulary level, chosen by the levelID switch in getWordsLevel.
	 */
	private static final String TABLE_TU_VUNG_LEVEL_1 = "level_1";
	private static final String TABLE_TU_VUNG_LEVEL_2 = "level_2";
	private static final String TABLE_TU_VUNG_LEVEL_3 = "level_3";
	private static final String TABLE_TU_VUNG_LEVEL_4 = "level_4";
	private static final String TABLE_TU_VUNG_LEVEL_5 = "level_5";
	private static final String TABLE_TU_VUNG_LEVEL_6 = "level_6";
	private static final String COLUMN_TU_VUNG_STT = "stt";
	private static final String COLUMN_TU_VUNG_TU_MOI = "tu_moi";
	private static final String COLUMN_TU_VUNG_PHIEN_AM = "phien_am";
	private static final String COLUMN_TU_VUNG_NGHIA_TIENG_VIET = "nghia_tieng_viet";
	private static final String COLUMN_TU_VUNG_LOAI_TU = "loai_tu";

	private static final String TABLE_DANGCAUHOI = "dangcauhoi";
	private static final String COLUMN_DANGCAUHOI_ID = "id";
	private static final String COLUMN_DANGCAUHOI_NAME = "name";

	/**
	 * Question table; the audio, parent-question and question-type columns decide whether a row
	 * counts as listening, reading or writing, parent or child.
	 */
	private static final String TABLE_CAUHOI = "cauhoi";
	private static final String COLUMN_CAUHOI_ID = "id";
	private static final String COLUMN_CAUHOI_STT = "stt";
	private static final String COLUMN_CAUHOI_DANGCAUHOI = "dang_cau_hoi";
	private static final String COLUMN_CAUHOI_DANHMUC = "danh_muc";
	private static final String COLUMN_CAUHOI_QUESTION = "cau_hoi";
	private static final String COLUMN_CAUHOI_A = "a";
	private static final String COLUMN_CAUHOI_B = "b";
	private static final String COLUMN_CAUHOI_C = "c";
	private static final String COLUMN_CAUHOI_D = "d";
	private static final String COLUMN_CAUHOI_DAPAN = "dap_an";
	private static final String COLUMN_CAUHOI_GIAITHICH = "gt_dap_an";
	private static final String COLUMN_CAUHOI_AUDIO = "audio";
	private static final String COLUMN_CAUHOI_STATUS = "status";
	/**
	 * An empty value marks a top-level question; a child holds its parent's id, sometimes followed
	 * by one trailing space.
	 */
	private static final String COLUMN_CAUHOI_PARENT_QUESTION = "cau_hoi_cha";

	private static final String TABLE_NEWS = "news";
	private static final String COLUMN_NEWS_ID = "id";
	private static final String COLUMN_NEWS_CATID = "catid";
	private static final String COLUMN_NEWS_TITLE = "title";
	private static final String COLUMN_NEWS_CONTENT = "content";
	private static final String COLUMN_NEWS_IMAGE = "image";


	/**
	 * Creating both helpers and then calling createDatabase means the first getInstance call does
	 * all database setup work on the calling thread.
	 */
	private DataAdapter(Context context) {
		mContext = context;
		mDbHelper = new ArrayList<DataBaseHelper>();
		mDbHelper.add(new DataBaseHelper(mContext, DATABASE_HSK, DATABASE_VERSION));
		mDbHelper.add(new DataBaseHelper(mContext, DATABASE_TU_VUNG, DATABASE_VERSION));
		createDatabase();
	}

	/**
	 * Synchronized so two threads cannot both build an instance; the context from the first call
	 * is kept, and contexts passed later are ignored.
	 */
	public static synchronized DataAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new DataAdapter(context);
		}
		return instance;
	}

	/**
	 * An IOException from either helper is logged and turned into an Error, which extends
	 * Throwable rather than Exception, so a catch of Exception will not stop it. Returns this for
	 * chaining.
	 */
	public DataAdapter createDatabase() throws SQLException {
		try {
			for (int index = 0; index < mDbHelper.size(); index++) {
				mDbHelper.get(index).createDataBase();
			}
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	/**
	 * A name matching neither constant opens nothing and leaves mDb pointing at whatever was
	 * opened before; a null name throws NullPointerException at the equals call. SQLExceptions are
	 * logged and rethrown unchanged.
	 */
	public DataAdapter open(String name) throws SQLException {
		try {
			if (name.equals(DATABASE_HSK)) {
				mDbHelper.get(0).openDataBase();
				mDb = mDbHelper.get(0).getWritableDatabase();
			} else if (name.equals(DATABASE_TU_VUNG)) {
				mDbHelper.get(1).openDataBase();
				mDb = mDbHelper.get(1).getWritableDatabase();
			}
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	/**
	 * mDb keeps its reference after this, so the next query must call open again, as every method
	 * here does.
	 */
	public void close(String name) {
		if (name.equals(DATABASE_HSK)) {
			mDbHelper.get(0).close();
		} else if (name.equals(DATABASE_TU_VUNG)) {
			mDbHelper.get(1).close();
		}
	}

	/**
	 * Collects the audio value of each question in one test. Rows whose audio is NULL are excluded
	 * as well, because NULL != '' is not true in SQL.
	 */
	public void getAudioOfTest(ArrayList<String> audios, String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_AUDIO + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " != ''";

		audios.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop runs
		// zero times and the list stays empty; every loop in this class relies on this.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			audios.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * SQLite LIKE ignores ASCII case, so the filter also catches '<IMG' rows; Jsoup normalises tag
	 * names, so select("img") finds those tags too. Each img src is added in document order, and
	 * an img without src adds an empty string, since Jsoup's attr returns "" for a missing
	 * attribute.
	 */
	public void getImageOfTest(ArrayList<String> images, String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_QUESTION + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_QUESTION + " like '%<img%'";

		images.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Elements imgs = Jsoup.parse(cursor.getString(0)).select("img");
			for (int i = 0; i < imgs.size(); i++) {
				images.add(imgs.get(i).attr("src"));
			}

			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Type 1 reads images in question HTML, 2 in the four answers, 3 in explanation lines; any
	 * other type does nothing. Only type 1 clears the list, so calling types 1, 2 and 3 in turn
	 * gathers all three sets into one list.
	 */
	public void getImageOfTest(ArrayList<String> images, String testID, int type) {
		String selectQuery;
		switch (type) {
		case 1: //Questions
			selectQuery = "Select " + COLUMN_CAUHOI_QUESTION + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_QUESTION + " like '%<img%'";

			images.clear();
			open(DATABASE_HSK);
			Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Elements imgs = Jsoup.parse(cursor.getString(0)).select("img");
				for (int i = 0; i < imgs.size(); i++) {
					images.add(imgs.get(i).attr("src"));
				}

				cursor.moveToNext();
			}
			cursor.close();
			close(DATABASE_HSK);
			break;
		case 2: //Answer
			// The SQL filter is a coarse prefilter that matches 'jpg', 'png' or 'jpeg' anywhere;
			// the Java checks below then require a leading dot, so an answer such as "jpgtext" is
			// fetched but not added.
			selectQuery = "Select " + COLUMN_CAUHOI_A + "," + COLUMN_CAUHOI_B + "," + COLUMN_CAUHOI_C + "," + COLUMN_CAUHOI_D + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND ("
					+ COLUMN_CAUHOI_A + " like '%jpg%' OR " + COLUMN_CAUHOI_A + " like '%png%' OR " + COLUMN_CAUHOI_A + " like '%jpeg%' OR " + COLUMN_CAUHOI_B + " like '%jpg%' OR " + COLUMN_CAUHOI_B + " like '%png%' OR "
					+ COLUMN_CAUHOI_B + " like '%jpeg%' OR " + COLUMN_CAUHOI_C + " like '%jpg%' OR " + COLUMN_CAUHOI_C + " like '%png%' OR " + COLUMN_CAUHOI_C + " like '%jpeg%' OR " + COLUMN_CAUHOI_D + " like '%jpg%' OR "
					+ COLUMN_CAUHOI_D + " like '%png%' OR " + COLUMN_CAUHOI_D + " like '%jpeg%')";

			open(DATABASE_HSK);
			Cursor cursorA = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
			cursorA.moveToFirst();
			while (!cursorA.isAfterLast()) {
				String answer_a = cursorA.getString(0);
				String answer_b = cursorA.getString(1);
				String answer_c = cursorA.getString(2);
				String answer_d = cursorA.getString(3);
				// The whole answer string is added, not just a file name: for example "Tranh.PNG"
				// lowercases to contain ".png" and is added as "Tranh.PNG". A row can add up to
				// four entries.
				if (answer_a.toLowerCase().contains(".jpg") || answer_a.toLowerCase().contains(".png") || answer_a.toLowerCase().contains(".jpeg"))
					images.add(answer_a);
				if (answer_b.toLowerCase().contains(".jpg") || answer_b.toLowerCase().contains(".png") || answer_b.toLowerCase().contains(".jpeg"))
					images.add(answer_b);
				if (answer_c.toLowerCase().contains(".jpg") || answer_c.toLowerCase().contains(".png") || answer_c.toLowerCase().contains(".jpeg"))
					images.add(answer_c);
				if (answer_d.toLowerCase().contains(".jpg") || answer_d.toLowerCase().contains(".png") || answer_d.toLowerCase().contains(".jpeg"))
					images.add(answer_d);
				cursorA.moveToNext();
			}
			cursorA.close();
			close(DATABASE_HSK);
			break;
		case 3: //explain
			// Same coarse prefilter as the answer case, applied to the explanation column.
			selectQuery = "Select " + COLUMN_CAUHOI_GIAITHICH + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND (" + COLUMN_CAUHOI_GIAITHICH + " like '%jpg%' OR "
					+ COLUMN_CAUHOI_GIAITHICH + " like '%png%' OR " + COLUMN_CAUHOI_GIAITHICH + " like '%jpeg%')";

			open(DATABASE_HSK);
			Cursor cursorGT = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
			cursorGT.moveToFirst();
			while (!cursorGT.isAfterLast()) {
				String giai_thich = cursorGT.getString(0);
				// Pattern.quote makes the newline a literal separator. For "Giải thích\nhinh1.jpg"
				// the pieces are "Giải thích" and "hinh1.jpg", and only the second is added.
				String[] arrGT = giai_thich.split(Pattern.quote("\n"));
				for (int i = 0; i < arrGT.length; i++) {
					// Only all-lower or all-upper extensions pass, so a line ending ".Png" passes
					// the case-insensitive LIKE but is not added here.
					if (arrGT[i].contains(".jpg") || arrGT[i].contains(".JPG") || arrGT[i].contains(".png") || arrGT[i].contains(".PNG") || arrGT[i].contains(".jpeg") || arrGT[i].contains(".JPEG"))
						images.add(arrGT[i]);
				}
				cursorGT.moveToNext();
			}
			cursorGT.close();
			close(DATABASE_HSK);
			break;
		}
	}

	/**
	 * Same audio filter as getAudioOfTest but across every test, with no bound parameter.
	 */
	public void getAudio(ArrayList<String> listAudio) {

		String selectQuery = "Select " + COLUMN_CAUHOI_AUDIO + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_AUDIO + " != ''";

		listAudio.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listAudio.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Maps the test's p_id to a level: 2→1, 5→2, 8→3, 11→4, 14→5, 17→6. For example p_id "11"
	 * returns 4. An unknown test or a p_id outside this table returns 0. The p_id must be numeric
	 * text, or parseInt throws NumberFormatException.
	 */
	public int getLevelOfTest(String testID) {
		String selectQuery = "Select " + COLUMN_DANHMUC_PID + " From " + TABLE_DANHMUC + " WHERE " + COLUMN_DANHMUC_ID + " = ?";

		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });

		int level = 0;

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int pid = Integer.parseInt(cursor.getString(0));
			switch (pid) {
			case 2:
				level = 1;
				break;
			case 5:
				level = 2;
				break;
			case 8:
				level = 3;
				break;
			case 11:
				level = 4;
				break;
			case 14:
				level = 5;
				break;
			case 17:
				level = 6;
				break;
			}
			cursor.close();
			close(DATABASE_HSK);
		} else {
			cursor.close();
			close(DATABASE_HSK);
		}
		return level;
	}

	/**
	 * Runs two queries on one open connection: first the level row named 'Cấp độ N', then every
	 * category whose p_id equals that row's id. If no level row exists, the list stays empty.
	 */
	public void getTestLevel(ArrayList<Test> listTest, int levelID) {
		String selectQuery = "Select * From " + TABLE_DANHMUC + " WHERE " + COLUMN_DANHMUC_NAME + " = 'Cấp độ " + levelID + "'";

		listTest.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, null);

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			// Reads column 0 of a SELECT *, so this relies on id being the table's first column.
			String id = cursor.getString(0);

			cursor.close();
			// Multiplying ordering by 1 forces a numeric sort: ordering values "1", "9", "10" come
			// out in that order rather than the text order "1", "10", "9".
			selectQuery = "Select * From " + TABLE_DANHMUC + " WHERE " + COLUMN_DANHMUC_PID + " = '" + id + "' ORDER BY " + COLUMN_DANHMUC_ORDER + " * 1";

			cursor = mDb.rawQuery(selectQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Test test = new Test();
				test.setId(cursor.getString(cursor.getColumnIndex(COLUMN_DANHMUC_ID)));
				test.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DANHMUC_NAME)));
				listTest.add(test);
				cursor.moveToNext();
			}
			cursor.close();
			close(DATABASE_HSK);
		} else {
			cursor.close();
			close(DATABASE_HSK);
		}
	}

	/**
	 * Listening parents are the test's rows with non-empty audio. Only id, category, type, parent,
	 * text and audio are filled; answers, key and explanation keep the Question defaults.
	 */
	public void getTestListening(ArrayList<Question> listQuestion, String testID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " != ''";

		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			ques.setAudio(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_AUDIO)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * The third argument adds a trailing space to parentID, so rows whose parent column was stored
	 * as "12 " match parent "12" as well. Rows come back in numeric stt order, and every mapped
	 * column is filled.
	 */
	public void getTestListeningChild(ArrayList<Question> listQuestion, String testID, String parentID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND (" + COLUMN_CAUHOI_PARENT_QUESTION + " = ?" + " OR "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ?)" + " ORDER BY " + COLUMN_CAUHOI_STT + " * 1";

		listQuestion.clear();
		open(DATABASE_HSK);
		// String.valueOf turns a null testID or parentID into the text "null", which matches no
		// real row instead of binding NULL.
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID), String.valueOf(parentID) + " " });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			ques.setAudio(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_AUDIO)));
			ques.setAnswer_a(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_A)));
			ques.setAnswer_b(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_B)));
			ques.setAnswer_c(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_C)));
			ques.setAnswer_d(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_D)));
			ques.setDap_an(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DAPAN)));
			ques.setGiai_thich(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_GIAITHICH)));
			ques.setStt(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STT)));
			ques.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STATUS)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Reading parents have empty audio, an empty parent column and a type other than '14'; a NULL
	 * in audio or parent excludes the row, because comparing NULL with '' is never true.
	 */
	public void getTestReading(ArrayList<Question> listQuestion, String testID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " != '14'";

		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Same query and mapping as getTestListeningChild; the listening, reading and writing sections
	 * differ only in how their parents are chosen.
	 */
	public void getTestReadingChild(ArrayList<Question> listQuestion, String testID, String parentID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND (" + COLUMN_CAUHOI_PARENT_QUESTION + " = ?" + " OR "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ?)" + " ORDER BY " + COLUMN_CAUHOI_STT + " * 1";

		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID), String.valueOf(parentID) + " " });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			ques.setAudio(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_AUDIO)));
			ques.setAnswer_a(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_A)));
			ques.setAnswer_b(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_B)));
			ques.setAnswer_c(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_C)));
			ques.setAnswer_d(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_D)));
			ques.setDap_an(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DAPAN)));
			ques.setGiai_thich(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_GIAITHICH)));
			ques.setStt(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STT)));
			ques.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STATUS)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Writing parents are the type-'14' counterpart of getTestReading; unlike the reading version,
	 * this one also fills the explanation.
	 */
	public void getTestWriting(ArrayList<Question> listQuestion, String testID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " = '14'";
		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			ques.setGiai_thich(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_GIAITHICH)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Same query and mapping as the other two child loaders, including the trailing-space match on
	 * the parent column.
	 */
	public void getTestWritingChild(ArrayList<Question> listQuestion, String testID, String parentID) {
		String selectQuery = "Select * From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND (" + COLUMN_CAUHOI_PARENT_QUESTION + " = ?" + " OR "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ?)" + " ORDER BY " + COLUMN_CAUHOI_STT + " * 1";
		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID), String.valueOf(parentID) + " " });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Question ques = new Question();
			ques.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_ID)));
			ques.setDanh_muc(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANHMUC)));
			ques.setDang_cau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DANGCAUHOI)));
			ques.setCau_hoi_cha(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_PARENT_QUESTION)));
			ques.setCau_hoi(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_QUESTION)));
			ques.setAudio(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_AUDIO)));
			ques.setAnswer_a(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_A)));
			ques.setAnswer_b(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_B)));
			ques.setAnswer_c(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_C)));
			ques.setAnswer_d(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_D)));
			ques.setDap_an(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_DAPAN)));
			ques.setGiai_thich(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_GIAITHICH)));
			ques.setStt(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STT)));
			ques.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_CAUHOI_STATUS)));
			listQuestion.add(ques);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Uses the same WHERE clause as getTestListening, so the count equals the size of the list
	 * that method would fill for the same test.
	 */
	public int getTestListeningParentTotalQues(String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " != ''";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Returns only the ids matched by getTestListening's filter, in the order SQLite returns them,
	 * since there is no ORDER BY.
	 */
	public void getTestListeningParentQues(ArrayList<String> listQuestion, String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " != ''";
		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listQuestion.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Matches parentID exactly, with no trailing-space variant, so it can count fewer rows than
	 * getTestListeningChild returns for the same parent.
	 */
	public int getTestListeningChildTotalQues(String testID, String parentID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_PARENT_QUESTION + " = ?";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Same filter as getTestReading; returns its row count without building Question objects.
	 */
	public int getTestReadingParentTotalQues(String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " != '14'";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Ids for the reading parents, using the filter in getTestReading.
	 */
	public void getTestReadingParentQues(ArrayList<String> listQuestion, String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " != '14'";
		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listQuestion.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Exact parent match only, unlike getTestReadingChild, which also accepts a trailing space.
	 */
	public int getTestReadingChildTotalQues(String testID, String parentID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_PARENT_QUESTION + " = ?";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Same filter as getTestWriting, counted instead of mapped.
	 */
	public int getTestWritingParentTotalQues(String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " = '14'";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Ids for the writing parents, using the filter in getTestWriting.
	 */
	public void getTestWritingParentQues(ArrayList<String> listQuestion, String testID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_AUDIO + " = ''" + " AND "
				+ COLUMN_CAUHOI_PARENT_QUESTION + " = ''" + " AND " + COLUMN_CAUHOI_DANGCAUHOI + " = '14'";
		listQuestion.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listQuestion.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}

	/**
	 * Exact parent match only, unlike getTestWritingChild, which also accepts a trailing space.
	 */
	public int getTestWritingChildTotalQues(String testID, String parentID) {
		String selectQuery = "Select " + COLUMN_CAUHOI_ID + " From " + TABLE_CAUHOI + " WHERE " + COLUMN_CAUHOI_DANHMUC + " = ?" + " AND " + COLUMN_CAUHOI_PARENT_QUESTION + " = ?";
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, new String[] { String.valueOf(testID), String.valueOf(parentID) });
		int size = cursor.getCount();
		cursor.close();
		close(DATABASE_HSK);
		return size;
	}

	/**
	 * Loads one page of vocabulary from the level table picked by levelID. Outside 1 to 6 the
	 * table name stays empty and the SQL comes out as "Select * From  WHERE ...", which SQLite
	 * rejects with an exception.
	 */
	public void getWordsLevel(ArrayList<Word> listWords, int levelID, int idSelected) {
		String levelTableName = "";
		switch (levelID) {
		case 1:
			levelTableName = TABLE_TU_VUNG_LEVEL_1;
			break;
		case 2:
			levelTableName = TABLE_TU_VUNG_LEVEL_2;
			break;
		case 3:
			levelTableName = TABLE_TU_VUNG_LEVEL_3;
			break;
		case 4:
			levelTableName = TABLE_TU_VUNG_LEVEL_4;
			break;
		case 5:
			levelTableName = TABLE_TU_VUNG_LEVEL_5;
			break;
		case 6:
			levelTableName = TABLE_TU_VUNG_LEVEL_6;
			break;
		}
		// Pages hold 25 entries after idSelected: with numeric stt values, idSelected 0 selects
		// stt 1 to 25 and idSelected 25 selects 26 to 50. The query has no ORDER BY, so rows come
		// back in whatever order SQLite returns them.
		int end = idSelected + 25;
		String selectQuery = "Select * From " + levelTableName + " WHERE " + COLUMN_TU_VUNG_STT + " > '" + idSelected + "'" + " AND " + COLUMN_TU_VUNG_STT + " <= '" + end + "'";
		listWords.clear();
		// Vocabulary lives in the second database, so this opens helper index 1 rather than the
		// HSK file.
		open(DATABASE_TU_VUNG);
		Cursor cursor = mDb.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Word w = new Word();
			w.setId(cursor.getString(cursor.getColumnIndex(COLUMN_TU_VUNG_STT)));
			w.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TU_VUNG_TU_MOI)));
			w.setPhien_am(cursor.getString(cursor.getColumnIndex(COLUMN_TU_VUNG_PHIEN_AM)));
			w.setNghia_tieng_viet(cursor.getString(cursor.getColumnIndex(COLUMN_TU_VUNG_NGHIA_TIENG_VIET)));
			w.setLoai_tu(cursor.getString(cursor.getColumnIndex(COLUMN_TU_VUNG_LOAI_TU)));
			listWords.add(w);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_TU_VUNG);
	}

	/**
	 * Reads every news row unfiltered and unordered; all five mapped columns are filled for each
	 * item.
	 */
	public void getNews(ArrayList<News> listNews) {
		String selectQuery = "Select * From " + TABLE_NEWS;
		listNews.clear();
		open(DATABASE_HSK);
		Cursor cursor = mDb.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			News news = new News();
			news.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_ID)));
			news.setCatid(cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_CATID)));
			news.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_TITLE)));
			news.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_CONTENT)));
			news.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_IMAGE)));
			listNews.add(news);
			cursor.moveToNext();
		}
		cursor.close();
		close(DATABASE_HSK);
	}
}

/*
 * Static helpers that each get the DataAdapter for a context and forward one query to it. The
 * queries cover test questions per section (listening, reading, writing), parent question groups
 * and their children, question counts, audio and image lists, news, and words and tests per level.
 * Each void method hands the caller's list to the adapter method of the same name and returns
 * nothing, so the caller reads any result from its own list. Each int method returns the adapter's
 * value unchanged.
 */
package com.telvadex.hsk.ulti;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvadex.hsk.database.DataAdapter;
import com.telvadex.hsk.model.News;
import com.telvadex.hsk.model.Question;
import com.telvadex.hsk.model.Test;
import com.telvadex.hsk.model.Word;

import java.util.ArrayList;

public class MySharePreferences {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    public static final String PREFS_NAME = "MyPref";

    // ================================= GET DATABASE ============================================

    public static void getTestListening(final Context context, ArrayList<Question> rowItems, String idTest) {
        // The adapter is looked up on every call rather than kept in a field, so any context can
        // be passed each time.
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        // The caller's own list goes to the adapter, which is how a result reaches the caller from
        // a void method.
        dbAdapter.getTestListening(rowItems, idTest);
    }

    /**
     * Same pattern as getTestListening, for the reading section of test idTest.
     */
    public static void getTestReading(final Context context, ArrayList<Question> rowItems, String idTest) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestReading(rowItems, idTest);
    }

    /**
     * Writing-section counterpart of the two methods above.
     */
    public static void getTestWriting(final Context context, ArrayList<Question> rowItems, String idTest) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestWriting(rowItems, idTest);
    }

    /**
     * Parent-question variant: it is keyed by idTestParent and works on a list of strings rather
     * than Question objects.
     */
    public static void getTestListeningParentQues(final Context context, ArrayList<String> rowItems, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestListeningParentQues(rowItems, idTestParent);
    }

    public static void getTestReadingParentQues(final Context context, ArrayList<String> rowItems, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestReadingParentQues(rowItems, idTestParent);
    }

    public static void getTestWritingParentQues(final Context context, ArrayList<String> rowItems, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestWritingParentQues(rowItems, idTestParent);
    }

    /**
     * The child variants take both the parent and the child id, and pass them to the adapter in
     * that order.
     */
    public static void getTestListeningChild(final Context context, ArrayList<Question> rowItems, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestListeningChild(rowItems, idTestParent, idTestChild);
    }

    public static void getTestReadingChild(final Context context, ArrayList<Question> rowItems, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestReadingChild(rowItems, idTestParent, idTestChild);
    }

    public static void getTestWritingChild(final Context context, ArrayList<Question> rowItems, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestWritingChild(rowItems, idTestParent, idTestChild);
    }

    /**
     * The count methods return the adapter's int as is; what an unknown id yields is decided by
     * the adapter.
     */
    public static int getTestListeningParentTotalQues(final Context context, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestListeningParentTotalQues(idTestParent);
    }

    public static int getTestReadingParentTotalQues(final Context context, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestReadingParentTotalQues(idTestParent);
    }

    public static int getTestWritingParentTotalQues(final Context context, String idTestParent) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestWritingParentTotalQues(idTestParent);
    }

    /**
     * The same count, narrowed to one child of the parent.
     */
    public static int getTestListeningChildTotalQues(final Context context, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestListeningChildTotalQues(idTestParent, idTestChild);
    }

    public static int getTestReadingChildTotalQues(final Context context, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestReadingChildTotalQues(idTestParent, idTestChild);
    }

    public static int getTestWritingChildTotalQues(final Context context, String idTestParent, String idTestChild) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getTestWritingChildTotalQues(idTestParent, idTestChild);
    }

    /**
     * Takes no test id, unlike getAudioOfTest below.
     */
    public static void getAudio(final Context context, ArrayList<String> rowItems) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getAudio(rowItems);
    }

    public static void getAudioOfTest(final Context context, ArrayList<String> rowItems, String idTest) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getAudioOfTest(rowItems, idTest);
    }

    /**
     * testType is forwarded unchanged along with idTest.
     */
    public static void getImageOfTest(final Context context, ArrayList<String> rowItems, String idTest, int testType) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getImageOfTest(rowItems, idTest, testType);
    }

    /**
     * The news list takes no filter argument.
     */
    public static void getNews(final Context context, ArrayList<News> rowItems) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getNews(rowItems);
    }

    /**
     * Both level and lessonNo are forwarded as given; no range check is done here.
     */
    public static void getWordsLevel(final Context context, ArrayList<Word> rowItems, int level, int lessonNo) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getWordsLevel(rowItems, level, lessonNo);
    }

    /**
     * Takes the caller's Test list and one level.
     */
    public static void getTestLevel(final Context context, ArrayList<Test> rowItems, int level) {
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        dbAdapter.getTestLevel(rowItems, level);
    }

    public static int getLevelOfTest(final Context context, String idTest) {
        // Returns the level number the adapter finds for idTest.
        DataAdapter dbAdapter = DataAdapter.getInstance(context);
        return dbAdapter.getLevelOfTest(idTest);
    }
}

/*
 * Drives the level test lists of MainActivity. It checks which rows are marked finished, and what
 * tapping a test does when its media is missing, already on the device, or unreachable. It also
 * covers how saved and finished progress is resumed or reset. openLevel goes from home to a level
 * card; answerPermission answers the storage request, which the app starts as an activity for
 * result, and must follow each tap that asks for storage. Media comes from the stub server's files
 * under AppServer.ROOT, either downloaded by the app or copied ahead into media() by copyMedia.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.AppServer;

/**
 * The test list of a level (TestLevelFragment, TestFragment): the level's tests, the media download
 * with the storage permission, and what opening a new, saved or finished test does.
 */
@RunWith(RobolectricTestRunner.class)
public class TestListTest extends AppTest {
    /**
     * Indexed by level - 1, for levels 1 to 6.
     */
    private static final int[] LEVEL_CARDS = {R.id.test_level_1_card, R.id.test_level_2_card, R.id.test_level_3_card,
            R.id.test_level_4_card, R.id.test_level_5_card, R.id.test_level_6_card};

    /** Home, the test button, then the level's card: the test list. */
    private static MainActivity openLevel(int level) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_test).performClick();
        // Lets the fragment transaction for the level screen finish before its cards are looked
        // up.
        idle();
        tap(main.findViewById(LEVEL_CARDS[level - 1]));
        return main;
    }

    /** Answers the app's pending permission request as the framework does (the request is an activity result). */
    private static void answerPermission(MainActivity main, boolean grant) {
        // The permission request is the latest activity started for result; this throws if the app
        // asked for none.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        if (grant) {
            // Granting on the application shadow makes later permission checks report granted, so
            // later taps do not ask again.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Delivers the reply in the framework's extras, with the names and results arrays in the
        // same order.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
    }

    private static void copyMedia(String... names) throws Exception {
        media().mkdirs();
        for (String name : names) {
            // Sounds come from audio/ and everything else from images/. Files.copy throws if the
            // file is already in media().
            File from = new File(AppServer.ROOT, (name.endsWith(".mp3") ? "audio/" : "images/") + name);
            Files.copy(from.toPath(), new File(media(), name).toPath());
        }
    }

    @Test
    public void eachLevelCardListsItsTestsWithTheFinishedOnesMarked() {
        int[] titles = {R.string.test_level_1, R.string.test_level_2, R.string.test_level_3, R.string.test_level_4,
                R.string.test_level_5, R.string.test_level_6};
        // the first test of the odd levels and the second of the even ones are finished
        for (String id : new String[]{"20", "23", "24", "27", "28", "31"}) {
            // Level L lists tests 18 + 2L and 19 + 2L, so these are row 0 of levels 1, 3 and 5 and
            // row 1 of levels 2, 4 and 6.
            prefs().edit().putInt("TEST_" + id + "_FINISH", 1).commit();
        }
        for (int level = 1; level <= 6; level++) {
            MainActivity main = openLevel(level);
            assertTrue(screen(main) instanceof TestFragment);
            assertEquals(main.getString(titles[level - 1]), main.actionBarTitle.getText().toString());
            RecyclerView list = main.findViewById(R.id.test_recycleview);
            // Both rows are laid out as children, so getChildAt reaches them by row.
            assertEquals(2, list.getChildCount());
            for (int row = 0; row < 2; row++) {
                assertEquals("Đề " + (row + 1), texts(list.getChildAt(row)).get(0));
                // (level + 1) % 2 is 0 for odd levels and 1 for even ones; level 2 gives row 1,
                // which is test 23.
                boolean finished = row == (level + 1) % 2;
                assertEquals(finished ? View.VISIBLE : View.GONE, list.getChildAt(row).findViewById(R.id.test_finish).getVisibility());
            }
        }
    }

    @Test
    public void missingMediaIsDownloadedOnceStorageIsAllowedAndTheTestStarts() throws Exception {
        MainActivity main = openLevel(1);
        // Row 1 of level 1 is test 21, whose media is not on the device.
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        View confirm = shown(main, "Dialog Confirm");
        assertEquals("Bạn cần tải dữ liệu cho bài thi này trước. Bạn có muốn tải dữ liệu không?", texts(confirm).get(0));
        click(confirm, R.id.confirm_accept);
        // Denied: nothing is downloaded and the list stays on screen.
        answerPermission(main, false);
        assertFalse(new File(media(), "h1d2_l1.mp3").exists());
        assertTrue(screen(main) instanceof TestFragment);

        tapRow(main.findViewById(R.id.test_recycleview), 1);
        click(shown(main, "Dialog Confirm"), R.id.confirm_accept);
        answerPermission(main, true);
        // The download runs off the main thread, so the test waits for the listening part to
        // appear.
        waitUntil(() -> screen(main) instanceof TestListeningFragment);
        assertArrayEquals(Files.readAllBytes(new File(AppServer.ROOT, "audio/h1d2_l1.mp3").toPath()),
                Files.readAllBytes(new File(media(), "h1d2_l1.mp3").toPath()));
        assertTrue(new File(media(), "h1_dog.png").exists());
        // only this test's pictures: the answer pictures of tests 20 and 25 are not fetched
        assertFalse(new File(media(), "h1_apple.jpg").exists() || new File(media(), "h3_bike.jpg").exists());
        // Both flags are 1 after a full download; the broken-off test sees the audio flag at 0.
        assertEquals(1, MainActivity.test_full_audio_resource);
        assertEquals(1, MainActivity.test_full_image_resource);

        // the question's image now points at the provider, which opens the downloaded file
        WebView child = (WebView) ((TestListeningFragment) screen(main)).mainContent.getChildAt(1);
        // Reads the first src attribute of the HTML last loaded into the question's WebView.
        Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(shadowOf(child).getLastLoadDataWithBaseURL().data);
        assertTrue(src.find());
        assertEquals("content://com.telvadex.hsk" + media().getPath() + "/h1_dog.png", src.group(1));
        // left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened on this JDK
        InputStream in = main.getContentResolver().openInputStream(Uri.parse(src.group(1)));
        // The provider serves the same bytes as the downloaded file.
        assertArrayEquals(Files.readAllBytes(new File(media(), "h1_dog.png").toPath()), in.readAllBytes());
    }

    @Test
    public void offlineWithoutMediaAsksForTheNetwork() {
        // With no network and no media, the app does not offer a download.
        goOffline();
        MainActivity main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        assertNull(shown(main, "Dialog Confirm"));
        // The notice's second text holds the network message.
        assertEquals("Vui lòng kiểm tra kết nối mạng!", texts(shown(main, "Dialog Info")).get(1));
        assertTrue(screen(main) instanceof TestFragment);
    }

    /** With the media on the device: a new test starts once storage is allowed; a saved one asks
     * to go on or start again; a finished one asks to do it again. */
    @Test
    public void withMediaANewTestStartsASavedOneResumesAFinishedOneRestarts() throws Exception {
        // The sound and picture that test 21 needs, so no download is offered; storage is still
        // asked for before the test starts.
        copyMedia("h1d2_l1.mp3", "h1_dog.png");
        MainActivity main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        assertNull(shown(main, "Dialog Confirm"));
        answerPermission(main, true);
        assertTrue(screen(main) instanceof TestListeningFragment);

        // Saved in part 2, with one right listening answer counted.
        prefs().edit().putInt("TEST_21_SAVE", 1).putInt("TEST_21_CURRENT_PART", 2).putInt("TEST_21_LISTEN_RIGHT_ANSWER", 1).commit();
        main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        View confirm = shown(main, "Dialog Confirm");
        assertEquals("Bạn muốn làm tiếp hay làm lại từ đầu bài test này?", texts(confirm).get(0));
        // Going on opens part 2, the reading part.
        click(confirm, R.id.confirm_accept);
        assertTrue(screen(main) instanceof TestReadingFragment);

        main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        // Starting again zeroes the saved flag and the listening total, and puts the test back at
        // part 1.
        click(shown(main, "Dialog Confirm"), R.id.confirm_cancel);
        assertTrue(screen(main) instanceof TestListeningFragment);
        assertEquals(0, prefs().getInt("TEST_21_SAVE", -1));
        assertEquals(0, prefs().getInt("TEST_21_LISTEN_RIGHT_ANSWER", -1));
        assertEquals(1, prefs().getInt("TEST_21_CURRENT_PART", -1));

        // FINISH is set while the listening total is 1 again.
        prefs().edit().putInt("TEST_21_FINISH", 1).putInt("TEST_21_LISTEN_RIGHT_ANSWER", 1).commit();
        main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        confirm = shown(main, "Dialog Confirm");
        assertEquals("Bạn đã hoàn thành bài test này. Bạn có muốn làm lại không?", texts(confirm).get(0));
        // Doing it again clears FINISH and the totals, and opens the listening part.
        click(confirm, R.id.confirm_accept);
        assertTrue(screen(main) instanceof TestListeningFragment);
        assertEquals(0, prefs().getInt("TEST_21_FINISH", -1));
        assertEquals(0, prefs().getInt("TEST_21_LISTEN_RIGHT_ANSWER", -1));
    }

    /** The server breaks off while sending a sound: no part is kept and the download is reported as failed. */
    @Test
    public void brokenOffMediaDownloadKeepsNoPartAndSaysSo() throws Exception {
        breakOff("audio/h1d2_l1.mp3");
        MainActivity main = openLevel(1);
        tapRow(main.findViewById(R.id.test_recycleview), 1);
        click(shown(main, "Dialog Confirm"), R.id.confirm_accept);
        answerPermission(main, true);
        // Waits for either outcome, so a wrongful start is caught by the asserts below rather than
        // by the wait.
        waitUntil(() -> shown(main, "Dialog Info") != null || screen(main) instanceof TestListeningFragment);
        // No partial sound is left in media(), and the audio flag stays 0.
        assertFalse(new File(media(), "h1d2_l1.mp3").exists());
        assertEquals(0, MainActivity.test_full_audio_resource);
        assertEquals("Không thể lấy về dữ liệu. Vui lòng thử lại sau...", texts(shown(main, "Dialog Info")).get(1));
    }
}

/*
 * Checks the widget's toggle and delete actions against a SQLite database laid out like the
 * Flutter side's. Each action updates the task row, rewrites today_tasks in preferences and
 * redraws the placed widgets. Tests build the database and write preferences, then either click
 * the widget or call onReceive directly. They read rows back as comma-joined strings. The tests
 * also cover which candidate database path is used, and that nothing changes when none exists.
 */
package com.wellatro.renshenguihua;

import static com.wellatro.renshenguihua.Widgets.app;
import static com.wellatro.renshenguihua.Widgets.in;
import static com.wellatro.renshenguihua.Widgets.place;
import static com.wellatro.renshenguihua.Widgets.rowTexts;
import static com.wellatro.renshenguihua.Widgets.tasksPref;
import static com.wellatro.renshenguihua.Widgets.writePrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionReceiverTest {

    /**
     * Task 1 is pending and task 2 is done, matching the two rows that createDb inserts.
     */
    private static final String TASKS =
            "[{\"id\":1,\"title\":\"买菜\",\"status\":0},{\"id\":2,\"title\":\"跑步\",\"status\":1}]";

    /** The Flutter side's database with task 1 pending and task 2 done. */
    private static File createDb(File file) {
        // The app_flutter directory may not exist yet, so its parents are created before SQLite
        // opens the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, title TEXT, status INTEGER, "
                + "done_time INTEGER, deleted_at INTEGER, updated_at INTEGER)");
        // updated_at starts at 0 and task 2's done_time at 100, so any value the receiver writes
        // into them shows up.
        db.execSQL("INSERT INTO tasks VALUES (1, '买菜', 0, NULL, NULL, 0), (2, '跑步', 1, 100, NULL, 0)");
        db.close();
        return file;
    }

    private static File appDb() {
        return createDb(new File(app().getFilesDir(), "app_flutter/renshenguihua.sqlite"));
    }

    /** status, done_time, deleted_at and updated_at of one row, with null as "null". */
    private static String row(File file, long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT status, done_time, deleted_at, updated_at FROM tasks WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            // getString returns null for a NULL column, and string concatenation writes that as
            // "null".
            c.moveToFirst();
            return c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3);
        } finally {
            db.close();
        }
    }

    /**
     * Calls onReceive directly rather than broadcasting, and the tests read the results right
     * after it returns.
     */
    private static void send(String action, long taskId) {
        new WidgetActionReceiver().onReceive(app(),
                new Intent(action).putExtra(WidgetActionReceiver.EXTRA_TASK_ID, taskId));
    }

    @Test
    public void tappingTheCheckIconCompletesTheTask() {
        File db = appDb();
        writePrefs("teal", TASKS);
        View widget = place();

        // Taken in seconds before the click; the stored done_time must be no earlier than this.
        long before = System.currentTimeMillis() / 1000L;
        // The click sends a broadcast, which the receiver gets only once the main looper runs.
        in(widget, 0, R.id.check_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Completing a task sets status 1 and stamps done_time and updated_at with the same value.
        String[] row = row(db, 1).split(",");
        assertEquals("1", row[0]);
        assertEquals(row[1], row[3]);
        assertTrue(Long.parseLong(row[1]) >= before);
        assertEquals("[{\"id\":1,\"title\":\"买菜\",\"status\":1},{\"id\":2,\"title\":\"跑步\",\"status\":1}]",
                tasksPref());
        // The same widget view is redrawn, and with no pending rows left the divider comes first.
        assertEquals(Arrays.asList("已完成", "买菜  ✕", "跑步  ✕"),
                rowTexts(widget));
    }

    @Test
    public void togglingADoneTaskClearsDoneTime() {
        File db = appDb();
        writePrefs("teal", TASKS);
        send(WidgetActionReceiver.ACTION_TOGGLE, 2);
        // The first 11 characters cover status, done_time and deleted_at, leaving updated_at out
        // of the check.
        assertEquals("0,null,null", row(db, 2).substring(0, 11));
        assertEquals("[{\"id\":1,\"title\":\"买菜\",\"status\":0},{\"id\":2,\"title\":\"跑步\",\"status\":0}]",
                tasksPref());
    }

    @Test
    public void deleteSoftDeletesOnlyADoneTask() {
        File db = appDb();
        writePrefs("teal", TASKS);
        View widget = place();
        // Deleting a pending task leaves both its row and today_tasks unchanged.
        send(WidgetActionReceiver.ACTION_DELETE, 1);
        assertEquals("0,null,null,0", row(db, 1));
        assertEquals(TASKS, tasksPref());

        // Deleting a done task sets status 2 and makes deleted_at equal to updated_at. It also
        // drops the task from today_tasks and from the widget.
        send(WidgetActionReceiver.ACTION_DELETE, 2);
        String[] row = row(db, 2).split(",");
        assertEquals("2", row[0]);
        assertNotNull(row[2]);
        assertEquals(row[2], row[3]);
        assertEquals("[{\"id\":1,\"title\":\"买菜\",\"status\":0}]", tasksPref());
        assertEquals(Arrays.asList("买菜"), rowTexts(widget));
    }

    @Test
    public void withoutADatabaseNothingChanges() {
        writePrefs("teal", TASKS);
        // No database exists at any candidate path, so today_tasks keeps the value written above.
        send(WidgetActionReceiver.ACTION_TOGGLE, 1);
        assertEquals(TASKS, tasksPref());
    }

    @Test
    public void theFirstExistingCandidateWins() {
        // The app_flutter path inside the files directory is not created. The next candidate,
        // directly in the files directory, therefore takes the toggle, while the copy under the
        // parent directory stays as it was created.
        File files = app().getFilesDir();
        File second = createDb(new File(files, "renshenguihua.sqlite"));
        File third = createDb(new File(files.getParentFile(), "app_flutter/renshenguihua.sqlite"));
        send(WidgetActionReceiver.ACTION_TOGGLE, 1);
        assertEquals("1", row(second, 1).substring(0, 1));
        assertEquals("0,null,null,0", row(third, 1));
    }
}

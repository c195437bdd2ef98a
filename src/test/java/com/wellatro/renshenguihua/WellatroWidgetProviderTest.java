/*
 * Checks how the widget provider draws today_tasks from preferences in the chosen theme. It covers
 * the task count, the header colours, the row order with its single divider, and the icons and
 * dots on each row. It also covers the fallbacks for an unknown theme and for bad or missing data.
 * Each test writes the preferences, places a fresh widget (placing it draws it), and reads back
 * the views that result.
 */
package com.wellatro.renshenguihua;

import static com.wellatro.renshenguihua.Widgets.in;
import static com.wellatro.renshenguihua.Widgets.place;
import static com.wellatro.renshenguihua.Widgets.rowTexts;
import static com.wellatro.renshenguihua.Widgets.rows;
import static com.wellatro.renshenguihua.Widgets.text;
import static com.wellatro.renshenguihua.Widgets.writePrefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WellatroWidgetProviderTest {

    /**
     * Reads the colour that the theme applied to one of the widget's TextViews.
     */
    private static int textColor(View widget, int viewId) {
        return ((TextView) widget.findViewById(viewId)).getCurrentTextColor();
    }

    @Test
    public void drawsTheTasksInTheTheme() {
        writePrefs("ink", "[{\"id\":1,\"title\":\"买菜\",\"status\":0,\"cat\":\"#059669\","
                + "\"overdue\":true,\"img\":true},{\"id\":2,\"title\":\"跑步\",\"status\":1,\"overdue\":true},"
                + "{\"id\":3,\"title\":\"读书\",\"status\":1},{\"more\":true,\"moreCount\":5}]");
        View widget = place();

        // Three task entries plus the more entry's moreCount of 5 give 8.
        assertEquals("8", text(widget, R.id.widget_count));
        // The header and the quick button share one ink text colour, while the count uses a second
        // one.
        assertEquals(0xFF1A1A1A, textColor(widget, R.id.widget_header));
        assertEquals(0xFF1A1A1A, textColor(widget, R.id.btn_quick));
        assertEquals(0xFF2C2C2C, textColor(widget, R.id.widget_count));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_empty).getVisibility());
        // The divider goes in once, before the first done row; done rows get the ✕.
        assertEquals(Arrays.asList("买菜", "已完成", "跑步  ✕", "读书  ✕", "还有 5 件待办 ›"),
                rowTexts(widget));

        // Index 2 is the first done task because the divider takes index 1; pending rows and done
        // rows get different check drawables.
        assertEquals(R.drawable.widget_check_off,
                shadowOf(((ImageView) in(widget, 0, R.id.check_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.widget_check_on,
                shadowOf(((ImageView) in(widget, 2, R.id.check_icon)).getDrawable()).getCreatedFromResId());
        // Both 买菜 and 跑步 are marked overdue, yet only the pending row shows the dot, so a done
        // task hides it.
        assertEquals(View.VISIBLE, in(widget, 0, R.id.overdue_dot).getVisibility());
        assertEquals(View.GONE, in(widget, 2, R.id.overdue_dot).getVisibility());
        // The cat value #059669 becomes the dot's ColorDrawable colour with full alpha added.
        assertEquals(0xFF059669, ((ColorDrawable) in(widget, 0, R.id.cat_dot).getBackground()).getColor());
        assertEquals(View.VISIBLE, in(widget, 0, R.id.img_badge).getVisibility());
        assertEquals(View.GONE, in(widget, 2, R.id.img_badge).getVisibility());
    }

    @Test
    public void countAddsOnlyTheFirstMoreEntry() {
        // Only the first more entry adds to the count: 1 task plus 3 gives 4, and the second
        // moreCount of 9 is ignored.
        writePrefs("teal", "[{\"id\":1,\"title\":\"a\"},{\"more\":true,\"moreCount\":3},"
                + "{\"more\":true,\"moreCount\":9}]");
        assertEquals("4", text(place(), R.id.widget_count));
    }

    @Test
    public void unknownThemeFallsBackToTeal() {
        // An unknown theme id draws with the teal colours checked here.
        writePrefs("no_such_theme", "[]");
        View widget = place();
        assertEquals(0xFF1A1B1E, textColor(widget, R.id.widget_header));
        assertEquals(0xFF5A6068, textColor(widget, R.id.widget_empty));
    }

    @Test
    public void skipsEntriesWithoutPositiveIdAndNonObjects() {
        // Entries with id 0 or no id are dropped, as are values that are not JSON objects (5 and
        // "text"), so only id 4 is drawn and the count is 1.
        writePrefs("teal", "[{\"id\":0,\"title\":\"zero\"},{\"title\":\"none\"},5,\"text\","
                + "{\"id\":4,\"title\":\"kept\"}]");
        View widget = place();
        assertEquals(Collections.singletonList("kept"), rowTexts(widget));
        assertEquals("1", text(widget, R.id.widget_count));
    }

    @Test
    public void missingBlankOrMalformedTasksShowTheEmptyState() {
        // null leaves today_tasks unset; the other inputs are blank text, a truncated array and an
        // object in place of an array. Each must give the empty state with no rows and a count of
        // 0. The input is passed as the assertion message, so a failure names it.
        for (String tasks : new String[]{null, "  ", "[{\"id\":1,", "{\"id\":1}"}) {
            writePrefs("teal", tasks);
            View widget = place();
            assertEquals(tasks, View.VISIBLE, widget.findViewById(R.id.widget_empty).getVisibility());
            assertEquals(tasks, 0, rows(widget).getChildCount());
            assertEquals(tasks, "0", text(widget, R.id.widget_count));
        }
    }

    @Test
    public void badOrMissingCategoryHidesTheDot() {
        // A cat that does not parse as a colour and a missing cat both hide the category dot.
        writePrefs("teal", "[{\"id\":1,\"title\":\"a\",\"cat\":\"green-ish\"},{\"id\":2,\"title\":\"b\"}]");
        View widget = place();
        assertEquals(View.GONE, in(widget, 0, R.id.cat_dot).getVisibility());
        assertEquals(View.GONE, in(widget, 1, R.id.cat_dot).getVisibility());
    }
}

/*
 * Exercises the month calendar (Report), the day-by-day report list (ReportList) and their two
 * adapters for a seeded user whose full day is yesterday. Small helpers find the shared
 * RecyclerView, scroll a position into view and read a cell's GradientDrawable fill, so status
 * colours can be compared with the bg_* drawables. Calendar sizes are always derived as leading
 * blanks plus the days of the month, with blanks counted from a Sunday-first week. The tests cover
 * the day popup and the Excel export, the offline cache, a locale with other digits, both month
 * pickers, a recycled blank cell and the colour of each status.
 */
package com.gallatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.adapter.AttendanceCalendarAdapter;
import com.gallatra.app.adapter.AttendanceReportAdapter;
import com.gallatra.app.model.AttendanceCalendarDay;
import com.gallatra.app.room.AttendanceReportEntity;
import com.gallatra.app.ui.Report;
import com.gallatra.app.ui.ReportList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The month calendar with its popup and export, and the attendance report list. */
public class ReportTest extends AppTest {

    /** Asha's seed: a full day yesterday, 09:42:10 to 18:55:40 at Connaught Place. */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * Both the punch-in and the punch-out of the seeded day were made here, so the popup, the list
     * and the workbook all show this text.
     */
    private static final String PLACE = "Connaught Place, New Delhi";

    private static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /**
     * Only the year and month of the given date matter, and the picker is always the
     * selectMonthBtn view.
     */
    private static void pickMonth(Activity a, LocalDate month) {
        pickMonth(a, R.id.selectMonthBtn, YearMonth.from(month));
    }

    /** The grid or list item at position once it is laid out, or null. */
    private static View cell(Activity a, int position) {
        grid(a).scrollToPosition(position);
        RecyclerView.ViewHolder holder = grid(a).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Cells are coloured through a GradientDrawable background, so the default colour of its fill
     * is what is compared with the matching bg_* drawable.
     */
    private static int colour(View v) {
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void calendarShowsDaysByStatusWithPopupAndExport() throws Exception {
        loginAsha();
        Report report = start(Report.class);
        // The calendar opens on the current month. When yesterday lies in the previous month
        // (today is the 1st), the picker moves the calendar back to that month.
        LocalDate month = YESTERDAY.withDayOfMonth(1);
        if (!month.equals(LocalDate.now().withDayOfMonth(1))) pickMonth(report, month);
        // DayOfWeek numbers Monday as 1 through Sunday as 7, so % 7 makes Sunday 0. For example, a
        // month that starts on a Wednesday (3) gets 3 blank cells before day 1.
        int blanks = month.getDayOfWeek().getValue() % 7;   // Sunday first
        // Adapter position of yesterday: with 3 blanks, the 15th sits at 3 + 15 - 1 = 17.
        int at = blanks + YESTERDAY.getDayOfMonth() - 1;
        // The present colour on that cell shows that the month's attendance has arrived, not just
        // the empty grid.
        waitFor(() -> grid(report).getAdapter().getItemCount() == blanks + month.lengthOfMonth()
                && cell(report, at) != null && colour(cell(report, at)) == colour(R.drawable.bg_present));
        assertEquals(title(month), text(report, R.id.monthTitle));
        TextView day = (TextView) cell(report, at);
        assertEquals(String.format("%02d", YESTERDAY.getDayOfMonth()), day.getText().toString());
        day.performClick();
        // Clicking a day opens an AlertDialog whose times are in 12-hour form. For example,
        // 09:42:10 appears as 09:42 AM and 18:55:40 as 06:55 PM.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("09:42 AM", ((TextView) popup.findViewById(R.id.txtPunchInTime)).getText().toString());
        assertEquals(PLACE, ((TextView) popup.findViewById(R.id.txtPunchInLocation)).getText().toString());
        assertEquals("06:55 PM", ((TextView) popup.findViewById(R.id.txtPunchOutTime)).getText().toString());
        popup.dismiss();

        report.findViewById(R.id.btnDownload).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Excel saved: "));
        Intent chooser = nextStarted(report);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM holds
        // the content URI of the workbook.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.gallatra.app.provider", file.getAuthority());
        // The URI's last segment is used as the file name under getExternalFilesDir(null), so the
        // workbook is read straight from disk rather than through the provider.
        try (InputStream in = new FileInputStream(new File(report.getExternalFilesDir(null), file.getLastPathSegment()));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("Attendance");
            // The day rows run from 1 to the month length, so the last row index equals the number
            // of days, for example 31 in January.
            assertEquals(month.lengthOfMonth(), sheet.getLastRowNum());
            Row row = sheet.getRow(YESTERDAY.getDayOfMonth());
            assertEquals(YESTERDAY.toString(), row.getCell(0).getStringCellValue());
            assertEquals(YESTERDAY + " 09:42:10", row.getCell(1).getStringCellValue());
            assertEquals(PLACE, row.getCell(3).getStringCellValue());
            // 18:55:40 minus 09:42:10 is 9 h 13 min 30 s. The seconds are dropped, giving 09h 13m
            // here and 9h 13m in the list.
            assertEquals("09h 13m", row.getCell(5).getStringCellValue());
        }
    }

    @Test
    public void reportListShowsTheMonthsDays() {
        loginAsha();
        ReportList list = start(ReportList.class);
        LocalDate month = YESTERDAY.withDayOfMonth(1);
        pickMonth(list, month);
        // The list has no leading blanks. It holds one row per day up to today in the current
        // month, and every day of an earlier month.
        int days = month.getMonth() == LocalDate.now().getMonth() ? LocalDate.now().getDayOfMonth() : month.lengthOfMonth();
        // With no blanks, day d sits at position d - 1.
        waitFor(() -> grid(list).getAdapter().getItemCount() == days && cell(list, YESTERDAY.getDayOfMonth() - 1) != null);
        View row = cell(list, YESTERDAY.getDayOfMonth() - 1);
        assertEquals(String.format("%02d", YESTERDAY.getDayOfMonth()), text(row, R.id.tvDay));
        assertEquals(YESTERDAY.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()), text(row, R.id.tvWeek));
        assertEquals("09:42 AM", text(row, R.id.tvPunchIn));
        assertEquals("06:55 PM", text(row, R.id.tvPunchOut));
        assertEquals("9h 13m", text(row, R.id.tvMinutes));
        assertEquals("In: " + PLACE, text(row, R.id.tvLocation));
        assertEquals("Out: " + PLACE, text(row, R.id.tvPunchOutLocation));
        assertEquals(colour(R.drawable.bg_present), colour(row.findViewById(R.id.cardView)));
    }

    /** Offline, the calendar shows the cached month in date order, and a month with nothing cached stays blank. */
    @Test
    public void offlineTheCalendarShowsOnlyThePickedMonthsCachedDays() throws Exception {
        loginAsha();
        // The first, online start loads the current month, so the later start inside unanswered
        // has a cached copy to show.
        LocalDate month = LocalDate.now().withDayOfMonth(1), before = month.minusMonths(1);
        int blanks = month.getDayOfWeek().getValue() % 7;
        Report online = start(Report.class);
        waitFor(() -> grid(online).getAdapter().getItemCount() == blanks + month.lengthOfMonth());
        unanswered(() -> {
            Report report = start(Report.class);
            waitFor(() -> grid(report).getAdapter().getItemCount() == blanks + month.lengthOfMonth() && cell(report, blanks) != null);
            // Position blanks is always day 1, so "01" there shows that the cached days are laid
            // out in date order from the first.
            assertEquals("01", ((TextView) cell(report, blanks)).getText().toString());
            pickMonth(report, before);
            settle();
            // A month with nothing cached keeps only its leading blanks, which is its first
            // weekday % 7 cells and no days.
            assertEquals(before.getDayOfWeek().getValue() % 7, grid(report).getAdapter().getItemCount());
        });
    }

    /** The month asked of the server has Latin digits whatever the device's locale. */
    @Test
    public void calendarLoadsUnderALocaleWithOtherDigits() {
        loginAsha();
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Locale locale = Locale.getDefault();
        // Under a default locale whose digits are not Latin, the grid still reaching its full size
        // shows that the month was fetched. The finally block restores the locale for the other
        // tests.
        Locale.setDefault(new Locale("ar"));
        try {
            Report report = start(Report.class);
            waitFor(() -> grid(report).getAdapter().getItemCount() == month.getDayOfWeek().getValue() % 7 + month.lengthOfMonth());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A cell recycled from a day into a leading blank opens no popup. */
    @Test
    @SuppressWarnings("unchecked")
    public void aBlankCellOpensNoPopup() {
        AttendanceCalendarDay day = new AttendanceCalendarDay(), blank = new AttendanceCalendarDay();
        day.setDate("2026-01-15");
        blank.setPlaceholder(true);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter) new AttendanceCalendarAdapter(a, new ArrayList<>(Arrays.asList(day, blank)), null);
        // One holder is bound first to a dated day and then to a placeholder, the way recycling
        // reuses it. A click afterwards must not open the earlier day's popup.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(new FrameLayout(a), 0);
        adapter.bindViewHolder(cell, 0);
        adapter.bindViewHolder(cell, 1);
        cell.itemView.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Expected month title in the default locale, for example "January 2026".
     */
    private static String title(LocalDate month) {
        return new DateFormatSymbols().getMonths()[month.getMonthValue() - 1] + " " + month.getYear();
    }

    /**
     * Reads the fill colour of a drawable resource itself, as the reference for colour(View).
     */
    private static int colour(int drawable) {
        return ((GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getColor().getDefaultColor();
    }

    /** Report lays out and fetches the picked month; ReportList keeps only the picked month's rows. */
    @Test
    public void monthPickersShowThePickedMonth() {
        loginAsha();
        LocalDate now = LocalDate.now();
        // A month of another length, so that the grid's size tells which month's days it holds.
        LocalDate month = now.withDayOfMonth(1).minusMonths(2);
        while (month.lengthOfMonth() == now.lengthOfMonth()) month = month.minusMonths(1);
        // The loop above reassigns month, so the lambdas below need this unchanging copy.
        LocalDate picked = month;
        Report report = start(Report.class);
        waitFor(() -> grid(report).getAdapter().getItemCount() == now.withDayOfMonth(1).getDayOfWeek().getValue() % 7
                + now.lengthOfMonth());
        pickMonth(report, picked);
        assertEquals(title(picked), text(report, R.id.monthTitle));
        waitFor(() -> grid(report).getAdapter().getItemCount() == picked.getDayOfWeek().getValue() % 7 + picked.lengthOfMonth());

        ReportList list = start(ReportList.class);
        // Before anything is picked, the list shows the current month up to today.
        waitFor(() -> grid(list).getAdapter().getItemCount() == now.getDayOfMonth());
        pickMonth(list, picked);   // before Asha's first punch: no rows
        waitFor(() -> grid(list).getAdapter().getItemCount() == 0);
    }

    /** Each status has its own colour, in the calendar and in the list; no status: absent in one, week off in the other. */
    @Test
    public void eachDayStatusHasItsColour() {
        // Six statuses, each with its own drawable, and a null status last that has no drawable of
        // its own.
        List<String> statuses = Arrays.asList("present", "absent", "leave", "holiday", "week_off", "half_time", null);
        int[] colours = {colour(R.drawable.bg_present), colour(R.drawable.bg_absent), colour(R.drawable.bg_leave),
                colour(R.drawable.bg_holiday), colour(R.drawable.bg_week_off), colour(R.drawable.bg_half_time)};
        // All six colours must differ, or a wrong status-to-colour mapping could still pass.
        assertEquals(6, new HashSet<>(Arrays.asList(colours[0], colours[1], colours[2], colours[3], colours[4], colours[5])).size());
        List<AttendanceCalendarDay> days = new ArrayList<>();
        List<AttendanceReportEntity> entries = new ArrayList<>();
        for (String status : statuses) {
            AttendanceCalendarDay day = new AttendanceCalendarDay();
            // Dates run from 2026-01-10 to 2026-01-16, using the list's size as the last digit.
            day.setDate("2026-01-1" + days.size());
            day.setStatus(status);
            days.add(day);
            AttendanceReportEntity entry = new AttendanceReportEntity();
            entry.setStatus(status);
            entries.add(entry);
        }
        // Bare RecyclerViews with linear layouts are enough to bind and lay out each adapter
        // outside any screen.
        RecyclerView calendar = new RecyclerView(RuntimeEnvironment.getApplication());
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        calendar.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        calendar.setAdapter(new AttendanceCalendarAdapter(RuntimeEnvironment.getApplication(), days, null));
        list.setAdapter(new AttendanceReportAdapter(entries));
        List<View> cells = rows(calendar), cards = rows(list);
        for (int i = 0; i < statuses.size(); i++) {
            // Indices 0 to 5 expect their own colour. The null status at index 6 expects absent
            // (index 1) in the calendar and week off (index 4) in the list.
            assertEquals(statuses.get(i), colours[i < 6 ? i : 1], colour(cells.get(i)));
            assertEquals(statuses.get(i), colours[i < 6 ? i : 4], colour(cards.get(i).findViewById(R.id.cardView)));
        }
    }
}

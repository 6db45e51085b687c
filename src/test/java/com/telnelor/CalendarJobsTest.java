package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.EventCreatorActivity;
import com.telnelor.activities.FullCalendarActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import standin.backend.EventRoutes;

/** Calendar events: on the group page, in the full calendar and in the event editor. */
public class CalendarJobsTest extends GroupPageTest {

    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return c;
    }

    private Map<String, Object> seedEvent(String title, int fromToday) {
        return insert(EventRoutes.EVENTS_TABLE, "group_id", 1, "title", title, "start_time", "09:00",
                "event_date", new SimpleDateFormat("yyyy-MM-dd'T'09:00:00'Z'").format(day(fromToday).getTime()));
    }

    private Activity calendar(boolean canManage) {
        return start(FullCalendarActivity.class, "group_id", 1, "group_name", "Dispatch", "can_manage", canManage);
    }

    /** Saves the event editor started with intent under this title; its result goes back to the starter. */
    private void saveEvent(Activity starter, Intent intent, String title) {
        Activity editor = start(intent);
        EditText titleEdit = editor.findViewById(R.id.titleEdit);
        titleEdit.setText(title);
        editor.findViewById(R.id.saveEventButton).performClick();
        waitUntil("the save", editor::isFinishing);
        shadowOf(starter).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Add an event from the group page (a title is required; members are refused). */
    @Test
    public void managerAddsAnEventFromTheGroupPage() {
        seedEvent("Briefing", 0);
        openGroup("alice", 1);
        RecyclerView events = find(R.id.upcomingEventsRecyclerView);
        waitUntil("the events", () -> count(events) == 1 && find(R.id.addEventButton).getVisibility() == View.VISIBLE);
        find(R.id.addEventButton).performClick();
        Intent intent = nextStarted();
        Activity empty = start(intent);
        empty.findViewById(R.id.saveEventButton).performClick();
        assertEquals("Please enter an event title", toast());

        saveEvent(main, intent, "Radio check");
        waitUntil("the new event", () -> count(events) == 2);
        assertEquals("Event saved successfully", toast());
        assertEquals(1, store().table(EventRoutes.EVENTS_TABLE).find("title", "Radio check").get("group_id"));

        openGroup("bob", 1);
        waitUntil("the member's role", () -> count(find(R.id.upcomingEventsRecyclerView)) == 2
                && find(R.id.customizeCard).getVisibility() == View.GONE);
        find(R.id.addEventButton).performClick();
        assertEquals("Only moderators can create events", toast());
    }

    /** Open an event read-only, view all in the calendar, edit and delete it as a manager. */
    @Test
    public void eventsOpenAndManagerEditsAndDeletesThem() {
        Map<String, Object> event = seedEvent("Briefing", 0);
        openGroup("carol", 1);
        RecyclerView events = find(R.id.upcomingEventsRecyclerView);
        waitUntil("the events", () -> count(events) == 1 && find(R.id.addEventButton).getVisibility() == View.VISIBLE);
        row(events, 0).performClick();
        Activity details = start(nextStarted());
        assertEquals("Briefing", text(root(details), R.id.titleEdit));
        assertFalse(details.findViewById(R.id.titleEdit).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.saveEventButton).getVisibility());
        find(R.id.viewAllEventsButton).performClick();
        assertEquals(FullCalendarActivity.class.getName(), nextStarted().getComponent().getClassName());

        row(events, 0).performLongClick();
        clickDialogItem(1);
        saveEvent(main, nextStarted(), "Briefing moved");
        waitUntil("the edited event", () -> text(row(events, 0), R.id.eventTitle).equals("Briefing moved"));
        assertEquals("Briefing moved", event.get("title"));

        row(events, 0).performLongClick();
        clickDialogItem(2);
        confirm();
        waitUntil("the delete", () -> "Event deleted".equals(toast()));
        assertTrue(store().table(EventRoutes.EVENTS_TABLE).all().isEmpty());
        assertEquals(View.GONE, find(R.id.calendarSection).getVisibility());
    }

    /** The calendar lists the selected day's events. */
    @Test
    public void calendarListsTheSelectedDaysEvents() {
        seedEvent("Briefing", 0);
        seedEvent("Inspection", 1);
        signIn("bob");
        Activity screen = calendar(false);
        RecyclerView list = screen.findViewById(R.id.eventsRecyclerView);
        waitUntil("today's events", () -> count(list) == 1);
        assertEquals("Briefing", text(row(list, 0), R.id.eventTitle));

        CalendarView month = screen.findViewById(R.id.calendarView);
        CalendarView.OnDateChangeListener dayTap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(month, "mDelegate"), "mOnDateChangeListener");
        for (int days = 1; days <= 2; days++) {
            Calendar c = day(days);
            dayTap.onSelectedDayChange(month, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noEventsText).getVisibility());
        Calendar c = day(1);
        dayTap.onSelectedDayChange(month, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        assertEquals("Inspection", text(row(list, 0), R.id.eventTitle));
    }

    /** Create an event on the selected day and edit it from the calendar. */
    @Test
    public void calendarCreatesAndEditsEvents() {
        signIn("alice");
        Activity screen = calendar(true);
        RecyclerView list = screen.findViewById(R.id.eventsRecyclerView);
        // the day the month view has selected, as a device's CalendarView starts on today
        ((CalendarView) screen.findViewById(R.id.calendarView)).setDate(System.currentTimeMillis());
        screen.findViewById(R.id.addEventFab).performClick();
        saveEvent(screen, nextStarted(), "Shift start");
        waitUntil("the new event", () -> count(list) == 1);
        Map<String, Object> event = store().table(EventRoutes.EVENTS_TABLE).find("title", "Shift start");
        String date = (String) event.get("event_date");

        row(list, 0).performLongClick();
        clickDialogItem(0);
        Intent edit = nextStarted();
        assertEquals(event.get("id"), edit.getIntExtra("event_id", -1));
        saveEvent(screen, edit, "Shift handover");
        waitUntil("the edited event", () -> text(row(list, 0), R.id.eventTitle).equals("Shift handover"));
        assertEquals("Shift handover", event.get("title"));
        assertEquals(date, event.get("event_date"));
    }

    /** An edit that does not know the event's schedule keeps it when only a start time is picked. */
    @Test
    public void editWithUnknownScheduleKeepsItsDayAndTimes() {
        Map<String, Object> event = seedEvent("Briefing", 1);
        Object date = event.get("event_date");
        signIn("alice");
        Activity editor = start(EventCreatorActivity.class, "event_id", event.get("id"), "event_title", "Briefing");
        editor.findViewById(R.id.startTimeButton).performClick();
        ((TimePickerDialog) latestDialog()).updateTime(14, 30);
        confirm();
        editor.findViewById(R.id.saveEventButton).performClick();
        waitUntil("the save", editor::isFinishing);
        assertEquals(date, event.get("event_date"));
        assertEquals("09:00", event.get("start_time"));
        assertNull(event.get("end_time"));
    }

    /** Delete from the calendar reaches the server; without can_manage there is no menu. */
    @Test
    public void calendarDeletesEventsForManagersOnly() {
        Map<String, Object> event = seedEvent("Briefing", 0);
        signIn("bob");
        RecyclerView memberList = calendar(false).findViewById(R.id.eventsRecyclerView);
        waitUntil("today's events", () -> count(memberList) == 1);
        row(memberList, 0).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        signIn("carol");
        RecyclerView list = calendar(true).findViewById(R.id.eventsRecyclerView);
        waitUntil("today's events", () -> count(list) == 1);
        row(list, 0).performLongClick();
        clickDialogItem(1);
        confirm();
        waitUntil("the delete", () -> count(list) == 0);
        assertEquals("Event deleted", toast());
        assertNull(store().table(EventRoutes.EVENTS_TABLE).get((Integer) event.get("id")));
    }
}

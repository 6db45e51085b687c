package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.telnelor.fragments.ComplianceFragment;
import com.telnelor.fragments.IncidentReportFragment;
import com.telnelor.fragments.StatusFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.AccountRoutes;
import standin.backend.ComplianceRoutes;
import standin.backend.IncidentRoutes;
import standin.backend.MessageRoutes;
import standin.backend.Store;

/**
 * StatusFragment, IncidentReportFragment and ComplianceFragment,
 * each opened from its card in the settings menu into MainActivity's container.
 */
public class StatusIncidentComplianceTest extends PeopleScreens {

    /** The page of this settings card, opened by taps from the main screen. */
    private <F extends Fragment> F open(String user, int card, Class<F> page) {
        openSettings(user, card);
        waitUntil(page.getSimpleName(), () -> page.isInstance(current()) && current().getView() != null);
        return page.cast(current());
    }

    @Test
    public void statusAndShiftAreSetAndReadBack() {
        View root = open("bob", R.id.cardStatus, StatusFragment.class).getView();
        waitUntil("status", () -> text(root, R.id.textCurrentStatus).equals("Current Status: Available"));
        assertEquals("Not set", text(root, R.id.textShiftStart));
        ((Spinner) root.findViewById(R.id.statusSpinner)).setSelection(2);
        ((EditText) root.findViewById(R.id.editCustomMessage)).setText("Budget review");
        ((EditText) root.findViewById(R.id.editLocation)).setText("Room 4");
        click(root, R.id.btnSetStatus);
        toastSays("Status updated successfully");
        waitUntil("new status", () -> text(root, R.id.textCurrentStatus).equals("Current Status: In Meeting - Budget review"));
        assertEquals("in_meeting", store().users.get(2).status);

        click(root, R.id.btnSetShift);
        pickTime(7, 30);
        pickTime(15, 0);
        toastSays("Shift schedule updated");
        Map<String, Object> shift = store().table(AccountRoutes.USER_STATUS_TABLE).find("user_id", 2);
        assertEquals("07:30", shift.get("shift_start"));
        assertEquals("Room 4", shift.get("location"));

        View again = open("bob", R.id.cardStatus, StatusFragment.class).getView();
        waitUntil("shift read back", () -> text(again, R.id.textShiftStart).equals("Start: 07:30"));
        assertEquals("End: 15:00", text(again, R.id.textShiftEnd));
        click(again, R.id.btnClearShift);
        assertEquals("Not set", text(again, R.id.textShiftStart));
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialogWith("");
        picker.updateTime(hour, minute);
        press(picker, POSITIVE);
    }

    @Test
    public void incidentIsFiledFromATemplateCheckedByTheServerAndListed() {
        View root = open("bob", R.id.cardIncidentReport, IncidentReportFragment.class).getView();
        Spinner template = root.findViewById(R.id.spinnerTemplate);
        waitUntil("stats and templates", () -> text(root, R.id.textStats).contains("Total: 0.0")
                && template.getCount() == 1 + IncidentRoutes.templates(store()).size());
        click(root, R.id.btnSubmitIncident);
        assertEquals(View.VISIBLE, root.findViewById(R.id.cardCreateIncident).getVisibility());
        click(root, R.id.btnSubmitIncident);
        toastSays("Please select a template");

        template.setSelection(1);
        View fields = root.findViewById(R.id.dynamicFieldsContainer);
        waitUntil("template fields", () -> fields.findViewWithTag("vehicle_id") != null);
        click(root, R.id.btnSubmitIncident);
        toastSays("Please enter a title");
        ((EditText) root.findViewById(R.id.editTitle)).setText("Van hit a post");
        ((Spinner) root.findViewById(R.id.spinnerSeverity)).setSelection(2);
        click(root, R.id.btnSubmitIncident);
        toastSays("Error submitting incident");
        assertTrue(store().table(IncidentRoutes.INCIDENTS_TABLE).all().isEmpty());

        ((EditText) fields.findViewWithTag("vehicle_id")).setText("VAN-7");
        click(root, R.id.btnSubmitIncident);
        toastSays("Incident reported successfully");
        Map<String, Object> incident = store().table(IncidentRoutes.INCIDENTS_TABLE).all().get(0);
        assertEquals("high", incident.get("severity"));
        assertEquals("VAN-7", ((Map<?, ?>) incident.get("incident_data")).get("vehicle_id"));
        waitUntil("stats", () -> text(root, R.id.textStats).contains("Total: 1.0\nOpen: 1.0\nCritical: 0.0\nHigh Priority: 1.0"));

        click(root, R.id.btnViewIncidents);
        shownRow(root.findViewById(R.id.recyclerViewIncidents), "Status: open | Severity: high | Vehicle accident");
    }

    private void message(int from, int to, byte[] audio) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sender_id", from);
        m.put("recipient_type", "user");
        m.put("recipient_id", to);
        m.put("recipients", new ArrayList<>(Collections.singletonList(to)));
        m.put("duration", 2);
        m.put("audio", audio);
        m.put("created_at", Store.now());
        m.put("created_ms", System.currentTimeMillis());
        store().table(MessageRoutes.MESSAGES_TABLE).insert(m);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void complianceArchivesMessagesLogsAccessVerifiesAndExports() {
        message(2, 3, new byte[] {1, 2, 3});
        message(1, 2, new byte[] {4, 5});
        View root = open("carol", R.id.cardCompliance, ComplianceFragment.class).getView();
        waitUntil("stats", () -> text(root, R.id.textComplianceStats).equals("Compliance Statistics:\nTotal Recordings: 1.0\n"
                + "Active: 1.0\nArchived: 0.0\nExpired: 0.0\nPolicies in Use: 1.0"));
        settle(); // the policies arrive apart from the stats; a user taps once the screen has loaded
        click(root, R.id.btnViewPolicies);
        shownRow(root.findViewById(R.id.recyclerViewPolicies), "Legal hold");

        click(root, R.id.btnViewRecordings);
        shownRow(root.findViewById(R.id.recyclerViewRecordings), "Policy: Voice message retention").performClick();
        press("Recording Details", POSITIVE);
        toastSays("Recording integrity verified");
        assertEquals(3, store().table(ComplianceRoutes.ACCESS_LOG_TABLE).all().get(0).get("user_id"));

        store().table(ComplianceRoutes.RECORDINGS_TABLE).all().get(0).put("audio", new byte[] {9});
        shownRow(root.findViewById(R.id.recyclerViewRecordings), "Recording #").performClick();
        press("Recording Details", POSITIVE);
        toastSays("Recording integrity check failed");

        click(root, R.id.btnExportReport);
        toastSays("Report exported successfully");
        assertEquals(1, store().table(ComplianceRoutes.EXPORTS_TABLE).all().get(0).get("count"));
    }
}

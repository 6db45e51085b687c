package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonPrimitive;
import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/** AdminManagementFragment in AdminPanelActivity: upload requests by status, approve, deny. */
public class AdminUploadRequestsTest extends GroupsTestBase {

    /** A pending request, as a group's settings screen leaves it. */
    private void pending(int groupId, String message) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("group_id", groupId);
        row.put("group_name", store().group(groupId).name);
        row.put("requested_by", store().group(groupId).ownerId);
        row.put("requested_by_name", "Owner");
        row.put("request_message", message);
        row.put("requested_at", "2026-01-05 10:00:00");
        row.put("status", "pending");
        store().table("file_upload_requests").insert(row);
    }

    /** The list's rows, laid out, once it holds n of them. */
    private RecyclerView rows(AdminPanelActivity panel, int n) {
        RecyclerView rv = panel.findViewById(R.id.recyclerViewRequests);
        waitUntil(n + " requests", () -> rv.getAdapter().getItemCount() == n);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Presses a row's button and confirms its dialog with these notes. */
    private void review(RecyclerView rv, int button, String notes) {
        rv.getChildAt(0).findViewById(button).performClick();
        ((EditText) dialogView().findViewById(R.id.etAdminNotes)).setText(notes);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void adminReviewsRequestsByStatus() {
        pending(3, "Manuals for the workshop");
        pending(1, "Dispatch maps");
        ProfileFragment profile = show("alice", new ProfileFragment());
        View entry = profile.requireView().findViewById(R.id.adminManagementButton);
        waitUntil("admin entry", entry::isShown);
        entry.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        AdminPanelActivity panel = Robolectric.buildActivity(AdminPanelActivity.class, started).setup().get();
        RecyclerView rv = rows(panel, 2);
        assertEquals("Maintenance", ((TextView) rowView(rv, R.id.tvGroupName)).getText().toString());
        review(rv, R.id.btnApprove, "Go ahead");
        toast("Request approved");
        Map<String, Object> first = store().table("file_upload_requests").get(1);
        assertEquals("approved", first.get("status"));
        assertEquals("Go ahead", first.get("admin_notes"));
        assertEquals(new JsonPrimitive("approved"), store().group(3).settings.get("file_upload_status"));
        rv = rows(panel, 1);
        review(rv, R.id.btnDeny, "Not now");
        toast("Request denied");
        rows(panel, 0);
        assertEquals("No pending requests", ((TextView) panel.findViewById(R.id.emptyView)).getText().toString());
        panel.findViewById(R.id.btnViewDenied).performClick();
        rv = rows(panel, 1);
        assertEquals("Dispatch", ((TextView) rowView(rv, R.id.tvGroupName)).getText().toString());
        panel.findViewById(R.id.btnViewApproved).performClick();
        rows(panel, 1);
    }

    private static View rowView(RecyclerView rv, int id) {
        return rv.getChildAt(0).findViewById(id);
    }

    @Test
    public void nonAdminHasNoEntryAndIsRefused() {
        pending(3, "Manuals for the workshop");
        ProfileFragment profile = show("bob", new ProfileFragment());
        View section = profile.requireView().findViewById(R.id.adminSection);
        waitUntil("profile loaded", () -> section.getVisibility() == View.GONE);
        Robolectric.buildActivity(AdminPanelActivity.class).setup();
        toast("Failed to load requests");
    }
}

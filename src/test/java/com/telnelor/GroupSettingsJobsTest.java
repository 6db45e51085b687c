package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telnelor.activities.GroupAdvancedSettingsActivity;
import com.telnelor.activities.GroupManagementActivity;
import com.telnelor.activities.ProfileAdvancedGroupManagementActivity;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/**
 * The settings screens of a group: GroupAdvancedSettingsActivity, group
 * features, the owned-groups screen from Profile and Settings' group
 * management.
 */
public class GroupSettingsJobsTest extends GroupsTestBase {

    /** Opens a screen of the Manage hub of alice's Dispatch and returns the intent it started. */
    private Intent hubScreen(String item) {
        openGroups("alice");
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void advancedSettingsSaveAndReturn() throws Exception {
        Map<String, Object> stored = store().group(1).settings;
        stored.put("board_enabled", new JsonPrimitive(true));
        stored.put("requires_approval", new JsonPrimitive(true));
        stored.put("max_members", new JsonPrimitive(40));
        stored.put("file_upload_status", new JsonPrimitive("approved"));
        Intent settings = hubScreen("Group Settings");
        assertEquals(GroupAdvancedSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("owner", settings.getStringExtra("user_role"));
        // The screen's result reloads the list and is not taken for a picked avatar.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().setData(imageFile("x.png")));
        toast("Loaded 1 groups");
        assertNull(store().group(1).avatar);
        GroupAdvancedSettingsActivity screen = Robolectric.buildActivity(GroupAdvancedSettingsActivity.class,
                settings).setup().get();
        // The form shows the group's stored settings and upload status; Save keeps what it shows.
        EditText maxMembers = screen.findViewById(R.id.editMaxMembers);
        waitUntil("stored settings", () -> maxMembers.getText().toString().equals("40"));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchRequireApproval)).isChecked());
        assertEquals("✅ File Uploads Enabled", ((TextView) screen.findViewById(R.id.textFileUploadStatus)).getText());
        ((EditText) screen.findViewById(R.id.editGroupName)).setText("Dispatch Day");
        ((EditText) screen.findViewById(R.id.editMaxFileSizeMB)).setText("50");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fabSave).getVisibility());
        click(screen, R.id.fabSave);
        toast("Advanced settings saved!");
        assertEquals("Dispatch Day", store().group(1).name);
        assertEquals(new JsonPrimitive(true), stored.get("board_enabled"));
        assertEquals(new JsonPrimitive(true), stored.get("requires_approval"));
        assertEquals(new JsonPrimitive(40), stored.get("max_members"));
        assertEquals(new JsonPrimitive(50), stored.get("max_file_size_mb"));
        // A size that is not a number is refused and the stored one stays.
        ((EditText) screen.findViewById(R.id.editMaxFileSizeMB)).setText("");
        click(screen, R.id.fabSave);
        toast("Failed to save settings: HTTP 400");
        assertEquals(new JsonPrimitive(50), stored.get("max_file_size_mb"));
        // A plain member's save is refused by the server.
        signIn("bob");
        screen = Robolectric.buildActivity(GroupAdvancedSettingsActivity.class, settings).setup().get();
        ((EditText) screen.findViewById(R.id.editGroupName)).setText("Bob's");
        click(screen, R.id.fabSave);
        toast("Failed to save settings: HTTP 403");
        assertEquals("Dispatch Day", store().group(1).name);
    }

    @Test
    public void uploadPermissionRequest() {
        signIn("carol");
        Intent intent = new Intent(context, GroupAdvancedSettingsActivity.class).putExtra("group_id", 3)
                .putExtra("group_name", "Maintenance").putExtra("user_role", "owner");
        GroupAdvancedSettingsActivity screen = Robolectric.buildActivity(GroupAdvancedSettingsActivity.class, intent)
                .setup().get();
        click(screen, R.id.btnRequestFileUploads);
        type(0, "photos");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("at least 10 characters");
        type(0, "Manuals and photos of the machines");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("File upload request submitted successfully");
        assertEquals("⏳ Pending Admin Approval", ((TextView) screen.findViewById(R.id.textFileUploadStatus)).getText());
        Map<String, Object> request = store().table("file_upload_requests").all().get(0);
        assertEquals("Manuals and photos of the machines", request.get("request_message"));
        assertEquals(new JsonPrimitive("pending"), store().group(3).settings.get("file_upload_status"));
    }

    @Test
    public void groupFeaturesToggle() {
        Intent features = hubScreen("Group Features");
        GroupManagementActivity screen = Robolectric.buildActivity(GroupManagementActivity.class, features).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recyclerViewGroups);
        waitUntil("groups", () -> rv.getAdapter().getItemCount() == 1);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).findViewById(R.id.checkboxChat).performClick();
        toast("Features updated successfully");
        assertEquals(false, ((JsonObject) store().group(1).settings.get("features")).get("chat").getAsBoolean());
        signIn("bob");
        GroupManagementActivity bobs = Robolectric.buildActivity(GroupManagementActivity.class, features).setup().get();
        RecyclerView rv2 = bobs.findViewById(R.id.recyclerViewGroups);
        waitUntil("groups", () -> rv2.getAdapter().getItemCount() == 1);
        rv2.measure(0, 0);
        rv2.layout(0, 0, 1080, 1920);
        rv2.getChildAt(0).findViewById(R.id.checkboxVoice).performClick();
        toast("HTTP 403 error");
    }

    @Test
    public void profileOpensOwnedGroupsAndTheirSettings() {
        store().group(1).settings.put("file_upload_status", new JsonPrimitive("approved"));
        ProfileFragment profile = show("alice", new ProfileFragment());
        profile.requireView().findViewById(R.id.manageGroupsButton).performClick();
        Intent owned = shadowOf(main).getNextStartedActivity();
        ProfileAdvancedGroupManagementActivity screen = Robolectric.buildActivity(
                ProfileAdvancedGroupManagementActivity.class, owned).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recyclerViewOwnedGroups);
        waitUntil("owned groups", () -> rv.getAdapter().getItemCount() == 1);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).findViewById(R.id.btnConfigure).performClick();
        Intent configure = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupAdvancedSettingsActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals("Dispatch", configure.getStringExtra("group_name"));
        assertEquals("approved", configure.getStringExtra("file_upload_status"));
        // Create adds an owned group on the server and to the list; Delete removes it again.
        click(screen, R.id.btnCreateGroup);
        ((EditText) dialogView().findViewById(R.id.editGroupName)).setText("Road Crew");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("created and listed", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("owner", store().groups.get(4).members.get(1));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("deleted and unlisted", () -> rv.getAdapter().getItemCount() == 1);
        assertNull(store().groups.get(4));
    }

    @Test
    public void settingsGroupManagementMembersAndUploads() {
        SettingsFragment settings = show("alice", new SettingsFragment());
        settings.requireView().findViewById(R.id.cardGroupManagement).performClick();
        waitUntil("groups", () -> dialogItems().contains("Dispatch"));
        clickDialogItem("Dispatch");
        clickDialogItem("Manage Members");
        waitUntil("members", () -> withText(dialogView(), "bob") != null);
        View bobRow = (View) withText(dialogView(), "bob").getParent().getParent();
        withText(bobRow, "⚙️").performClick();
        clickDialogItem("Promote to Moderator");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("bob role changed to MODERATOR");
        assertEquals("moderator", store().group(1).members.get(2));
        waitUntil("members again", () -> withText(dialogView(), "carol") != null);
        withText((View) withText(dialogView(), "carol").getParent().getParent(), "⚙️").performClick();
        clickDialogItem("Remove from Group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("carol removed from Dispatch");
        assertTrue(!store().group(1).members.containsKey(3));
        waitUntil("members refreshed", () -> withText(dialogView(), "carol") == null && withText(dialogView(), "alice") != null);
        settings.requireView().findViewById(R.id.cardGroupManagement).performClick();
        waitUntil("groups", () -> dialogItems().contains("Dispatch"));
        clickDialogItem("Dispatch");
        clickDialogItem("Manage Settings");
        SwitchCompat uploads = dialogView().findViewById(R.id.switchAllowFileUploads);
        waitUntil("permission loaded", uploads::isChecked);
        uploads.setChecked(false);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Media uploads disabled for group");
        assertEquals(new JsonPrimitive(false), store().group(1).settings.get("allow_file_uploads"));
    }
}

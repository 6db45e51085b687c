package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.activities.DashboardActivity;
import com.telnelor.activities.GroupAdvancedSettingsActivity;
import com.telnelor.activities.SecuritySettingsActivity;
import com.telnelor.activities.TestingChecklistActivity;
import com.telnelor.fragments.BoardEnhancedFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.models.Board;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.backend.AccountRoutes;
import standin.backend.ContactRoutes;
import standin.backend.LogRoutes;
import standin.backend.SecurityRoutes;
import standin.backend.Store;
import standin.backend.TestingRoutes;

/** ProfileFragment's jobs, opened from MainActivity's profile tab. */
public class ProfileJobsTest extends PeopleScreens {

    private View openProfile(String user) {
        openMain(user);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        waitUntil("profile", () -> current() instanceof ProfileFragment && current().getView() != null);
        View root = current().getView();
        waitUntil("profile loaded", () -> text(root, R.id.profileUsernameTextView).equals("@" + user));
        settle(); // its other loads have ended too, as the user sees the screen before acting
        return root;
    }

    private void request(int from, int to) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("from_user_id", from);
        row.put("to_user_id", to);
        row.put("status", "pending");
        row.put("created_at", Store.now());
        store().table(ContactRoutes.REQUESTS_TABLE).insert(row);
    }

    @Test
    public void openShowsAccountInboxGroupsAndHttpsCheckAndAdminEntry() {
        request(4, 1);
        View root = openProfile("alice");
        assertEquals("Alice Admin", text(root, R.id.profileNameTextView));
        assertEquals("Administrator", text(root, R.id.profileRoleTextView));
        waitUntil("the inbox badge", () -> text(root, R.id.inboxBadgeTextView).equals("1"));
        shownRow(root.findViewById(R.id.contactRequestsRecyclerView), "dave@radio.example");
        waitUntil("groups", () -> text(root, R.id.groupsCountTextView).equals("My Groups (1)"));
        // The silent HTTPS check and the server health report both fill the health card; the later one shows.
        waitUntil("silent security test", () -> prefs().getLong("last_security_test", 0) > 0);
        shownRow(root.findViewById(R.id.securityProtocolsRecyclerView), "Tor network");
        assertTrue(List.of("NORMAL", "Poor").contains(text(root, R.id.healthLevelTextView)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.adminSection).getVisibility());
        click(root, R.id.adminManagementButton);
        assertEquals(AdminPanelActivity.class.getName(), startedClass());
    }

    @Test
    public void displayNameAndPasswordChangesAreCheckedByTheServer() {
        View root = openProfile("bob");
        EditText name = root.findViewById(R.id.displayNameEditText);
        name.setText(" ");
        click(root, R.id.updateProfileButton);
        toastSays("Failed to update profile");
        name.setText("Bobby Dispatch");
        click(root, R.id.updateProfileButton);
        waitUntil("new name shown", () -> text(root, R.id.profileNameTextView).equals("Bobby Dispatch"));
        assertEquals("Bobby Dispatch", store().users.get(2).displayName);

        click(root, R.id.changePasswordButton);
        Dialog d = dialogWith("Change Password");
        changePassword(d, "wrong", "new-pass", "new-pass");
        toastSays("Failed to change password");
        changePassword(d, "bob-pass", "new-pass", "typo");
        toastSays("New passwords do not match");
        assertEquals("bob-pass", store().users.get(2).password);
        changePassword(d, "bob-pass", "new-pass", "new-pass");
        toastSays("Password changed successfully");
        assertEquals("new-pass", store().users.get(2).password);
    }

    private void changePassword(Dialog d, String current, String next, String confirm) {
        ((EditText) d.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) d.findViewById(R.id.newPasswordEditText)).setText(next);
        ((EditText) d.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        press(d, POSITIVE);
    }

    @Test
    public void avatarUploadReachesTheServerAndAFailedOneIsLoggedToTheDashboard() {
        View root = openProfile("bob");
        Uri image = Uri.parse("content://media/external/images/media/5");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg));
        click(root, R.id.profileImageView);
        answer(main, new Intent().setData(image));
        toastSays("Avatar uploaded successfully");
        String url = store().users.get(2).avatarUrl;
        assertArrayEquals(jpeg, store().uploads.get(url.substring(url.indexOf("/uploads/"))).data);

        Uri broken = Uri.parse("content://media/external/images/media/6");
        shadowOf(main.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[0]));
        click(root, R.id.profileCameraOverlay);
        answer(main, new Intent().setData(broken));
        toastSays("Failed to process image");
        waitUntil("error logged", () -> store().table(LogRoutes.LOGS_TABLE)
                .find("message", "Avatar upload temp file creation failed") != null);
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView errors = dashboard.findViewById(R.id.error_list);
        waitUntil("dashboard lists it", () -> {
            ListAdapter a = errors.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                if (withText(a.getView(i, null, errors), "Avatar upload temp file creation failed") != null) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void acceptingOneRequestKeepsTheOtherInTheInbox() {
        request(2, 4);
        request(3, 4);
        View root = openProfile("dave");
        RecyclerView inbox = root.findViewById(R.id.contactRequestsRecyclerView);
        shownRow(inbox, "bob@radio.example").findViewById(R.id.acceptButton).performClick();
        toastSays("Contact request accepted");
        assertTrue(store().contactsOf(4).containsKey(2));
        waitUntil("the inbox badge", () -> text(root, R.id.inboxBadgeTextView).equals("1"));
        shownRow(inbox, "carol@radio.example").findViewById(R.id.rejectButton).performClick();
        toastSays("Contact request rejected");
        assertEquals(View.VISIBLE, root.findViewById(R.id.inboxEmptyTextView).getVisibility());
        assertEquals("rejected", store().table(ContactRoutes.REQUESTS_TABLE).find("from_user_id", 3).get("status"));
    }

    @Test
    public void healthCardProtocolTestAndTorStatusComeFromTheServer() {
        prefs().edit().putBoolean("whisper_signal_enabled", true).putBoolean("whisper_ephemeral_messages_enabled", true)
                .putBoolean("whisper_metadata_protection_enabled", true).commit();
        View root = openProfile("bob");
        waitUntil("silent security test", () -> prefs().getLong("last_security_test", 0) > 0);
        assertTrue(List.of("SECURE", "Excellent").contains(text(root, R.id.healthLevelTextView)));
        click(root, R.id.refreshHealthButton);
        waitUntil("server health report", () -> text(root, R.id.healthLevelTextView).equals("Excellent"));
        assertEquals("85", text(root, R.id.healthScoreTextView));

        View tor = shownRow(root.findViewById(R.id.securityProtocolsRecyclerView), "Tor network");
        assertEquals("DISABLED", text(tor, R.id.protocolStatus));
        click(tor, R.id.protocolManageButton);
        Dialog status = dialogWith("Tor Network Status");
        assertNotNull(withText(status.getWindow().getDecorView(), "\u274c Disconnected"));
        assertNotNull(withText(status.getWindow().getDecorView(), "IP: 127.0.0.1"));
        Map<String, Object> exitNode = new LinkedHashMap<>();
        exitNode.put("ip", "127.0.0.1");
        store().table(SecurityRoutes.TOR_EXIT_NODES_TABLE).insert(exitNode);
        press(status, NEUTRAL);
        dialogWith("Detected (100% confidence)");

        click(root, R.id.testProtocolsButton);
        Dialog results = dialogWith("HTTPS Connection: SUCCESS");
        assertNotNull(withText(results.getWindow().getDecorView(), "SECURE ENCRYPTION"));
        press(results, NEUTRAL);
        assertEquals(SecuritySettingsActivity.class.getName(), startedClass());
    }

    /** A protocol other than Tor is managed in the security settings, whose switch reaches the server. */
    @Test
    public void protocolManageOpensTheSecuritySettings() {
        View root = openProfile("bob");
        click(root, R.id.refreshHealthButton);
        click(shownRow(root.findViewById(R.id.securityProtocolsRecyclerView), "End-to-end encryption"), R.id.protocolManageButton);
        Intent manage = nextStarted();
        assertEquals(SecuritySettingsActivity.class.getName(), manage.getComponent().getClassName());
        Robolectric.buildActivity(SecuritySettingsActivity.class, manage).setup().get().findViewById(R.id.switchRSAEncryption).performClick();
        waitUntil("RSA on the server", () -> store().table(AccountRoutes.CLIENT_HEALTH_TABLE).find("whisper_rsa_enabled", true) != null);
    }

    @Test
    public void groupRowOpensItsBoardAndNonAdminHasNoAdminEntry() {
        View root = openProfile("bob");
        assertEquals(View.GONE, root.findViewById(R.id.adminSection).getVisibility());
        click(root, R.id.debugAdminButton);
        toastSays("Admin: false");
        waitUntil("groups", () -> text(root, R.id.groupsCountTextView).equals("My Groups (2)"));
        shownRow(root.findViewById(R.id.userGroupsRecyclerView), "Dispatch").performClick();
        waitUntil("board", () -> current() instanceof BoardEnhancedFragment);
        assertEquals(1, ((Board) current().getArguments().getSerializable("board")).getGroupId());
        // the board is titled with the group's name
        assertEquals("Dispatch", ((com.google.android.material.appbar.MaterialToolbar) current().requireView()
                .findViewById(R.id.toolbarBoard)).getTitle().toString());
    }

    @Test
    public void testingChecklistKeepsProgressOnTheServer() {
        View root = openProfile("bob");
        click(root, R.id.testingChecklistButton);
        Intent intent = nextStarted();
        assertEquals(TestingChecklistActivity.class.getName(), intent.getComponent().getClassName());
        Activity checklist = Robolectric.buildActivity(TestingChecklistActivity.class, intent).setup().get();
        waitUntil("progress loaded", () -> checklist.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);
        click(checklist.getWindow().getDecorView(), R.id.btnExpandAll);
        views(checklist.findViewById(R.id.recyclerView), CheckBox.class).get(0).performClick();
        waitUntil("saved on the server", () -> store().table(TestingRoutes.PROGRESS_TABLE).find("test_id", "auth_login") != null);

        Activity again = Robolectric.buildActivity(TestingChecklistActivity.class, intent).setup().get();
        waitUntil("server progress shown", () -> text(again.getWindow().getDecorView(), R.id.progressText).startsWith("1 of "));
        assertEquals(View.VISIBLE, again.findViewById(R.id.testersSection).getVisibility());
        click(again.getWindow().getDecorView(), R.id.btnReset);
        press("Reset All Progress", POSITIVE);
        waitUntil("reset on the server", () -> store().table(TestingRoutes.PROGRESS_TABLE).all().isEmpty());

        click(again.getWindow().getDecorView(), R.id.btnExpandAll);
        View settings = withText(row(again.findViewById(R.id.recyclerView), "View group settings"), "View group settings");
        ((View) settings.getParent().getParent()).findViewById(R.id.btnGo).performClick();
        assertEquals(GroupAdvancedSettingsActivity.class.getName(), startedClass());
    }
}

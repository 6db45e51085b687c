package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;

import standin.backend.Store;

/** GroupsFragment's long-press menu and its management hub. */
public class GroupManageJobsTest extends GroupsTestBase {

    /** Long-presses the group's row and picks an item of its menu. */
    private void menu(String user, String group, String item) {
        openGroups(user);
        row(group).performLongClick();
        clickDialogItem(item);
    }

    /** Long-presses a member's row in the open members dialog and picks an action. */
    private void memberAction(String member, String action) {
        waitUntil("members dialog", () -> withText(dialogView(), member) != null);
        ((View) withText(dialogView(), member).getParent().getParent()).performLongClick();
        clickDialogItem(action);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the list's reload, which the avatar calls start half a second later. */
    private void reloaded() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        toast("Loaded 1 groups");
    }

    /** Lets the package manager find an app for intents like this one. */
    private void handled(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "picker";
        app.activityInfo.name = "Picker";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void membersDialogPromotesDemotesAndRemoves() {
        // A member sees no delete item, and no one to promote: Carol already moderates.
        menu("bob", "Dispatch", "Manage Group (Test)");
        assertFalse(dialogItems().toString().contains("Delete"));
        clickDialogItem("Manage Members");
        clickDialogItem("Promote to Moderator");
        toast("No members can be promoted in this group");
        assertEquals("moderator", store().group(1).members.get(3));
        menu("alice", "Dispatch", "View Members");
        toast("Loaded 3 members");
        memberAction("Bob Driver", "Promote to Moderator");
        waitUntil("promoted", () -> "moderator".equals(store().group(1).members.get(2)));
        memberAction("Carol Dispatch", "Demote to Member");
        waitUntil("demoted", () -> "member".equals(store().group(1).members.get(3)));
        memberAction("Bob Driver", "Remove from Group");
        waitUntil("removed", () -> !store().group(1).members.containsKey(2));
    }

    @Test
    public void ownerDeletesAndMembersLeave() {
        menu("alice", "Dispatch", "Delete Group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        type(0, "dispatch");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Group name doesn't match");
        row("Dispatch").performLongClick();
        clickDialogItem("Delete Group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        type(0, "Dispatch");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Group deleted successfully");
        assertFalse(store().groups.containsKey(1));
        menu("bob", "Night Shift", "Leave Group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("HTTP 403");
        row("Night Shift").performLongClick();
        clickDialogItem("Leave Group");
        assertTrue(store().group(2).members.containsKey(2));
        menu("dave", "Night Shift", "Leave Group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Left group: Night Shift");
        assertFalse(store().group(2).members.containsKey(4));
    }

    @Test
    public void hubRemovesInvitesAndEditsDescription() {
        menu("alice", "Dispatch", "⚙️ Manage Group");
        assertTrue(dialogItems().contains("✅ Enable Board"));
        clickDialogItem("Manage Members");
        clickDialogItem("Remove Members");
        waitUntil("members", () -> dialogItems().toString().contains("Bob Driver"));
        assertEquals(2, dialogItems().size());
        clickDialogItem("Bob Driver");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Bob Driver removed from Dispatch");
        assertFalse(store().group(1).members.containsKey(2));
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Manage Members");
        clickDialogItem("Invite Members");
        type(0, "dave@radio.example");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Invitation sent to dave@radio.example");
        assertEquals(4, store().table("group_invitations").find("group_id", 1).get("user_id"));
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Edit Group Info");
        type(0, "Day and evening dispatch");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Group description updated");
        assertEquals("Day and evening dispatch", store().group(1).description);
    }

    @Test
    public void groupAndBoardAvatarsFromGalleryAndCamera() throws Exception {
        enableBoard(1);
        menu("alice", "Dispatch", "⚙️ Manage Group");
        clickDialogItem("Change Group Avatar");
        handled(new Intent(Intent.ACTION_PICK).setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        clickDialogItem("Choose from Gallery");
        answer(main, new Intent().setData(imageFile("logo.png")));
        toast("Group avatar updated");
        reloaded();
        String gallery = store().group(1).avatar;
        assertTrue(store().uploads.containsKey("/uploads/avatars/" + gallery));
        // The camera writes into the file it was given and hands back no data.
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Change Group Avatar");
        handled(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        clickDialogItem("Take Photo");
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        try (OutputStream out = context.getContentResolver().openOutputStream(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        answer(main, null);
        toast("Group avatar updated");
        reloaded();
        assertFalse(gallery.equals(store().group(1).avatar));
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Change Group Avatar");
        clickDialogItem("Remove Avatar");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Group avatar removed");
        reloaded();
        assertNull(store().group(1).avatar);
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Change Board Avatar");
        clickDialogItem("Choose from Gallery");
        answer(main, new Intent().setData(imageFile("board.png")));
        toast("Board avatar updated for Dispatch");
        reloaded();
        assertTrue(store().group(1).boardAvatar.startsWith("board_"));
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Change Board Avatar");
        clickDialogItem("Remove Board Avatar");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Board avatar removed for Dispatch");
        assertNull(store().group(1).boardAvatar);
    }

    @Test
    public void enablingTheBoardShowsTheBoardTab() {
        openGroups("alice");
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        waitUntil("board tab hidden", () -> !nav.getMenu().findItem(R.id.nav_board).isVisible());
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Enable Board");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Board enabled for Dispatch");
        assertEquals(new JsonPrimitive(true), store().group(1).settings.get("board_enabled"));
        // The tab shows as soon as its check starts; the check and the list's reload must end
        settle();
        assertTrue(nav.getMenu().findItem(R.id.nav_board).isVisible());
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Disable Board");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("board tab hidden again", () -> !nav.getMenu().findItem(R.id.nav_board).isVisible());
    }

    @Test
    public void presentationMediaUploadAndView() throws Exception {
        menu("alice", "Dispatch", "⚙️ Manage Group");
        clickDialogItem("Presentation Media");
        clickDialogItem("View Current Media");
        toast("No 'Presentation' folder found");
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Presentation Media");
        clickDialogItem("Upload New Media");
        waitUntil("picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        File slide = new File(context.getCacheDir(), "slide.png");
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", slide);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[] {5, 6, 7});
        }
        answer(main, new Intent().setData(uri));
        toast("Presentation media uploaded successfully");
        Store.Table media = store().table("board_media");
        assertEquals("slide.png", media.all().get(0).get("file_name"));
        row("Dispatch").performLongClick();
        clickDialogItem("⚙️ Manage Group");
        clickDialogItem("Presentation Media");
        clickDialogItem("View Current Media");
        waitUntil("media list", () -> dialogItems().contains("📄 slide.png (png)"));
    }
}

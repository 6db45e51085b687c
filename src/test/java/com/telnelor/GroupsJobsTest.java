package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.models.Group;
import com.telnelor.utils.CacheManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.backend.Store;

/** GroupsFragment's list, taps, joins, searches and group creation. */
public class GroupsJobsTest extends GroupsTestBase {

    @Test
    public void listShowsMyGroupsFromServerThenCache() {
        openGroups("bob");
        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(withText(row("Night Shift"), "2 members") != null);
        assertEquals(2, CacheManager.getInstance(context).getCachedGroups().blockingGet().size());
        // A second visit shows the cached list first, then the server's again.
        store().group(2).members.remove(4);
        openGroups("bob");
        assertTrue(withText(row("Night Shift"), "1 members") != null);
        // Without groups the empty view shows.
        store().group(2).members.clear();
        store().group(1).members.clear();
        openGroups("bob");
        assertEquals(View.VISIBLE, groups.requireView().findViewById(R.id.emptyViewGroups).getVisibility());
    }

    @Test
    public void tapOpensTheGroupPage() {
        openGroups("alice");
        row("Dispatch").performClick();
        waitUntil("group page", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof GroupPresentationFragment);
    }

    @Test
    public void searchAndJoinWithPin() {
        openGroups("alice");
        List<Group> found = new ArrayList<>();
        groups.performSearch("NIGHT", found::addAll);
        waitUntil("search", () -> !found.isEmpty());
        assertEquals("Night Shift", found.get(0).getName());
        groups.handleGroupSelection(found.get(0));
        type(0, "0000");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Incorrect PIN");
        assertFalse(store().group(2).members.containsKey(1));
        groups.handleGroupSelection(found.get(0));
        type(0, "1234");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("Successfully joined 'Night Shift'");
        assertEquals("member", store().group(2).members.get(1));
        waitUntil("list reloaded", () -> list().getAdapter().getItemCount() == 2);
        // An unlisted group is not found.
        groups.performSearch("workshop", found::addAll);
        Group maintenance = new Group("Maintenance", false);
        maintenance.setId(3);
        groups.handleGroupSelection(maintenance);
        toast("Group not found");
    }

    /** A joined group picked in the search while a group's members are listed opens its page. */
    @Test
    public void joinedGroupPickedWhileMembersShowOpensItsPage() {
        openGroups("bob");
        groups.showGroupMembers(1, "Dispatch");
        toast("Showing 3 members of Dispatch");
        List<Group> found = new ArrayList<>();
        groups.performSearch("NIGHT", found::addAll);
        waitUntil("search", () -> !found.isEmpty());
        groups.handleGroupSelection(found.get(0));
        waitUntil("group page", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof GroupPresentationFragment);
    }

    /** A group the user has left is gone from the cached list after the next load. */
    @Test
    public void leftGroupLeavesTheCache() {
        openGroups("bob");
        store().group(1).members.remove(2);
        openGroups("bob");
        waitUntil("the cache", () -> CacheManager.getInstance(context).getCachedGroups().blockingGet().size() == 1);
        assertEquals("Night Shift", CacheManager.getInstance(context).getCachedGroups().blockingGet().get(0).getName());
    }

    @Test
    public void createGroupFromSearchWithPin() {
        openGroups("dave");
        groups.handleGroupCreation("  Road Crew ");
        type(2, "12");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        toast("PIN must be exactly 4 digits");
        groups.handleGroupCreation("Road Crew");
        type(1, "Trucks");
        type(2, "4321");
        // Unlisted: the tap unchecks Listed and the group is created unlisted.
        List<RadioButton> visibility = views(dialogView(), RadioButton.class);
        visibility.get(1).performClick();
        assertFalse(visibility.get(0).isChecked());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("created", () -> store().groups.containsKey(4));
        Store.Group g = store().groups.get(4);
        assertEquals("Road Crew", g.name);
        assertEquals("4321", g.pin);
        assertFalse(g.isPublic);
        assertEquals("owner", g.members.get(4));
        waitUntil("listed", () -> list().getAdapter().getItemCount() == 2);
    }

    @Test
    public void defaultPttGroupToggles() {
        openGroups("alice");
        row("Dispatch").findViewById(R.id.layoutDefaultPTT).performClick();
        assertEquals("Set 'Dispatch' as default PTT group", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("default_ptt_group_id", -1));
        row("Dispatch").findViewById(R.id.layoutDefaultPTT).performClick();
        assertEquals("Removed 'Dispatch' as default PTT group", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicMemberListsForGroupsAndContacts() {
        openGroups("carol");
        groups.showGroupMembers(1, "Dispatch");
        toast("Showing 3 members of Dispatch");
        assertTrue(groups.isViewingMembers());
        assertTrue(withText(row("Bob Driver"), "Bob Driver") != null);
        groups.goBackToGroups();
        assertEquals(2, list().getAdapter().getItemCount());
        ContactsFragment contacts = new ContactsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, contacts).commitNow();
        RecyclerView rv = contacts.requireView().findViewById(R.id.recyclerViewContacts);
        waitUntil("contacts", () -> rv.getAdapter().getItemCount() == 2);
        contacts.loadGroupMembers(2, "Night Shift");
        toast("Failed to load group members");
        contacts.loadGroupMembers(1, "Dispatch");
        toast("Group: Dispatch (3 members)");
        assertEquals(3, rv.getAdapter().getItemCount());
    }
}

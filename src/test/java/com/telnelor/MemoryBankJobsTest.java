package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.backend.MemorySlotRoutes;
import standin.devices.StandInSpeaker;

/** Memory bank slots recorded, previewed, sent, renamed, deleted and synced. */
public class MemoryBankJobsTest extends PttJobsTest {

    @Test
    public void aRecordedSlotIsKeptOnTheServerAndSentToTheCurrentRecipient() throws Exception {
        openMain("alice");
        main.findViewById(R.id.buttonMemoryBank).performClick();
        Dialog bank = ShadowDialog.getLatestDialog();
        bank.findViewById(R.id.memorySlot1).performLongClick();
        Thread.sleep(1600);
        bank.findViewById(R.id.memorySlot1).performLongClick();
        await("the slot on the server", () -> slots().size() == 1 && slots().get(0).get("recording_url") != null);
        // a take too short to keep leaves the slot's recording in place
        bank.findViewById(R.id.memorySlot1).performLongClick();
        bank.findViewById(R.id.memorySlot1).performLongClick();

        bank.findViewById(R.id.memorySlot1).performClick();
        clickDialogItem("Play Preview");
        await("the preview", () -> StandInSpeaker.played().stream().anyMatch(p -> p.contains("memory_slot_1_")));

        bank.findViewById(R.id.memorySlot1).performClick();
        clickDialogItem("Send to Contact");
        assertEquals("Send to Contact", shownTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        tapRow(R.id.recyclerViewContacts, "Bob");
        bank.findViewById(R.id.buttonQuickSend).performClick();
        clickDialogItem("Slot 1 (");
        await("the clip sent to Bob", () -> messages().size() == 1);
        assertEquals(store().userByLogin("bob").id, messages().get(0).get("recipient_id"));
        byte[] uploaded = store().uploads.get(((String) slots().get(0).get("recording_url"))
                .replaceAll("^https://[^/]+", "")).data;
        assertArrayEquals(uploaded, (byte[]) messages().get(0).get("audio"));
        String clip = StandInSpeaker.played().stream().filter(p -> p.contains("memory_slot_1_")).findFirst().get();
        await("the send to finish", () -> StandInSpeaker.played().contains("raw/ptt_success"));
        assertTrue("the slot keeps its clip", new java.io.File(clip).exists());
    }

    @Test
    public void renamedAndDeletedSlotsStaySoAfterSync() throws Exception {
        openMain("alice");
        main.findViewById(R.id.buttonMemoryBank).performClick();
        Dialog bank = ShadowDialog.getLatestDialog();
        for (int slot : new int[] {R.id.memorySlot1, R.id.memorySlot2}) {
            bank.findViewById(slot).performLongClick();
            Thread.sleep(1600);
            bank.findViewById(slot).performLongClick();
        }
        await("both slots on the server", () -> slots().size() == 2);

        bank.findViewById(R.id.memorySlot1).performClick();
        clickDialogItem("Edit Title");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        views(edit.getWindow().getDecorView(), EditText.class).get(0).setText("Gate code");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bank.findViewById(R.id.memorySlot2).performClick();
        clickDialogItem("Delete Recording");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the server's slots", () -> slots().size() == 1 && "Gate code".equals(slots().get(0).get("title")));

        bank.findViewById(R.id.buttonCloseMemoryBank).performClick();
        main.findViewById(R.id.buttonMemoryBank).performClick();
        Thread.sleep(300); // the slots load from the server
        advance(100);
        Dialog reopened = ShadowDialog.getLatestDialog();
        reopened.findViewById(R.id.buttonQuickSend).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getAdapter().getCount());
        assertTrue(items.getAdapter().getItem(0).toString().startsWith("Slot 1 "));

        ShadowDialog.getLatestDialog().dismiss();
        reopened.findViewById(R.id.buttonClearAllMemory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("Clear All on the server", () -> slots().isEmpty());
    }

    private List<Map<String, Object>> slots() {
        return store().table(MemorySlotRoutes.SLOTS_TABLE).all();
    }

    private String shownTitle() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString();
    }
}

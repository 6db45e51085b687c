package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.activities.CreateSurveyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.backend.PollRoutes;

/** BRE-18 survey button, ACT-3 CreateSurveyActivity with AddSurveyFieldDialog (DLG-2): draft and publish. */
public class SurveyJobsTest extends BoardJobsBase {

    @Test
    public void surveyButtonOpensEditorThatSavesDraftsAndPublishes() {
        openBoardTab();
        click(R.id.layoutPollsIcon);
        click(R.id.buttonCreateSurvey);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateSurveyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("group_id", -1));
        CreateSurveyActivity editor = Robolectric.buildActivity(CreateSurveyActivity.class, open).setup().get();

        editor.findViewById(R.id.fabAddField).performClick();
        Dialog field = showing(ShadowDialog.getLatestDialog());
        ((Spinner) field.findViewById(R.id.spinnerFieldType)).setSelection(6);
        ((EditText) field.findViewById(R.id.editTextLabel)).setText("Preferred shift");
        ((EditText) field.findViewById(R.id.editTextOptions)).setText("Day");
        field.findViewById(R.id.buttonSave).performClick();
        assertEquals("Please provide at least 2 options",
                ((EditText) field.findViewById(R.id.editTextOptions)).getError().toString());
        ((EditText) field.findViewById(R.id.editTextOptions)).setText("Day, Night");
        field.findViewById(R.id.buttonSave).performClick();
        RecyclerView fields = editor.findViewById(R.id.recyclerViewFields);
        assertEquals("Preferred shift", text(row(fields, 0), R.id.textViewFieldLabel));

        editor.findViewById(R.id.buttonPublish).performClick();
        assertEquals("Title is required", ((EditText) editor.findViewById(R.id.editTextTitle)).getError().toString());
        editor.findViewById(R.id.buttonSaveDraft).performClick();
        assertToast("Failed to save survey");
        assertTrue(store().table(PollRoutes.SURVEYS_TABLE).all().isEmpty());

        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Rota wishes");
        editor.findViewById(R.id.buttonSaveDraft).performClick();
        assertToast("Survey saved as draft");
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Rota wishes");
        editor.findViewById(R.id.buttonPublish).performClick();
        assertToast("Survey published successfully!");
        assertTrue(editor.isFinishing());
        List<Map<String, Object>> surveys = store().table(PollRoutes.SURVEYS_TABLE).all();
        assertEquals("draft", surveys.get(0).get("status"));
        assertEquals("active", surveys.get(1).get("status"));
        assertEquals("Preferred shift", ((Map<?, ?>) ((List<?>) surveys.get(1).get("fields")).get(0)).get("label"));
        assertEquals(List.of("Day", "Night"), ((Map<?, ?>) ((List<?>) surveys.get(1).get("fields")).get(0)).get("options"));
    }
}

package com.telnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.CreateSurveyActivity;
import com.telnelor.activities.SurveyResponseActivity;
import com.telnelor.activities.SurveyResultsActivity;
import com.telnelor.activities.TestingChecklistActivity;
import com.telnelor.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.backend.PollRoutes;

/**
 * Survey button, CreateSurveyActivity with AddSurveyFieldDialog: draft and
 * publish; answering a survey and seeing its responses, from the testing checklist's entries.
 */
public class SurveyJobsTest extends BoardJobsBase {

    /** Carol's published survey of Dispatch: a required text field and a PDF field. */
    private void publishSurvey() {
        as("carol", "POST", "surveys_simple.php", "{\"group_id\":1,\"title\":\"Rota wishes\",\"status\":\"active\",\"fields\":["
                + "{\"type\":\"text\",\"label\":\"Preferred shift\",\"required\":true},"
                + "{\"type\":\"file\",\"label\":\"Licence scan\",\"allowed_file_types\":[\"pdf\"]}]}");
    }

    /** Profile tab, Testing Checklist, the entry's Go button, as a tester taps them: the screen it opens. */
    private <A extends Activity> A checklistEntry(String entry, Class<A> screen) {
        ((BottomNavigationView) find(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        waitUntil("profile", () -> current() instanceof ProfileFragment && current().getView() != null);
        click(R.id.testingChecklistButton);
        Activity checklist = started(TestingChecklistActivity.class);
        checklist.findViewById(R.id.btnExpandAll).performClick();
        View name = withText(row(checklist.findViewById(R.id.recyclerView), entry), entry);
        ((View) name.getParent().getParent()).findViewById(R.id.btnGo).performClick();
        return started(screen);
    }

    /** The screen the app started next, which must be of this class, opened with the app's intent. */
    private static <A extends Activity> A started(Class<A> screen) {
        Intent open = nextStarted();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    @Test
    public void checklistEntryAnswersAPickedSurveyWithAFile() {
        publishSurvey();
        startMain();
        Activity form = checklistEntry("Complete and submit survey", SurveyResponseActivity.class);
        waitUntil("the surveys", () -> dialogItems().contains("Rota wishes"));
        clickDialogItem("Rota wishes");
        RecyclerView fields = form.findViewById(R.id.recyclerViewFields);
        waitUntil("the fields", () -> count(fields) == 2);
        views(row(fields, 0), EditText.class).get(0).setText("Nights");
        withText(row(fields, 1), "Select File").performClick();
        answer(form, new Intent().setData(pickedFile("licence.pdf", PDF)));
        form.findViewById(R.id.buttonSubmit).performClick();
        assertToast("Response submitted");
        List<?> answers = (List<?>) store().table(PollRoutes.SURVEY_RESPONSES_TABLE).find("user_id", 1).get("field_responses");
        assertEquals("Nights", ((Map<?, ?>) answers.get(0)).get("value"));
        assertEquals("licence.pdf", ((Map<?, ?>) answers.get(1)).get("file_original_name"));
        assertArrayEquals(PDF, download((String) store().table(PollRoutes.SURVEY_FILES_TABLE).find("user_id", 1).get("file_url")));
    }

    @Test
    public void checklistEntryListsTheResponsesOfAPickedSurvey() {
        publishSurvey();
        as("bob", "POST", "surveys/respond/1", "{\"responses\":[{\"field_id\":1,\"value\":\"Nights\"}]}");
        startMain();
        Activity results = checklistEntry("View poll results", SurveyResultsActivity.class);
        waitUntil("the surveys", () -> dialogItems().contains("Rota wishes"));
        clickDialogItem("Rota wishes");
        RecyclerView list = results.findViewById(R.id.recyclerViewResponses);
        waitUntil("the responses", () -> count(list) == 1);
        assertEquals("1 response", text(results.getWindow().getDecorView(), R.id.textViewResponseCount));
        assertEquals("Bob Driver", text(row(list, 0), R.id.textViewRespondent));
        assertEquals("Preferred shift", text(row(list, 0), R.id.textViewFieldLabel));
        assertEquals("Nights", text(row(list, 0), R.id.textViewFieldValue));
    }

    /** Answers stay through a rebind of their rows: both ticked options are sent, and one shift stays picked. */
    @Test
    public void answersStayThroughARebindOfTheirRows() {
        as("carol", "POST", "surveys_simple.php", "{\"group_id\":1,\"title\":\"Kit check\",\"status\":\"active\",\"fields\":["
                + "{\"type\":\"checkbox\",\"label\":\"Kit\",\"options\":[\"Radio\",\"Torch\"]},"
                + "{\"type\":\"radio\",\"label\":\"Shift\",\"options\":[\"Day\",\"Night\"]}]}");
        signIn("alice");
        Activity form = Robolectric.buildActivity(SurveyResponseActivity.class,
                new Intent(context, SurveyResponseActivity.class).putExtra("survey_id", 1)).setup().get();
        RecyclerView fields = form.findViewById(R.id.recyclerViewFields);
        waitUntil("the fields", () -> count(fields) == 2);
        views(row(fields, 0), CheckBox.class).get(0).performClick();
        views(row(fields, 1), RadioButton.class).get(0).performClick();
        fields.getAdapter().notifyItemRangeChanged(0, 2);
        views(row(fields, 0), CheckBox.class).get(1).performClick();
        List<RadioButton> shifts = views(row(fields, 1), RadioButton.class);
        assertTrue(shifts.get(0).isChecked());
        shifts.get(1).performClick();
        assertEquals(List.of(false, true), List.of(shifts.get(0).isChecked(), shifts.get(1).isChecked()));
        form.findViewById(R.id.buttonSubmit).performClick();
        assertToast("Response submitted");
        List<?> answers = (List<?>) store().table(PollRoutes.SURVEY_RESPONSES_TABLE).find("user_id", 1).get("field_responses");
        assertEquals("[\"Radio\",\"Torch\"]", ((Map<?, ?>) answers.get(0)).get("value"));
        assertEquals("Night", ((Map<?, ?>) answers.get(1)).get("value"));
    }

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

    private static final byte[] PDF = "%PDF-1.4 licence".getBytes();
}

package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.telnelor.activities.SecuritySettingsActivity;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.utils.WhisperManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import standin.backend.AccountRoutes;

/**
 * Settings' security card opens SecuritySettingsActivity, whose Whisper switches
 * reach the server (PreferencesSync), the message sender (WhisperManager) and the contacts' security
 * bar.
 */
public class SecuritySettingsJobsTest extends PeopleScreens {

    private Map<String, Object> serverFlags() {
        return store().table(AccountRoutes.CLIENT_HEALTH_TABLE).find("user_id", 2);
    }

    private boolean serverHas(String key, boolean value) {
        Map<String, Object> row = serverFlags();
        return row != null && Boolean.valueOf(value).equals(row.get(key));
    }

    @Test
    public void whisperSwitchesReachServerSenderAndContactsBar() {
        openMain("bob");
        main.findViewById(R.id.buttonSettings).performClick();
        waitUntil("settings", () -> current() instanceof SettingsFragment && current().getView() != null);
        click(current().getView(), R.id.cardSecurity);
        Intent intent = nextStarted();
        assertEquals(SecuritySettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity security = Robolectric.buildActivity(SecuritySettingsActivity.class, intent).setup().get();
        CompoundButton rsa = security.findViewById(R.id.switchRSAEncryption);

        rsa.performClick();
        toastSays("Whisper RSA Mode Enabled");
        waitUntil("RSA on the server", () -> serverHas("whisper_rsa_enabled", true));

        security.findViewById(R.id.switchSignalProtocol).performClick();
        assertFalse(rsa.isChecked());
        assertTrue(((CompoundButton) security.findViewById(R.id.switchEphemeralMessages)).isChecked());
        waitUntil("Signal mode on the server", () -> serverHas("whisper_rsa_enabled", false)
                && serverHas("whisper_signal_enabled", true) && serverHas("whisper_ephemeral_messages_enabled", true)
                && serverHas("whisper_metadata_protection_enabled", true));
        assertTrue(WhisperManager.getInstance(context).shouldWhisperMessage(false));
        settle(); // the switch's own sync of the same key may still be on its way; a user taps later

        security.findViewById(R.id.switchEphemeralMessages).performClick();
        waitUntil("ephemeral off on the server", () -> serverHas("whisper_ephemeral_messages_enabled", false));
        assertFalse(WhisperManager.getInstance(context).shouldWhisperMessage(false));

        ContactsFragment contacts = new ContactsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, contacts).commitNow();
        View bar = contacts.getView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iconSignalProtocolContacts).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iconMetadataProtectionContacts).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.iconE2EEncryptionContacts).getVisibility());
    }
}

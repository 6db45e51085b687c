/*
 * Forwards a dialog button click to GroupsFragment.onCreateGroupConfirmed, together with the group
 * name, description, listed radio button and PIN fields captured when the listener was built. The
 * dialog and the button index are passed on unchanged, so the fragment reads the fields and
 * decides what to do at click time.
 */
package com.telnelor.fragments;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

public final class CreateGroupClickListener implements DialogInterface.OnClickListener {
    public final GroupsFragment fragment;
    public final EditText groupNameInput;
    public final EditText groupDescInput;
    public final RadioButton listedRadio;
    public final EditText pinInput;

    public CreateGroupClickListener(GroupsFragment groupsFragment, EditText groupNameInput, EditText groupDescInput, RadioButton listedRadio, EditText pinInput) {
        this.fragment = groupsFragment;
        this.groupNameInput = groupNameInput;
        this.groupDescInput = groupDescInput;
        this.listedRadio = listedRadio;
        this.pinInput = pinInput;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.onCreateGroupConfirmed(this.groupNameInput, this.groupDescInput, this.listedRadio, this.pinInput, dialog, which);
    }
}

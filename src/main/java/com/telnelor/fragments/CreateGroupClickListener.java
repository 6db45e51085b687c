package com.telnelor.fragments;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Dialog button listener that passes the dialog's inputs to the fragment when the button is
 * pressed.
 */
public final class CreateGroupClickListener implements DialogInterface.OnClickListener {
    public final GroupsFragment fragment;
    public final EditText editText1;
    public final EditText editText2;
    public final RadioButton radioButton;
    public final EditText editText3;

    public CreateGroupClickListener(GroupsFragment groupsFragment, EditText editText, EditText editText2, RadioButton radioButton, EditText editText3) {
        this.fragment = groupsFragment;
        this.editText1 = editText;
        this.editText2 = editText2;
        this.radioButton = radioButton;
        this.editText3 = editText3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.onCreateGroupConfirmed(this.editText1, this.editText2, this.radioButton, this.editText3, dialogInterface, i);
    }
}

/*
 * Shows a dialog that asks for a folder name and passes the typed text to the hosting list
 * activity when OK is pressed. The host is captured in onAttach, the dialog is built in
 * onCreateDialog, and the text is read only on the positive click.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class CreateFolderDialogFragment extends DialogFragment {
	private AlertDialog.Builder builder;
	private PurePlayerMainList activity;
	private LayoutInflater inflater;
	private EditText folder_name;
	/**
	 * Holds the last name confirmed with OK.
	 */
	private CharSequence folder;
	private View viewHierarchy;

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast ties this fragment to that activity, so any other host throws a
		// ClassCastException at attach.
		this.activity = (PurePlayerMainList) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		builder = new AlertDialog.Builder(getActivity(),R.style.DialogBackground);
		inflater = getActivity().getLayoutInflater();
		// No parent is given because setView places the layout inside the dialog.
		viewHierarchy = inflater.inflate(R.layout.dialog_folder,null);
		folder_name = (EditText) viewHierarchy.findViewById(R.id.editUrlText); 
		builder.setTitle(R.string.enter_name).setIcon(R.drawable.ic_menu_archive).setView(viewHierarchy).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which){
				 // The text is read at click time and forwarded untrimmed, with no check for an
				 // empty name.
				 folder = folder_name.getText().toString();
				 activity.setFolder(folder);
			}
		})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which){}
		});
		return builder.create();
	}
}

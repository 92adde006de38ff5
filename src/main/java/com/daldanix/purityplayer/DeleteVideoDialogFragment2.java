/*
 * Shows a delete confirmation dialog with a title, a delete button and a cancel button. Confirming
 * passes the FolderActivity captured in onAttach to delete, which by default calls the activity's
 * delete. A subclass changes the title by setting dialog_title before onCreateDialog reads it, and
 * changes the action by overriding delete.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DeleteVideoDialogFragment2 extends DialogFragment{
	private FolderActivity activity;
	/**
	 * Protected so that a subclass constructor can replace it before onCreateDialog builds the
	 * dialog.
	 */
	protected int dialog_title = R.string.dialog_delete_video;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if any activity other than FolderActivity hosts this
		// dialog.
		this.activity = (FolderActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialog_title).setIcon(R.drawable.ic_delete).setPositiveButton(R.string.delete_video, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				delete(activity);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		return builder.create();
	}

	/**
	 * This is the hook that the positive button calls; subclasses override it to run a different
	 * activity action.
	 */
	protected void delete(FolderActivity activity) {
		activity.delete();
	}
}

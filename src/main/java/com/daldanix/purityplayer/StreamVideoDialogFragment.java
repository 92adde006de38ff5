/*
 * Shows a dialog with a single URL field and, on OK, passes the entered text to the host list
 * activity's setVideoStream. The host is captured in onAttach, which runs before onCreateDialog,
 * so it is available when OK is pressed. Unlike the rename dialog, it reads no arguments. Cancel
 * only dismisses the dialog.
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

public class StreamVideoDialogFragment extends DialogFragment {

	private AlertDialog.Builder builder;
	private LayoutInflater inflater;
	
	private EditText url_stream;
	
	private View viewHierarchy;
	
	private PurePlayerMainList activity;
	private String url;
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a PurePlayerMainList can host this fragment; any other activity makes the cast
		// throw ClassCastException.
		this.activity = (PurePlayerMainList) activity;
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = new AlertDialog.Builder(getActivity(), R.style.DialogBackground);
		inflater = getActivity().getLayoutInflater();
		viewHierarchy = inflater.inflate(R.layout.dialog_stream, null);
		url_stream = (EditText) viewHierarchy.findViewById(R.id.editUrlText);
		
		builder.setTitle(R.string.enter_url)
		.setIcon(R.drawable.ic_menu_upload)
		.setView(viewHierarchy)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Passed on exactly as typed, with no trimming or checks; an empty field yields an
				// empty string.
				url = url_stream.getText().toString();
				activity.setVideoStream(url);
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		return builder.create();
	}	
}

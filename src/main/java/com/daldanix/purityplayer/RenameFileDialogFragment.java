/*
 * Shows a dialog with one text field and, on OK, hands the typed text to the host list activity's
 * setFile along with the duration, url and id passed in through the fragment's arguments. The host
 * is captured in onAttach, which Android calls before onCreateDialog, so it is set by the time a
 * button can be pressed. The caller must supply the arguments bundle before the dialog is shown.
 * Cancel does nothing beyond the dismissal that AlertDialog buttons already perform.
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

public class RenameFileDialogFragment extends DialogFragment {

	private AlertDialog.Builder builder;
	private LayoutInflater inflater;
	
	private EditText file_name;
	
	private View viewHierarchy;
	
	private String duration;
	private String url;
	
	private PurePlayerMainList activity;
	private CharSequence new_file;
	
	private String video_id;
	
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
		// The cast ties this fragment to PurePlayerMainList: attaching it to any other activity
		// throws ClassCastException here.
		this.activity = (PurePlayerMainList) activity;
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = new AlertDialog.Builder(getActivity(), R.style.DialogBackground);
		inflater = getActivity().getLayoutInflater();
		viewHierarchy = inflater.inflate(R.layout.dialog_file, null);
		file_name = (EditText) viewHierarchy.findViewById(R.id.editUrlText);
		
		// Keys must match the caller's exactly: the first uses an underscore and the other two
		// contain spaces. A missing key yields null, which is passed on unchanged to setFile.
		Bundle bundle = getArguments();
		duration = bundle.getString("video_duration");
		url = bundle.getString("video url");
		video_id = bundle.getString("video id");
		
		builder.setTitle(R.string.enter_file_name)
		.setIcon(R.drawable.ic_menu_archive)
		.setView(viewHierarchy)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Read at click time, so the last text typed before OK is what gets used. An empty
				// field gives an empty string.
				new_file = file_name.getText().toString();
				// The same text goes in twice, once as a CharSequence and once as a String; the
				// cast holds because toString returns a String.
				activity.setFile(new_file, (String) new_file, duration, url, video_id);

				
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

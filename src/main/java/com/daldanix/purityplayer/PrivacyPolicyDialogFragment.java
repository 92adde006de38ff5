/*
 * Shows the privacy policy as an AlertDialog that wraps an inflated layout, with the policy text
 * drawn in white and an OK button that only closes the dialog. onAttach keeps the host activity as
 * a PurePlayerMainList; onCreateDialog builds the dialog from the host's inflater and the
 * DialogBackground style.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PrivacyPolicyDialogFragment extends DialogFragment {
	private AlertDialog.Builder builder;
	private LayoutInflater inflater;
	private String file_operation_commend;
	private View viewHierarchy;
	private PurePlayerMainList activity;
	
	public void onActivityCreated(Bundle saveInstanceState){
		super.onActivityCreated(saveInstanceState);
		
	}
	
	public void onAttach(Activity activityPurePlayer){
		super.onAttach(activityPurePlayer);
		// The host must be a PurePlayerMainList; any other activity makes this cast throw
		// ClassCastException.
		this.activity = (PurePlayerMainList) activityPurePlayer;
		
	}
@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		builder = new AlertDialog.Builder(getActivity(),R.style.DialogBackground);
		// getActivity() -> Return the Activity this fragment is currently associated with.
		inflater = getActivity().getLayoutInflater(); // Gets a LayoutInflater instance related to this activity Window.
		// Inflated with no parent, because the builder places the view inside the dialog itself.
		viewHierarchy = inflater.inflate(R.layout.dialog_privacypolicy,null); //Inflate in View
		TextView privacyTextView = (TextView) viewHierarchy.findViewById(R.id.privacytextview);
		privacyTextView.setTextColor(Color.parseColor("#FFFFFF"));
		
		builder.setTitle(R.string.privacy)
				.setIcon(R.drawable.ic_launcher)
				.setView(viewHierarchy)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,int id) {
								// OK only closes the dialog
							}
						});
		// A positive button with an empty listener still dismisses the dialog, as AlertDialog does
		// by default.
		return builder.create();
	}
}

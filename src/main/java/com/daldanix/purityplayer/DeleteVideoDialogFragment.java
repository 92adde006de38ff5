/*
 * Confirms the deletion of a video and hands the host's delete method the link stored under
 * "delete_link" in the fragment arguments. It also holds a background task that loads two
 * serialized maps from private app storage and removes the link's entry from both. One map holds
 * history start times and the other holds per-link video info. The task then writes the info map
 * back, deletes the file at that path and asks the host to broadcast. Reading must finish before
 * writing, because the write saves whatever map the read left in the field.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DeleteVideoDialogFragment extends DialogFragment{
	private PurePlayerMainList activity;
	private Bundle bundle;
	private String uri;
	private FileInputStream inputHistoryFileStream;
	private FileInputStream inputListFileStream;
	private FileOutputStream outputListFileStream;
	private HashMap<String, ArrayList<String>> url_video_info_list;
	private HashMap<String, Integer> history_to_startTime_list;
	private String historyTimeFile = "historyTime.txt";
	private String video_info = "videoinfofile.txt";
	private ObjectOutputStream listOutput;
	private ObjectInputStream historyInput;
	private ObjectInputStream listInput;
	
	/**
	 * A callback contract the host can implement, in which the positive click carries the link to
	 * delete and the negative click carries the dialog itself.
	 */
	public interface DeleteDialogListener{
		public void onDeleteDialogPositiveClick(String uridel);
		public void onDeleteDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (PurePlayerMainList) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_delete_video).setIcon(R.drawable.ic_delete).setPositiveButton(R.string.delete_video, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The arguments are fetched on click, so the caller must set "delete_link" before
				// the user confirms. The value is also kept in uri for the task.
				bundle = getArguments();
				uri = bundle.getString("delete_link");
				activity.delete(uri);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		return builder.create();
	}
	private void writeArrayList(){
		try {
			// MODE_PRIVATE replaces the file's earlier contents, so the whole map is rewritten
			// each time.
			outputListFileStream = this.getActivity().openFileOutput(video_info, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e3) {
		}
		try {
			listOutput = new ObjectOutputStream(outputListFileStream);
		} catch (IOException e2) {
		}
		try {
			listOutput.writeObject(url_video_info_list);
		} catch (IOException e1){}
		try {
			listOutput.close();
			outputListFileStream.close();
		} catch (IOException e) {
		}
	}
	private void readArrayList(){
		try {
			inputHistoryFileStream = getActivity().openFileInput(historyTimeFile);
			inputListFileStream = getActivity().openFileInput(video_info);
		
			try {
				historyInput = new ObjectInputStream(inputHistoryFileStream);
				listInput = new ObjectInputStream(inputListFileStream);
			} catch (IOException e) {}
			try {
				history_to_startTime_list = (HashMap<String, Integer>) historyInput.readObject();
				url_video_info_list = (HashMap<String, ArrayList<String>>) listInput.readObject();
				// Both maps are keyed by the link, so removing uri drops its saved start time and
				// its info list. A missing key leaves a map unchanged.
				history_to_startTime_list.remove(uri);
				url_video_info_list.remove(uri);
			} catch (ClassNotFoundException | IOException e){}
		try {
			historyInput.close();
			listInput.close();
			}catch (IOException e) {
		}
			try {
				inputHistoryFileStream.close();
				inputListFileStream.close();
			} catch (IOException e) {
			}
		}catch (FileNotFoundException e) {
			history_to_startTime_list = new HashMap<String, Integer>();
			url_video_info_list = new HashMap<String, ArrayList<String>>();
		}
	}
	private class ReadWriteDataTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the main thread, and the write, the file deletion and the broadcast
			// follow in onPostExecute on the main thread once reading is done.
			readArrayList();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			writeArrayList();
			// The link is treated as a local file path, and File.delete returns false rather than
			// throwing when nothing is there.
			new File(uri).delete();
			activity.broadcast();
		}
	}
}

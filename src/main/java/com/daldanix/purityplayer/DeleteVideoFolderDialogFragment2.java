/*
 * Reuses the delete dialog for a folder: it swaps in the folder title and calls deleteFolderAction
 * on confirm.
 */
package com.daldanix.purityplayer;

public class DeleteVideoFolderDialogFragment2 extends DeleteVideoDialogFragment2{

	public DeleteVideoFolderDialogFragment2() {
		dialog_title = R.string.dialog_delete_folder;
	}

	@Override
	protected void delete(FolderActivity activity) {
		activity.deleteFolderAction();
	}
}

/*
 * Fills each row of a list of VideoItem entries with its path, title, duration, id and a thumbnail
 * made from the video file. Rows are inflated only when the list gives no recycled view, and each
 * row's title view is handed to the hosting FolderActivity for clicks and its context menu.
 */
package com.daldanix.purityplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoItemAdapter extends ArrayAdapter<VideoItem> {

	private ArrayList<VideoItem> video;
	private FolderActivity fa;
	private BitmapFactory.Options options;
	private ContentResolver crThumb;
	private Bitmap curThumb;

	public VideoItemAdapter(Context context, int textViewResourceId,
			ArrayList<VideoItem> video) {
		super(context, textViewResourceId, video);
		// The context must be a FolderActivity, or this cast throws ClassCastException.
		this.fa = (FolderActivity) context;
		this.video = video;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.favourite_video_list_row, null);

		}

		// A null entry leaves the row with whatever content it already holds.
		VideoItem i = video.get(position);

		if (i != null) {
			TextView view_data_url = (TextView) v.findViewById(R.id.data_url);
			TextView view_name = (TextView) v.findViewById(R.id.title);
			TextView view_duration = (TextView) v.findViewById(R.id.duration);
			TextView view_id = (TextView) v.findViewById(R.id.video_id);
			ImageView view_thumb = (ImageView) v.findViewById(R.id.video_img);

			// Registered on every bind, including recycled rows, so FolderActivity receives title
			// taps and long presses.
			fa.registerForContextMenu(view_name);
			view_name.setOnClickListener(fa);

			if (view_data_url != null) {
				view_data_url.setText(i.getPath());
			}

			if (view_name != null) {
				view_name.setText(i.getTitle());
			}

			if (view_duration != null) {
				view_duration.setText(i.getDuration());
			}

			if (view_id != null) {
				view_id.setText(i.getId());
			}

			if (view_thumb != null) {

				crThumb = fa.getContentResolver();

				options = new BitmapFactory.Options();

				options.outHeight = 75;
				options.outWidth = 133;

				// Decodes a frame from the file at the row's path each time the row is bound; a
				// null result, as when no frame can be read, falls back to the default drawable.
				curThumb = ThumbnailUtils.createVideoThumbnail(i.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

				if (curThumb != null) {

					view_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
					view_thumb.setImageBitmap(curThumb);

				} else {

					view_thumb.setImageResource(R.drawable.movie_thumb);

				}

			}

		}

		return v;
	}

}

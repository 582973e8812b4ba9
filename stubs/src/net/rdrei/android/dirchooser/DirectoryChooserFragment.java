// Stand-in for the directory chooser library, in the form the app calls: a dialog listing the
// folders under the current one, going up and down, creating the named folder, and reporting
// the chosen folder or the cancel to the activity.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment {
	private static final String ARG_NEW_DIRECTORY_NAME = "NEW_DIRECTORY_NAME";
	private static final String ARG_INITIAL_DIRECTORY = "INITIAL_DIRECTORY";
	private static final String UP = "..";

	public interface OnFragmentInteractionListener {
		void onSelectDirectory(String path);

		void onCancelChooser();
	}

	private OnFragmentInteractionListener listener;
	private File current;
	private String newDirectoryName;
	private ArrayAdapter<String> entries;
	private AlertDialog dialog;

	public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
		DirectoryChooserFragment fragment = new DirectoryChooserFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
		args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (OnFragmentInteractionListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		newDirectoryName = getArguments().getString(ARG_NEW_DIRECTORY_NAME);
		current = new File(getArguments().getString(ARG_INITIAL_DIRECTORY));
		while (!current.isDirectory() && current.getParentFile() != null) {
			current = current.getParentFile();
		}
		entries = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(getActivity());
		list.setAdapter(entries);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				String name = entries.getItem(position);
				changeDirectory(UP.equals(name) ? current.getParentFile() : new File(current, name));
			}
		});
		dialog = new AlertDialog.Builder(getActivity()).setTitle(current.getAbsolutePath()).setView(list)
				.setPositiveButton("Select", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onSelectDirectory(current.getAbsolutePath());
					}
				})
				.setNeutralButton("New folder", null)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onCancelChooser();
					}
				}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Creating the folder keeps the dialog open and enters the new folder.
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						// The folder is made at once with no confirmation, while the library first
						// asks in a dialog.
						File created = new File(current, newDirectoryName);
						if (created.isDirectory() || created.mkdirs()) {
							changeDirectory(created);
						}
					}
				});
			}
		});
		changeDirectory(current);
		return dialog;
	}

	private void changeDirectory(File dir) {
		if (dir == null || !dir.isDirectory()) return;
		current = dir;
		dialog.setTitle(dir.getAbsolutePath());
		List<String> names = new ArrayList<String>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) names.add(child.getName());
			}
		}
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		entries.clear();
		if (dir.getParentFile() != null) entries.add(UP);
		entries.addAll(sorted);
	}

	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		listener.onCancelChooser();
	}
}

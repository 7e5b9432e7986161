/*
 * Lets the user walk the folder tree and pick a folder. Each step up or down dismisses the current
 * dialog and shows a new instance built by newInstance, so the folder always travels through the
 * arguments. Only Ok and Cancel end the walk, through the listener taken in onAttach. The host
 * activity must implement OnFragmentInteractionListener, or onAttach throws ClassCastException.
 */
package ru.draralix.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog to pick a folder: it lists the subfolders of the current one, ".." goes up, and Ok
 * hands the current folder to the activity, which implements OnFragmentInteractionListener.
 */
public class DirectoryChooserFragment extends DialogFragment {

	private static final String ARG_INITIAL_PATH = "initialPath";

	public interface OnFragmentInteractionListener {
		void onSelectDirectory(DirectoryChooserFragment chooserFragment, String path);

		void onCancelChooser(DirectoryChooserFragment chooserFragment);
	}

	/**
	 * The folder the dialog shows. It is null until the first onCreateDialog, which fills it from
	 * the arguments.
	 */
	private File current;
	private OnFragmentInteractionListener listener;

	public static DirectoryChooserFragment newInstance(String initialPath) {
		DirectoryChooserFragment fragment = new DirectoryChooserFragment();
		Bundle args = new Bundle();
		args.putString(ARG_INITIAL_PATH, initialPath);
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
		// Null only on the first build; a rebuilt dialog keeps the folder it already shows.
		if (current == null)
			current = new File(getArguments().getString(ARG_INITIAL_PATH));
		final List<File> subfolders = new ArrayList<File>();
		// Keeps only subfolders that are not hidden; plain files never appear in the list.
		File[] dirs = current.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && !file.isHidden();
			}
		});
		// listFiles returns null for a folder that cannot be read. The list then holds only ".."
		// (or nothing at the root), and Ok still works.
		if (dirs != null) {
			// Files compare by their path names, so the rows come in path order.
			Arrays.sort(dirs);
			subfolders.addAll(Arrays.asList(dirs));
		}
		List<String> names = new ArrayList<String>();
		// The ".." row exists only when there is a parent, and then it takes position 0 and shifts
		// every subfolder down by one.
		if (current.getParentFile() != null)
			names.add("..");
		for (File dir : subfolders)
			names.add(dir.getName());
		final boolean hasParent = current.getParentFile() != null;
		return new AlertDialog.Builder(getActivity()).setTitle(current.getAbsolutePath())
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With a parent, which 0 goes up and which 3 picks subfolders.get(2); at
						// the root, which 3 picks subfolders.get(3).
						current = hasParent && which == 0 ? current.getParentFile()
								: subfolders.get(hasParent ? which - 1 : which);
						dismiss();
						// The next dialog gets the new folder through its arguments, because its
						// own current field starts out null.
						DirectoryChooserFragment next = newInstance(current.getAbsolutePath());
						next.show(getFragmentManager(), null);
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hands back the folder now on screen; the AlertDialog button closes the
						// dialog itself.
						listener.onSelectDirectory(DirectoryChooserFragment.this, current.getAbsolutePath());
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hands this fragment back so the activity can tell which chooser was
						// cancelled.
						listener.onCancelChooser(DirectoryChooserFragment.this);
					}
				}).create();
	}
}

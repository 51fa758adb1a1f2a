/*
 * Stand-in for the file chooser library's activity (outside code that no registry serves). It
 * lists the folders of the "rootpath" folder and its files whose names match
 * "regex_filename_filter", opens a folder (".." the parent) when one is tapped, and returns a
 * tapped file as the result's data, a file Uri.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends ListActivity {

	private File folder;
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = getIntent().getStringExtra("regex_filename_filter");
		show((File) getIntent().getParcelableExtra("rootpath"));
	}

	private void show(File dir) {
		folder = dir;
		setTitle(dir.getPath());
		List<String> folders = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		File[] children = dir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					folders.add(child.getName() + "/");
				} else if (filter == null || child.getName().matches(filter)) {
					files.add(child.getName());
				}
			}
		}
		if (dir.getParentFile() != null) {
			folders.add(0, "..");
		}
		folders.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String name = (String) list.getItemAtPosition(position);
		File chosen = name.equals("..") ? folder.getParentFile() : new File(folder, name);
		if (chosen.isDirectory()) {
			show(chosen);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
			finish();
		}
	}
}

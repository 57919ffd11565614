/*
 * Exports on the button: it refreshes the logbook, writes a header and one CSV row per log to
 * logbook.csv in the app's external files directory, then shows either the count and path or the
 * I/O error message in the result text.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the whole logbook as a CSV file (number, date, title, type, depth in m, time in min,
 * site) to the app's files and tells where.
 */
public class LogbookExportFragment extends Fragment {
	private TextView result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_logbook_export, container, false);
		result = (TextView) view.findViewById(R.id.text_export_result);
		view.findViewById(R.id.button_export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				export();
			}
		});
		return view;
	}

	/**
	 * Wraps a field in double quotes and doubles any quote inside, so commas and quotes in a title
	 * stay in one field; null gives an empty quoted field.
	 */
	private static String quote(String text) {
		return "\"" + (text != null ? text.replace("\"", "\"\"") : "") + "\"";
	}

	private void export() {
		// Refreshed before getLogbook so the rows come from the refreshed list.
		DiveLogManager.refresh(getActivity());
		List<DiveLogHeader> logs = DiveLogManager.getLogbook();
		// Same name each time; FileWriter without append truncates, so a new export replaces the
		// previous file.
		File file = new File(getActivity().getExternalFilesDir(null), "logbook.csv");
		try {
			Writer out = new FileWriter(file);
			out.write("number,date,title,type,max_depth_m,dive_time_min,site\n");
			for (DiveLogHeader log : logs) {
				DiveLogUserData details = log.getUserData();
				// Depth is written as stored, in metres, whatever units the screen shows; dive
				// time is divided by 60 and rounded, e.g. 2700 gives 45.
				out.write(details.getLogNumber() + "," + details.getStartDate().formatPattern(DiveLogUserData.DATE_FORMAT)
						+ "," + quote(details.getTitle()) + "," + log.getType() + "," + log.getProfile().getMaxDepth()
						+ "," + Math.round(log.getProfile().getDiveTime() / 60) + "," + quote(details.getSiteRef().getSiteName()) + "\n");
			}
			out.close();
			// The format gets the number of rows written and the file's path.
			result.setText(getString(R.string.format_export_done, logs.size(), file.getPath()));
		} catch (IOException e) {
			result.setText(e.getMessage());
		}
	}
}

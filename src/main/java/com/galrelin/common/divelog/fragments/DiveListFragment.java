/*
 * Rebuilds the list on every resume. The local logs come first from DiveLogStore under the saved
 * filter. When the source is not Local and a user is logged in, server pages are then fetched one
 * after another through accountProvider and appended. A generation counter ties each chain of page
 * requests to the refresh that started it, so late replies are ignored. A tapped log goes to the
 * log screen through DiveLogCompoundActivity.pendingHeader, and the menu screens get only the
 * units extra of this activity's intent.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DefaultGearSettingsActivity;
import com.galrelin.common.divelog.activities.DiveFilterPreferenceActivity;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.LogbookExportActivity;
import com.galrelin.common.divelog.activities.LogbookStatsActivity;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.comm.DiveLogResponse;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The logbook: the stored logs as the filter orders them, then, when the filter asks for them
 * and a user is logged in, the server's logs page by page. A log opens in the log screen.
 */
public class DiveListFragment extends Fragment {
	/**
	 * Takes effect only if set before onCreateView, which hands it to the button.
	 */
	private View.OnClickListener loginClickListener;
	/**
	 * The adapter's backing list; it is cleared and refilled in place rather than replaced.
	 */
	private final List<DiveLogHeader> logs = new ArrayList<DiveLogHeader>();
	private ArrayAdapter<DiveLogHeader> adapter;
	private Button loginButton;
	private TextView emptyLabel;
	private LogUnits units;
	/** Counts refreshes, so that server pages of an earlier one are dropped. */
	private int generation;

	public void setLoginClickListener(View.OnClickListener listener) {
		loginClickListener = listener;
	}

	/**
	 * Only the units extra is passed on to the screens opened from the menu.
	 */
	private Intent intentFor(Class<?> activityClass) {
		Intent intent = new Intent(getActivity(), activityClass);
		Intent own = getActivity().getIntent();
		if (own.hasExtra(LogUnits.EXTRA_METRIC)) {
			intent.putExtra(LogUnits.EXTRA_METRIC, own.getStringExtra(LogUnits.EXTRA_METRIC));
		}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dive_list, container, false);
		units = new LogUnits(getActivity());
		loginButton = (Button) view.findViewById(R.id.button_login);
		loginButton.setOnClickListener(loginClickListener);
		emptyLabel = (TextView) view.findViewById(R.id.label_no_logs);
		adapter = new ArrayAdapter<DiveLogHeader>(getActivity(), R.layout.item_dive_log, logs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.item_dive_log, parent, false);
				DiveLogHeader header = getItem(position);
				DiveLogUserData details = header.getUserData();
				String title = StreamUtils.isEmpty(details.getTitle()) ? getString(R.string.log_untitled) : details.getTitle();
				// Logs owned by someone else get the owner appended to the title.
				if (header.isForeign()) title = getString(R.string.format_log_owner, title, header.getOwner());
				((TextView) item.findViewById(R.id.text_log_title)).setText(title);
				((TextView) item.findViewById(R.id.text_log_info)).setText(getString(R.string.format_log_info,
						details.getStartDate().formatPattern("yyyy-MM-dd HH:mm"),
						units.depthText(header.getProfile().getMaxDepth()),
						(int) (header.getProfile().getDiveTime() / 60)));
				return item;
			}
		};
		ListView list = (ListView) view.findViewById(R.id.list_logs);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Indexes the same list the adapter shows, server logs included.
				DiveLogCompoundActivity.pendingHeader = logs.get(position);
				startActivity(intentFor(DiveLogCompoundActivity.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so new settings from the filter screen take effect on return.
		refresh();
	}

	/**
	 * Reads the list again. Before the view exists this does nothing: onResume reads it then.
	 */
	public void refresh() {
		// adapter is null until onCreateView has run.
		if (adapter == null) return;
		Activity activity = getActivity();
		DiveLogFilter filter = DiveLogManager.getFilter(activity);
		logs.clear();
		logs.addAll(DiveLogStore.getInstance().getLogs(activity, filter));
		// Raised before any request goes out, so replies to the previous refresh no longer match.
		generation++;

		boolean loggedIn = DiveLogExtensions.accountProvider != null && DiveLogExtensions.accountProvider.isLoggedIn();
		boolean remote = filter.source != DiveLogFilter.Source.Local;
		// The login button shows only when server logs are asked for but no user is logged in.
		loginButton.setVisibility(remote && !loggedIn ? View.VISIBLE : View.GONE);
		if (remote && loggedIn) {
			requestPage(filter, generation);
		}
		// Local logs show at once; server pages are added as they arrive.
		showLogs();
	}

	private void showLogs() {
		adapter.notifyDataSetChanged();
		emptyLabel.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void requestPage(final DiveLogFilter filter, final int requested) {
		DiveLogExtensions.accountProvider.requestDiveLogs(filter, new ResultCallback<DiveLogResponse>() {
			@Override
			public void onResult(DiveLogResponse response) {
				// Also stops once the fragment is detached, since getActivity would then be null.
				if (requested != generation || !isAdded()) return;
				logs.addAll(response.logs);
				showLogs();
				// With 3 pages in total, page 1 leads to 2 and then 3, and the chain stops when
				// page equals totalPages; a reply with 0 pages stops it at once.
				if (filter.page < response.totalPages) {
					// Changes the filter in place; each refresh builds its own filter, so no other
					// caller shares it.
					filter.page++;
					// The server link takes the next request only after this callback returns.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							requestPage(filter, requested);
						}
					});
				}
			}

			@Override
			public void onError(String message) {
				// An error ends the chain, and pages already added stay in the list.
				if (isAdded()) Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dive_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuitem_filter) {
			startActivity(intentFor(DiveFilterPreferenceActivity.class));
		} else if (id == R.id.menuitem_statistics) {
			startActivity(intentFor(LogbookStatsActivity.class));
		} else if (id == R.id.menuitem_export) {
			startActivity(intentFor(LogbookExportActivity.class));
		} else if (id == R.id.menuitem_gear) {
			startActivity(intentFor(DefaultGearSettingsActivity.class));
		} else {
			// Items not handled here go to the superclass; handled ones return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}

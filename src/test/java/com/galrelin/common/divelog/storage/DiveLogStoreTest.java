/*
 * Runs the DiveLogStore singleton against logs and sites it saves itself. A helper builds each
 * header with DiveLogFactory, sets its title and date, adds samples and saves it. The tests read
 * back through getLogs with a DiveLogFilter, through getRelatedHeaders, and through the site
 * lookups findId, getSite and findSites. They check ordering, filters, same-day grouping and
 * matching by server id.
 */
package com.galrelin.common.divelog.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiveLogStoreTest extends ServerTestBase {
	private Context context;
	private DiveLogStore store;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		store = DiveLogStore.getInstance();
	}

	private DiveLogHeader save(int type, String title, CalendarDate date, int samples) {
		DiveLogHeader header = DiveLogFactory.createHeader(type, context);
		header.getUserData().setTitle(title);
		header.getUserData().setDate(date);
		// Each sample i is the point (i × 10, i), so sample 2 reads back at depth 2.0.
		for (int i = 0; i < samples; i++) {
			header.getProfile().getDepthProfile().add(new PointF(i * 10, i));
		}
		store.saveLog(context, header);
		return header;
	}

	private static String titles(List<DiveLogHeader> logs) {
		StringBuilder out = new StringBuilder();
		for (DiveLogHeader h : logs) out.append(h.getUserData().getTitle()).append(' ');
		return out.toString().trim();
	}

	@Test
	public void logsComeBackWholeThroughTheFilter() {
		DiveSite site = new DiveSite();
		site.setName("Reef");
		store.save(site);
		DiveLogHeader reef = save(3, "b-manual", new CalendarDate(2024, 4, 2, 10, 0), 3);
		reef.setSite(site);
		reef.putDeviceInfo("bb_device_id", "42");
		// The header is saved a second time with its site and device property, and only one
		// b-manual comes back later, so a repeat save updates rather than adds.
		store.saveLog(context, reef);
		save(1, "a-virtual", new CalendarDate(2024, 4, 1, 10, 0), 0);
		save(3, "c-manual", new CalendarDate(2024, 5, 1, 10, 0), 0);

		DiveLogFilter filter = new DiveLogFilter();
		// The default order is newest first; CalendarDate months count from zero, so c-manual is 1
		// June, b-manual 2 May and a-virtual 1 May.
		assertEquals("c-manual b-manual a-virtual", titles(store.getLogs(context, filter)));
		filter.orderBy = DiveLogFilter.OrderBy.Name;
		filter.orderDirection = DiveLogFilter.OrderDirection.Ascending;
		// The 3,4 type filter drops the type-1 a-virtual, and the end date of 1 June still keeps
		// c-manual at 10:00 that day.
		filter.addFilter(DiveLogFilter.FilterType.LogType, "3,4");
		filter.addFilter(DiveLogFilter.FilterType.DateEnd, "2024-06-01");
		assertEquals("b-manual c-manual", titles(store.getLogs(context, filter)));
		filter.addFilter(DiveLogFilter.FilterType.ProfilesOnly, null);
		// Only b-manual has samples, and its 2 May date equals the start date, so the start bound
		// includes that day.
		filter.addFilter(DiveLogFilter.FilterType.DateStart, "2024-05-02");
		List<DiveLogHeader> read = store.getLogs(context, filter);
		assertEquals("b-manual", titles(read));

		DiveLogHeader back = read.get(0);
		assertEquals(3, back.getProfile().getSampleCount());
		assertEquals(2.0f, back.getProfile().getDepthProfile().get(2).y, 0);
		assertEquals("Reef", back.getSiteRef().getSite().getName());
		assertEquals("42", back.getProperty("bb_device_id"));
		assertEquals(reef.getUserData().getStartDate().getMillis(), back.getUserData().getStartDate().getMillis());
		assertEquals(1, back.getProfile().getTankCount());
	}

	@Test
	public void relatedHeadersAreEarlierDivesOfTheDay() {
		save(3, "yesterday", new CalendarDate(2024, 4, 1, 18, 0), 0);
		save(3, "first", new CalendarDate(2024, 4, 2, 8, 0), 0);
		save(3, "second", new CalendarDate(2024, 4, 2, 10, 0), 0);
		DiveLogHeader third = save(3, "third", new CalendarDate(2024, 4, 2, 12, 0), 0);
		save(3, "later", new CalendarDate(2024, 4, 2, 14, 0), 0);

		// A limit of -1 returns every dive of that day up to and including the given one, oldest
		// first, leaving out yesterday and the later dive.
		assertEquals("first second third", titles(Arrays.asList(store.getRelatedHeaders(third, -1))));
		// A limit of 2 keeps the latest two of those.
		assertEquals("second third", titles(Arrays.asList(store.getRelatedHeaders(third, 2))));
		assertEquals(0, store.getRelatedHeaders(third, 0).length);
	}

	@Test
	public void sitesAreMatchedByServerId() {
		DiveSite site = new DiveSite();
		site.setServerId("s-7");
		site.setName("Blue Hole");
		store.save(site);
		assertTrue(site.getId() > 0);

		DiveSite again = new DiveSite();
		again.setServerId("s-7");
		again.setName("Blue Hole, Dahab");
		// findId matches on the server id even though the name differs.
		assertEquals(site.getId(), store.findId(again));
		store.save(again);
		// Saving the second object adopts the existing id and overwrites the stored name.
		assertEquals(site.getId(), again.getId());
		assertEquals("Blue Hole, Dahab", store.getSite(site.getId()).getName());
		// findSites finds "dahab" inside "Blue Hole, Dahab" regardless of case.
		assertEquals(1, store.findSites("dahab").size());
		assertEquals(0, store.findSites("reef").size());
	}
}

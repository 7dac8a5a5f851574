/*
 * Checks ClusterSearch's keyword matching on cluster names, its split of a query into date words
 * and text words, its stored-search suggestions and the SQL date conditions it builds. setUp seeds
 * Family (11) with two medias from May 2020 and Festival (12) with one from June 2021, then builds
 * the search with the application and 1. The database is reset before and after each test.
 */
package jp.co.milarix.jsbv.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.MergedCluster;
import jp.co.milarix.jsbv.database2.SearchDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClusterSearchTest {

	// 2020-05-15 and 2021-06-15, noon UTC
	private static final long MAY_2020 = 1589544000000L;
	private static final long JUNE_2021 = 1623758400000L;

	private Application app;
	private ClusterSearch search;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		JsbvTestData.cluster(resolver, false, 11, 2, "Family", 1);
		JsbvTestData.cluster(resolver, false, 12, 2, "Festival", 1);
		JsbvTestData.media(resolver, false, 101, MAY_2020);
		JsbvTestData.media(resolver, false, 102, MAY_2020);
		JsbvTestData.media(resolver, false, 103, JUNE_2021);
		JsbvTestData.tag(resolver, false, 11, 101);
		JsbvTestData.tag(resolver, false, 11, 102);
		JsbvTestData.tag(resolver, false, 12, 103);
		search = new ClusterSearch(app, 1);
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	private static List<String> names(List<MergedCluster> clusters) {
		List<String> names = new ArrayList<>();
		for (MergedCluster c : clusters) {
			names.add(c.clusterName);
		}
		return names;
	}

	@Test
	public void keywordAndDateWordsFindClusters() {
		// "Fes" matches Festival only; it comes back with rank 1.
		List<MergedCluster> found = search.searchClusters("Fes", false, false, false);
		assertEquals("[Festival]", names(found).toString());
		assertEquals(1, found.get(0).rank);

		// full-width digits and the year unit both give a date word
		assertEquals("[2020年5月]", search.extractDateKeywords("2020年5月 Fa").toString());
		// Full-width "２０２０" must act as 2020 and be checked against media dates. Family has May
		// 2020 photos and Festival only June 2021, so Family is found and Festival is not.
		found = search.searchClusters("２０２０", false, false, false);
		assertTrue(names(found).contains("Family"));
		assertTrue(!names(found).contains("Festival"));
		// "Fa" and the year 2021 must both hold. Family's photos are all from 2020, so nothing is
		// found.
		found = search.searchClusters("Fa 2021年", false, false, false);
		assertEquals(0, found.size());
	}

	@Test
	public void storedSearchesAreSuggested() {
		// A stored "Family" search is expected to be appended after the normal matches, with count
		// 1 and related ids that include cluster 11.
		SearchDao.insertSearchStats(app, "Family", 2, true);
		List<MergedCluster> found = search.searchClusters("Fam", false, false, true);
		MergedCluster suggestion = found.get(found.size() - 1);
		assertEquals("Family", suggestion.clusterName);
		assertEquals(1, suggestion.count);
		assertTrue(suggestion.relatedIds.contains(11L));

		SearchDao.insertSearchHistory(app, "Festival", 1, false);
		// After a history entry for Festival, the last searched cluster resolves to server id 12.
		assertEquals(12, search.findLastSearchedCluster().serverId);
	}

	@Test
	public void dateWordRules() {
		// 1-12 may be a month or a day, 13-31 only a day; 0 and 32-99 are dropped, 3 digits are text
		assertEquals("[3, 13, 2015年3月]", search.extractDateKeywords("3 13 45 0 123 2015年3月 15年").toString());
		assertEquals("[123]", search.extractTextKeywords("3 13 45 0 123 2015年3月 15年").toString());
		// A lone number is padded to two digits and tried as month (characters 6–7) or day
		// (characters 9–10) of the date column.
		assertEquals("(substr(d, 6, 2) like '%03%' or substr(d, 9, 2) like '%03%')",
				ClusterSearch.buildDateCondition("d", "3"));
		// A year-month word needs both the year (characters 1–4) and the month to match.
		assertEquals("(substr(d, 1, 4) like '%2015%' and substr(d, 6, 2) like '%03%')",
				ClusterSearch.buildDateCondition("d", "2015年3月"));
	}
}

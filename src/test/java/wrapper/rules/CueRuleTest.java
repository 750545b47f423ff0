/*
 * Checks each CueRule subclass against a nine-token row with the cue at positions 3 and 6, and
 * also checks the static cue cache and the ordering of RankedCueRule. apply runs a rule on row 0,
 * with current as the hits to alter and table as the source of cue positions; the two are the same
 * table unless a test swaps current. Results are compared as sorted sets of name@position strings,
 * with plain hits by name alone.
 */
package wrapper.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import edu.cmu.side.model.data.DocumentList;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class CueRuleTest
{
	static final Feature CUE = new Feature("cue");

	/** Row 0: the given tokens and a plain hit "len"; row 1: t0 t1 and no cue. */
	static FeatureTable table(String... row0)
	{
		Collection<FeatureHit> hits = new ArrayList<FeatureHit>();
		for (int i = 0; i < row0.length; i++)
			hits.add(new RegroupFeatureHit(new Feature(row0[i]), 0, i));
		// len is a plain FeatureHit with no position, so the position-based rules below leave it
		// in every result.
		hits.add(new FeatureHit(new Feature("len"), 0));
		hits.add(new RegroupFeatureHit(new Feature("t0"), 1, 0));
		hits.add(new RegroupFeatureHit(new Feature("t1"), 1, 1));
		return new FeatureTable(new DocumentList(Arrays.asList("pos", "neg")), hits);
	}

	FeatureTable table = table("t0", "t1", "t2", "cue", "t4", "t5", "cue", "t7", "t8");
	FeatureTable current = table;

	/** The row's hits after the rule, as name@position (plain hits by name alone), in order. */
	Set<String> apply(CueRule rule)
	{
		Set<String> names = new TreeSet<String>();
		for (FeatureHit hit : rule.modifyInstance(current, table, CUE, 0))
			names.add(hit.getFeature().getFeatureName()
					+ (hit instanceof RegroupFeatureHit ? "@" + ((RegroupFeatureHit) hit).getOriginalIndex() : ""));
		return names;
	}

	static Set<String> hits(String... names)
	{
		return new TreeSet<String>(Arrays.asList(names));
	}

	@Before
	public void clearCache()
	{
		// The cache is static and, as the cache test shows, can answer for another table, so it is
		// cleared before each test to keep results from leaking between tests.
		CueRule.clearCache();
	}

	@Test
	public void ignoreHistoryAndFutureCutAtFirstAndLastCue()
	{
		assertEquals(hits("cue@3", "t4@4", "t5@5", "cue@6", "t7@7", "t8@8", "len"), apply(new IgnoreHistory()));
		assertEquals(hits("t0@0", "t1@1", "t2@2", "cue@3", "t4@4", "t5@5", "cue@6", "len"), apply(new IgnoreFuture()));
	}

	@Test
	public void suppressLocalRemovesBothEndsOfTheRange()
	{
		// Range 1 around positions 3 and 6 removes 2 to 4 and 5 to 7, which leaves t0, t1, t8 and
		// len.
		assertEquals(hits("t0@0", "t1@1", "t8@8", "len"), apply(new SuppressLocal(1)));
	}

	@Test
	public void suppressLocalDirectionalRemovesAfterOrBeforeWithTheCue()
	{
		// A positive range removes the cue and the range after it (3 to 5, 6 to 8); a negative
		// range removes the cue and the range before it (1 to 3, 4 to 6).
		assertEquals(hits("t0@0", "t1@1", "t2@2", "len"), apply(new SuppressLocalDirectional(2)));
		assertEquals(hits("t0@0", "t7@7", "t8@8", "len"), apply(new SuppressLocalDirectional(-2)));
	}

	@Test
	public void highlightLocalAddsCopiesBesideOrInsteadOfLocalHits()
	{
		// Range 1 marks 2 to 4 and 5 to 7; each marked hit gets a local_ copy at the same
		// position.
		Set<String> copies = hits("local_t2@2", "local_cue@3", "local_t4@4", "local_t5@5", "local_cue@6", "local_t7@7");
		Set<String> kept = hits("t0@0", "t1@1", "t2@2", "cue@3", "t4@4", "t5@5", "cue@6", "t7@7", "t8@8", "len");
		kept.addAll(copies);
		assertEquals(kept, apply(new HighlightLocal(1, true)));
		Set<String> replaced = hits("t0@0", "t1@1", "t8@8", "len");
		replaced.addAll(copies);
		assertEquals(replaced, apply(new HighlightLocal(1, false)));
		assertEquals("Highlight Local +/- 1", new HighlightLocal(1, true).toString());
	}

	@Test
	public void rulesAlterTheCurrentHitsAtTheOriginalCues()
	{
		// current holds only positions 0 to 4 while the cues still come from table, so the result
		// holds only hits present in current.
		current = table("t0", "t1", "t2", "cue", "t4");
		assertEquals(hits("cue@3", "t4@4", "len"), apply(new IgnoreHistory()));
	}

	@Test
	public void rowWithoutTheCueGetsItsOriginalHits()
	{
		// With no cue in the row, the rule returns the very collection the table holds.
		assertSame(table.getHitsForDocument(1), new IgnoreHistory().modifyInstance(table, table, CUE, 1));
	}

	@Test
	public void cueHitsAndLocalityAreCachedUntilCleared()
	{
		// Row 0's cue positions come back in order as 3 and 6, and the locality is expected to
		// hold 0 to 9.
		assertEquals(Arrays.asList(3, 6), new ArrayList<Integer>(CueRule.getCueHits(table, CUE).get(0)));
		assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)),
				new TreeSet<Integer>(CueRule.getLocality(table, CUE).get(0)));
		assertNull(CueRule.getCueHits(table, CUE).get(1));

		// other has its cue at 0, yet before clearing, the cached 3 and 6 come back. After
		// clearCache, getLocality gives null for other and getCueHits finds 0.
		FeatureTable other = table("cue");
		assertEquals(Arrays.asList(3, 6), new ArrayList<Integer>(CueRule.getCueHits(other, CUE).get(0)));
		CueRule.clearCache();
		assertNull(CueRule.getLocality(other, CUE));
		assertEquals(Arrays.asList(0), new ArrayList<Integer>(CueRule.getCueHits(other, CUE).get(0)));
	}

	@Test
	public void rankedCueRulesSortBestFirst()
	{
		RankedCueRule weak = new RankedCueRule(0.02, new IgnoreHistory(), CUE);
		RankedCueRule best = new RankedCueRule(0.3, new SuppressLocal(2), CUE);
		List<RankedCueRule> ranks = new ArrayList<RankedCueRule>(Arrays.asList(weak, best));
		// Sorting puts the larger improvement first, so 0.3 comes before 0.02.
		Collections.sort(ranks);
		assertEquals(Arrays.asList(best, weak), ranks);
		assertEquals("Rule Suppress Local +/- 2\tFeature cue\tImprovement 0.3", best.toString());
	}
}

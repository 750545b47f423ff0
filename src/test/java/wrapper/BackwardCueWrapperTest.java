/*
 * Exercises BackwardCueWrapper on a generated review table: learning per fold, the stored rules,
 * wrapping a copy of the table, stopping, the inactive pass-through, the on/off check box and the
 * settings round trip. JUnit makes a new instance for each test, so each test gets a fresh
 * wrapper, table and fold map from the field initializers. Most tests first call setActive(true),
 * because a new wrapper starts inactive. The hits helper flattens a table to row:name@position
 * strings so that whole tables can be compared as sets.
 */
package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.cmu.side.model.StatusUpdater;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.data.PredictionResult;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.junit.Test;

import host.ExampleHost;
import wrapper.rules.IgnoreHistory;
import wrapper.rules.RankedCueRule;
import wrapper.rules.SuppressLocal;

public class BackwardCueWrapperTest
{
	BackwardCueWrapper wrapper = new BackwardCueWrapper();
	StatusUpdater updater = new StatusUpdater();
	/**
	 * Must be declared before table, because reviews() fills it while the table field is being
	 * initialized; in the other order foldsMap would still be null there.
	 */
	Map<Integer, Integer> foldsMap = new HashMap<Integer, Integer>();
	FeatureTable table = reviews();

	/** Short reviews whose clause after "but" decides the label. */
	FeatureTable reviews()
	{
		// Row i takes pattern i % 4: a plain good clause, a plain bad clause, or two clauses
		// joined by but whose second clause matches the label. Row 2, for example, is "the room
		// was fresh but the view was awful", labelled neg, with tokens at positions 0 to 8, but at
		// 4 and awful at 8.
		String[] subjects = { "food", "staff", "room", "view", "price", "coffee" };
		String[] good = { "great", "lovely", "fresh", "friendly", "perfect" };
		String[] bad = { "awful", "cold", "rude", "slow", "dirty" };
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 48; i++)
		{
			String first = "the " + subjects[i % 6] + " was ";
			String second = " but the " + subjects[(i / 6 + i + 1) % 6] + " was ";
			String[] pair = { "pos\t" + first + good[i % 5], "neg\t" + first + bad[i % 5],
					"neg\t" + first + good[i % 5] + second + bad[(i / 5) % 5],
					"pos\t" + first + bad[i % 5] + second + good[(i / 5) % 5] };
			lines.add(pair[i % 4]);
			// Rows fall into folds 0, 1 and 2 in turn, so row 2 is in fold 2.
			foldsMap.put(i, i % 3);
		}
		return ExampleHost.buildTable(lines);
	}

	static TreeSet<String> hits(FeatureTable table)
	{
		TreeSet<String> hits = new TreeSet<String>();
		// The cast assumes every hit is a RegroupFeatureHit, as buildTable makes them; a plain
		// FeatureHit would throw ClassCastException.
		for (int row = 0; row < table.getSize(); row++)
			for (FeatureHit hit : table.getHitsForDocument(row))
				hits.add(row + ":" + hit.getFeature().getFeatureName() + "@" + ((RegroupFeatureHit) hit).getOriginalIndex());
		return hits;
	}

	@Test
	public void learningKeepsRulesInItsFoldsFileAndWrappingAppliesThemToACopy() throws Exception
	{
		TreeSet<String> original = hits(table);
		wrapper.setActive(true);
		wrapper.learnFromTrainingData(table, 0, foldsMap, updater);

		List<String> lines = new ArrayList<String>();
		for (Object rule : wrapper.allFoldsCueMap.get(0))
			lines.add(rule.toString());
		assertFalse(lines.isEmpty());
		// Learning for fold 0 also writes the kept rules, one toString per line, to a file under
		// folds named from macroFoldNum and the fold; its lines must match the stored list in the
		// same order.
		assertEquals(lines, Files.readAllLines(Paths.get("folds/fold" + BackwardCueWrapper.macroFoldNum + "_sub0.txt")));

		// Wrapping must change some hit yet leave the given table's hits as they were, so the
		// rules act on a copy.
		FeatureTable wrapped = wrapper.wrapTableForSubclass(table, 0, foldsMap, updater);
		assertNotEquals(original, hits(wrapped));
		assertEquals(original, hits(table));
	}

	@Test
	public void fewerCandidateRulesThanTheScanWidthStillKeepRules()
	{
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 48; i++)
			lines.add(new String[] { "pos\tgood", "neg\tbad", "neg\tgood but bad", "pos\tbad but good" }[i % 4]);
		wrapper.setActive(true);
		wrapper.learnFromTrainingData(ExampleHost.buildTable(lines), 0, foldsMap, updater);
		assertFalse(wrapper.allFoldsCueMap.get(0).isEmpty());
	}

	@Test
	public void wrappingAppliesEachStoredRuleOnTopOfTheLast()
	{
		wrapper.setActive(true);
		// Row 2 traced: IgnoreHistory at but (position 4) drops the tokens at 0 to 3.
		// SuppressLocal(0) then drops the hits at the original positions of was, which are 2 and
		// 7; only was@7 is still there to remove. The second rule therefore works on the output of
		// the first.
		wrapper.allFoldsCueMap.put(2, Arrays.asList(new RankedCueRule(0.1, new IgnoreHistory(), new Feature("but")),
				new RankedCueRule(0.1, new SuppressLocal(0), new Feature("was"))));
		TreeSet<String> row2 = new TreeSet<String>();
		for (String hit : hits(wrapper.wrapTableForSubclass(table, 2, foldsMap, updater)))
			if (hit.startsWith("2:"))
				row2.add(hit);
		assertEquals(new TreeSet<String>(Arrays.asList("2:but@4", "2:the@5", "2:view@6", "2:awful@8")), row2);
	}

	@Test
	public void stopAskedBeforeLearningKeepsNoRules()
	{
		wrapper.setActive(true);
		// The stop is asked before learning starts, and no rules may then be stored for the fold.
		wrapper.stopWhenPossible();
		wrapper.learnFromTrainingData(table, 1, foldsMap, updater);
		assertNull(wrapper.allFoldsCueMap.get(1));

		FeatureTable wrapped = wrapper.wrapTableForSubclass(table, 1, foldsMap, updater);
		// Even with no rules, an active wrapper returns a new table whose hits match the original.
		assertNotSame(table, wrapped);
		assertEquals(hits(table), hits(wrapped));
	}

	@Test
	public void inactiveLearnsNothingAndPassesTablesAndResultsThrough()
	{
		// setActive is not called here, so the wrapper stays inactive: it learns nothing and hands
		// back the same table and result objects.
		wrapper.learnFromTrainingData(table, 0, foldsMap, updater);
		assertTrue(wrapper.allFoldsCueMap.isEmpty());
		assertSame(table, wrapper.wrapTableForSubclass(table, 0, foldsMap, updater));

		PredictionResult result = new PredictionResult(Collections.<String, List<Double>>emptyMap());
		assertSame(result, wrapper.wrapResultForSubclass(result, 0, foldsMap, updater));
	}

	@Test
	public void backwardCuesBoxTurnsTheWrapperOnAndOff()
	{
		// The check box is taken to be the panel's first component; each click flips the active
		// flag.
		JCheckBox box = (JCheckBox) ((JPanel) wrapper.getConfigurationUI()).getComponent(0);
		assertEquals("Backward Cues", box.getText());
		box.doClick();
		assertTrue(wrapper.isActive());
		box.doClick();
		assertFalse(wrapper.isActive());
	}

	@Test
	public void settingsRoundTripAndOnlyTrueTurnsTheWrapperOn()
	{
		wrapper.setActive(true);
		BackwardCueWrapper restored = new BackwardCueWrapper();
		restored.configureFromSettings(wrapper.generateConfigurationSettings());
		assertTrue(restored.isActive());
		assertEquals("true", restored.generateConfigurationSettings().get("active"));

		// Any value other than true, and also a missing active key, leaves the wrapper inactive,
		// even right after setActive(true).
		restored.configureFromSettings(Collections.singletonMap("active", "yes"));
		assertFalse(restored.isActive());
		restored.setActive(true);
		restored.configureFromSettings(new HashMap<String, String>());
		assertFalse(restored.isActive());
		assertEquals("false", restored.generateConfigurationSettings().get("active"));
	}
}

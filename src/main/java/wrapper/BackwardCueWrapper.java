/*
 * Learns, for each cross-validation fold, an ordered list of cue rules that rewrite feature hits,
 * and later replays them on tables. learnFromTrainingData takes the fold's training rows and calls
 * optimizeCues. That method scores a baseline logistic model and collects frequent features as
 * candidate cues. It then ranks every cue and rule pairing by how much it raises the probability
 * the model gives the correct label, and greedily keeps rules while that gain stays above a
 * threshold. The chosen rules are stored per fold in allFoldsCueMap, which wrapTableForSubclass
 * reads back. The model, the reusable altered tables and the status updater are instance fields
 * shared by all these steps.
 */
package wrapper;

import edu.cmu.side.model.OrderedPluginMap;
import edu.cmu.side.model.StatusUpdater;
import edu.cmu.side.model.data.DocumentList;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.data.PredictionResult;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.plugin.WrapperPlugin;
import edu.stanford.nlp.util.StringUtils;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;

import plugins.learning.WekaLogit;

import wrapper.rules.CueRule;
import wrapper.rules.HighlightLocal;
import wrapper.rules.IgnoreFuture;
import wrapper.rules.IgnoreHistory;
import wrapper.rules.RankedCueRule;
import wrapper.rules.SuppressLocal;

public class BackwardCueWrapper extends WrapperPlugin
{
	JCheckBox activeCbx = new JCheckBox("Backward Cues");
	protected boolean active = false;
	protected boolean forwards = true;
	/**
	 * Candidate rewrites tried against every potential cue; the constructor fills it with four
	 * rules.
	 */
	Collection<CueRule> ruleOptions = new ArrayList<CueRule>();
	WekaLogit logit = new WekaLogit("l2");
	/**
	 * A rule must raise the mean correct-label probability by more than this (0.01) to be kept.
	 */
	double minimumImprovementThreshold = 0.01;
	/**
	 * A feature becomes a candidate cue only if it hits more than this fraction of instances.
	 */
	double minimumFrequencyThreshold = 0.05;
	/**
	 * How many of the remaining ranked candidates are rescored after each greedy selection.
	 */
	double fixedWidth = 50;
	/**
	 * Static, so it counts across instances; it increases each time fold 0 starts and is used only
	 * in log lines and output file names.
	 */
	static int macroFoldNum = 0;
	Map<String, Serializable> configuration = new TreeMap<String, Serializable>();
	/**
	 * Keyed by fold only, so a later run over the same fold number replaces the earlier rules.
	 */
	Map<Integer, List<RankedCueRule>> allFoldsCueMap = new TreeMap<Integer, List<RankedCueRule>>();
	OrderedPluginMap emptyWrappers = new OrderedPluginMap();
	StatusUpdater update;
	FeatureTable alteredTrain;
	FeatureTable alteredTest;
	
	public BackwardCueWrapper()
	{
		ruleOptions.add(new IgnoreHistory());
		ruleOptions.add(new IgnoreFuture());
		ruleOptions.add(new HighlightLocal(2, true));
		ruleOptions.add(new SuppressLocal(2));
		
		activeCbx.addItemListener(new ItemListener()
		{			
			@Override
			public void itemStateChanged(ItemEvent arg0) 
			{
				// Keeps the active flag in step with the checkbox, which is what isActive reports.
				active = activeCbx.isSelected();				
			}		
		});

		panel.add("left", activeCbx);
		// Passed as the configuration map to every logit.train call.
		configuration.put("test", Boolean.FALSE.toString());
		
	}
	
	
	@Override
	public void learnFromTrainingData(FeatureTable train, int fold,
			Map<Integer, Integer> foldsMap, StatusUpdater indicator) 
	{

		System.out.println("CW 75: active="+isActive()+", fold "+fold);
		if(isActive())
		{
			// Fold 0 marks the start of a new outer run, so the run counter advances there.
			if(fold==0)
			{
				macroFoldNum++;
			}
			update = indicator;
			System.out.println(macroFoldNum+"_"+fold+": "+train.getSize()+" CW76");
			// Only the rows belonging to training folds are handed on for cue search.
			FeatureTable trainOnly = train.cloneTrainingFold(foldsMap, fold, true);
			System.out.println(macroFoldNum+"_"+fold+": "+trainOnly.getSize()+"trainOnly type is " +
					trainOnly.getClassValueType()+" CW78");
			optimizeCues(fold, foldsMap, trainOnly);
		}
	}
	
	public void optimizeCues(int fold, Map<Integer, Integer> foldsMap,
			FeatureTable train)
	{
		// The untouched tables are kept as the source that rules read from, while the current
		// copies are what get rewritten and trained on.
		FeatureTable originalTrain = train.cloneTrainingFold(foldsMap, fold, true);
		FeatureTable originalTest = train.cloneTrainingFold(foldsMap, fold, false);
		
		FeatureTable currentTrain = originalTrain.clone();
		FeatureTable currentTest = originalTest.clone();
		
		prepareTablesForRules(currentTrain, currentTest);
		
		ArrayList<RankedCueRule> selectedCueRules = new ArrayList<RankedCueRule>();
		System.out.println("   "+macroFoldNum+" subfold "+fold+": "+originalTrain.getSize()+" CW51");
		DocumentList trainDocuments = originalTrain.getDocumentList();
		DocumentList testDocuments = originalTest.getDocumentList();
		// Clearing these makes evaluateProposedCueRule clone fresh scratch tables from this fold's
		// data on its first call.
		alteredTest = null;
		alteredTrain = null;

		// Selected rules are also written, one per line, to folds/fold<run>_sub<fold>.txt. If the
		// file can't be opened, the exception is printed and no rules are stored for this fold.
		try (BufferedWriter out = new BufferedWriter(new FileWriter("folds/fold"+
			macroFoldNum+"_sub"+fold+".txt")))
		{
			
			System.out.println("CW 140: Get BaselineProbabilities");
			List<Double> correctProbabilities = generateBaselineProbabilities(currentTrain, currentTest, testDocuments);
			
			System.out.println("baseline probabilities: "+StringUtils.join(correctProbabilities, "\n"));
			// Returning here on halt also skips storing rules and clearing the CueRule cache.
			if (halt) return;
			
			System.out.println("CW 144: Get Potential Cues");
			Collection<Feature> potentialCues = getPotentialCues(originalTrain);
			System.out.println(potentialCues.size()+" potential Cues");
			if (halt) return;

			System.out.println("CW 156: Initial Ranked Cue List");
			ArrayList<RankedCueRule> initialPass = getInitialRankedCueList(currentTrain, currentTest, trainDocuments,
					testDocuments, correctProbabilities, potentialCues, originalTrain, originalTest);
			if (halt) return;
			
			
			System.out.println("CW 167: Generate Cues");
			generateCues(selectedCueRules, currentTrain, currentTest, trainDocuments,
					testDocuments, out, initialPass, originalTrain, originalTest);
				
			allFoldsCueMap.put(fold, selectedCueRules);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		CueRule.clearCache();
	}

	protected void prepareTablesForRules(FeatureTable currentTrain, FeatureTable currentTest) {
		// With forwards set, which is the default, both working tables start with no hits, so the
		// model sees only hits produced by rules.
		if(forwards)
		{
			currentTrain.setHits(new HashSet<FeatureHit>());
			currentTest.setHits(new HashSet<FeatureHit>());
		}

	}


	protected void generateCues(ArrayList<RankedCueRule> selectedCueRules,
			FeatureTable currentTrain, FeatureTable currentTest,
			DocumentList trainDocuments, DocumentList testDocuments,
			BufferedWriter out, ArrayList<RankedCueRule> initialPass, FeatureTable originalTrain, FeatureTable originalTest)
					throws IOException, Exception {
		// Sandbox tables accumulate every selected rule. Each alterFeatureTable call passes the
		// sandbox as both source and target, so each new rule builds on the earlier ones.
		FeatureTable sandboxTrain =currentTrain.clone();
		FeatureTable sandboxTest = currentTest.clone();
		// The sorted initial pass puts its best candidate first. An empty list gives zero
		// improvement, so the loop never runs.
		double improvement = initialPass.isEmpty() ? 0 : initialPass.get(0).getImprovement();
		RankedCueRule best = initialPass.isEmpty() ? null : initialPass.get(0);
		ArrayList<RankedCueRule> fixedWidthScanner = new ArrayList<RankedCueRule>();
		// Greedily keep the best rule, then rescore only the top fixedWidth remaining candidates
		while(improvement>minimumImprovementThreshold && !halt)
		{	
			System.out.println("Selecting "+best.toString());			
			selectedCueRules.add(best);
			// Removing the chosen rule keeps it from being rescored and picked again.
			initialPass.remove(best);
			out.write(best.toString()+"\n");

			alterFeatureTable(sandboxTrain, trainDocuments, best.getCue(), best.getRule(), originalTrain, sandboxTrain);
			alterFeatureTable(sandboxTest, testDocuments, best.getCue(), best.getRule(), originalTest, sandboxTest);
			List<Double> alteredCorrectProbabilities = getAlteredProbabilities(testDocuments, sandboxTrain,
					sandboxTest);
			// Only the first fixedWidth (50) remaining candidates, or all of them when fewer remain,
			// in their initial-pass order, are rescored against the updated sandbox. initialPass
			// itself is never re-sorted.
			fixedWidthScanner.clear();
			for(int j = 0; j<fixedWidth && j<initialPass.size(); j++)
			{
				fixedWidthScanner.add(initialPass.get(j));
			}
			ArrayList<RankedCueRule> newScores = new ArrayList<RankedCueRule>();
			for(int j = 0; j<fixedWidthScanner.size(); j++)
			{
				System.out.print(".");
				RankedCueRule modifyRank = fixedWidthScanner.get(j);
				RankedCueRule newCueScore = evaluateProposedCueRule(sandboxTrain, sandboxTest,
						alteredCorrectProbabilities, trainDocuments, testDocuments,
						modifyRank.getCue(), modifyRank.getRule(), originalTrain, originalTest);
				newScores.add(newCueScore);
			}
			System.out.println();
			Collections.sort(newScores);
			// The best rescored candidate becomes the next choice only if its gain still clears
			// the threshold on the next loop check.
			best = newScores.get(0);
			improvement = best.getImprovement();		
		}
	}
	

	
	/**
	 * Scores every candidate cue against every rule option against the same baseline
	 * probabilities. It returns the full list sorted, including pairings that didn't clear the
	 * threshold.
	 */
	protected ArrayList<RankedCueRule> getInitialRankedCueList(
			FeatureTable currentTrain, FeatureTable currentTest,
			DocumentList trainDocuments, DocumentList testDocuments,
			List<Double> correctProbabilities, Collection<Feature> potentialCues, FeatureTable originalTrain, FeatureTable originalTest)
					throws Exception {
		ArrayList<RankedCueRule> initialPass = new ArrayList<RankedCueRule>();
		int spinner = 0;
		for(Feature f: potentialCues)
		{
			spinner++;
			if(spinner%20==0)
			{
				System.out.println("        "+spinner+"/"+potentialCues.size()+" CW122");
			}

			// When halted, returns the candidates scored so far unsorted.
			if (halt) return initialPass;
			for(CueRule rule: ruleOptions)
			{
				RankedCueRule rank = evaluateProposedCueRule(currentTrain, currentTest, correctProbabilities,
						trainDocuments, testDocuments, f, rule, originalTrain, originalTest);
				if(rank.getImprovement()>minimumImprovementThreshold)
				{
					System.out.println("Encouraging Initial Rule: "+rank.toString());
				}
				initialPass.add(rank);
			}
		}
		Collections.sort(initialPass);
		for(int j = 0; j<5 && j<initialPass.size(); j++)
		{
			System.out.println("Top: "+initialPass.get(j).toString());
		}
		return initialPass;
	}


	protected Collection<Feature> getPotentialCues(FeatureTable smallTrain) {
		Collection<Feature> potentialCues = new ArrayList<Feature>();		
		for(Feature f: smallTrain.getFeatureSet())
		{
			// For example, with 200 instances and the 0.05 threshold, a feature needs more than 10
			// hits.
			if(smallTrain.getHitsForFeature(f).size()>smallTrain.getSize()*minimumFrequencyThreshold)
			{
				potentialCues.add(f);
			}
		}
		return potentialCues;
	}

	/**
	 * Trains the logit model on the given training table and predicts the test table. For each
	 * test document it records the probability assigned to its annotated label. The distributions
	 * are keyed by label and indexed by document position.
	 */
	protected List<Double> generateBaselineProbabilities(FeatureTable smallTrain,
			FeatureTable smallTest, DocumentList testDocuments) throws Exception {
		logit.train(smallTrain, logit.generateConfigurationSettings(), 
				configuration, new OrderedPluginMap(), update);
		PredictionResult baselinePredictions = 
				logit.predict(smallTrain, smallTest, new HashMap<String, Object>(), update, emptyWrappers);
		Map<String, List<Double>> baselineTestProbabilities = 
				baselinePredictions.getDistributions();
		List<Double> correctProbabilities = new ArrayList<Double>();
		for(int j = 0; j<testDocuments.getSize(); j++)
		{
			correctProbabilities.add(baselineTestProbabilities.
					get(testDocuments.getAnnotationArray().get(j)).get(j));
		}
		return correctProbabilities;
	}


	protected RankedCueRule evaluateProposedCueRule(FeatureTable currentTrain,
			FeatureTable currentTest, List<Double> currentProbabilities,
			DocumentList trainDocuments, DocumentList testDocuments,
			Feature f, CueRule rule, FeatureTable originalTrain, FeatureTable originalTest) throws Exception {

		// The scratch tables are cloned once per optimizeCues call and then reused; each
		// evaluation only replaces their hits.
		if(alteredTrain==null)
		{
			alteredTrain = currentTrain.clone();
			alteredTest = currentTest.clone();
		}
		
		alterFeatureTable(currentTrain, trainDocuments, f, rule, originalTrain,  alteredTrain);
		alterFeatureTable(currentTest, testDocuments, f, rule, originalTest, alteredTest);
	
		List<Double> alteredCorrectProbabilities = getAlteredProbabilities(testDocuments, alteredTrain, alteredTest);
		double improvement = 0;
		double count =0;
		// Averages, over test documents whose label is not NA, how much the rule changed the
		// probability of the correct label. For example, changes of +0.04 and -0.01 give 0.015,
		// which clears the 0.01 threshold. If every document is NA, count stays 0 and the result
		// is NaN.
		for(int j = 0; j<currentTest.getSize(); j++)
		{
			String correct = testDocuments.getAnnotationArray().get(j);
			if(!correct.equals("NA"))
			{
				double diff = alteredCorrectProbabilities.get(j)-
						currentProbabilities.get(j);
				count++;
				improvement+=diff;
			}
		}
		improvement = improvement/count;
		return new RankedCueRule(improvement, rule, f);
	}

	/**
	 * Retrains the shared logit model on the altered table, so any earlier trained state is
	 * replaced. It returns each test document's probability for its annotated label, in document
	 * order.
	 */
	protected List<Double> getAlteredProbabilities(DocumentList testDocuments, FeatureTable alteredTrain, FeatureTable alteredTest)
			throws Exception {
		logit.train(alteredTrain, logit.generateConfigurationSettings(), 
				configuration, new OrderedPluginMap(), update);
		
		PredictionResult alteredTestPrediction = 
				logit.predict(alteredTrain, alteredTest, new HashMap<String, Object>(), update, emptyWrappers);
		Map<String, List<Double>> alteredProbabilities = 
				alteredTestPrediction.getDistributions();
		List<Double> alteredCorrectProbabilities = new ArrayList<Double>();
		for(int j = 0; j<alteredTest.getSize(); j++)
		{
			String correct = testDocuments.getAnnotationArray().get(j);
			alteredCorrectProbabilities.add(alteredProbabilities.get(correct).get(j));
		}
		return alteredCorrectProbabilities;
	}

	protected void alterFeatureTable(FeatureTable currentTable, 
			DocumentList originalDocuments, Feature f, CueRule rule, FeatureTable original, FeatureTable sandbox) {
		// Collects, for each document index, the hits the rule produces from the current and
		// original tables. The resulting set then replaces all hits in the target table.
		Collection<FeatureHit> alteredHits = new HashSet<FeatureHit>();
		attemptGC();
		for(int j=0; j<originalDocuments.getSize(); j++)
		{
			alteredHits.addAll(rule.modifyInstance(currentTable, original, f, j));
		}
		sandbox.setHits(alteredHits);
	}

	int gcCount = 0;
	/**
	 * Every 5000th call forces a collection and prints free memory in megabytes before and after.
	 * The division is by the number of bytes in a megabyte.
	 */
	protected void attemptGC()
	{
		gcCount++;
		if(gcCount%5000==0)
		{
			long freeBefore = Runtime.getRuntime().freeMemory()/1048576;
			System.out.println("attempting GC "+gcCount+": "+freeBefore+"M free before");
			System.gc();
			long freeNow = Runtime.getRuntime().freeMemory()/1048576;
			System.out.println("attempting GC "+gcCount+": "+freeNow+"M free now\t("+(freeNow-freeBefore)+"M saved)");
		}
	}
	
	@Override
	public FeatureTable wrapTableForSubclass(FeatureTable table, int fold, Map<Integer, Integer> foldsMap,
			StatusUpdater update) 
	{
		// When inactive, the input table is returned as is; when active, a clone is always
		// returned, unchanged if no rules were learned for this fold.
		if(isActive())
	    {	
	    	FeatureTable wrapped = table.clone();
	    	if(allFoldsCueMap.get(fold)!=null)
	    	{
	    		for(RankedCueRule rule: allFoldsCueMap.get(fold))
	    		{
	    			System.out.println("CW 358 fold "+fold+": WrapTable applying "+rule);
	    			// Rules are replayed on the clone in the order they were selected, each
	    			// reading and writing the same table.
	    			alterFeatureTable(wrapped, table.getDocumentList(), rule.getCue(), rule.getRule(), wrapped, wrapped);
	    		}
	    		return wrapped;
	    	}
	    	else
	    	{
	    		return wrapped;
	    	}
	    }
		return table;
	}

	@Override
	public PredictionResult wrapResultForSubclass(PredictionResult result, int fold, Map<Integer, Integer> foldsMap,
			StatusUpdater update) 
	{
		// Predictions pass through unchanged; this wrapper only alters feature tables.
		return result;
	}

	@Override
	public String getOutputName() {
		return "cues-backward";
	}

	@Override
	protected Component getConfigurationUIForSubclass() {
		return panel;
	}

	@Override
	public Map<String, String> generateConfigurationSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("active", ""+isActive());
		return settings;
	}

	@Override
	public void configureFromSettings(Map<String, String> settings) {
		// Active only when the key is present and its value is exactly "true"; a missing key or
		// any other value turns it off.
		setActive(settings.containsKey("active") && Boolean.TRUE.toString()
				.equals(settings.get("active")));
	}


	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}

// Plays the host: the workbench that loads the plug-in can't be had, so this example does its part.
package host;

import edu.cmu.side.model.OrderedPluginMap;
import edu.cmu.side.model.StatusUpdater;
import edu.cmu.side.model.data.DocumentList;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.data.PredictionResult;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import plugins.learning.WekaLogit;
import wrapper.BackwardCueWrapper;

/**
 * Usage: ExampleHost file.tsv [key=value ...]. Each line of the file is "label TAB text"; the
 * settings are restored into the wrapper, which then learns and wraps three folds.
 */
public class ExampleHost
{
	public static void main(String[] args) throws Exception
	{
		FeatureTable table = buildTable(Files.readAllLines(Paths.get(args[0])));
		Map<String, String> settings = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			String[] setting = args[i].split("=", 2);
			settings.put(setting[0], setting[1]);
		}
		BackwardCueWrapper wrapper = new BackwardCueWrapper();
		wrapper.configureFromSettings(settings);

		StatusUpdater updater = new StatusUpdater();
		Map<Integer, Integer> foldsMap = new HashMap<Integer, Integer>();
		for (int row = 0; row < table.getSize(); row++)
			foldsMap.put(row, row % 3);
		for (int fold = 0; fold < 3; fold++)
			wrapper.learnFromTrainingData(table, fold, foldsMap, updater);
		for (int fold = 0; fold < 3; fold++)
		{
			FeatureTable wrapped = wrapper.wrapTableForSubclass(table, fold, foldsMap, updater);
			FeatureTable train = wrapped.cloneTrainingFold(foldsMap, fold, true);
			FeatureTable test = wrapped.cloneTrainingFold(foldsMap, fold, false);
			WekaLogit logit = new WekaLogit("l2");
			logit.train(train, logit.generateConfigurationSettings(), new TreeMap<String, Serializable>(),
					new OrderedPluginMap(), updater);
			PredictionResult result = wrapper.wrapResultForSubclass(logit.predict(train, test,
					new HashMap<String, Object>(), updater, new OrderedPluginMap()), fold, foldsMap, updater);
			Map<String, List<Double>> distributions = result.getDistributions();
			int correct = 0;
			for (int row = 0; row < test.getSize(); row++)
			{
				String predicted = null;
				for (String label : distributions.keySet())
					if (predicted == null || distributions.get(label).get(row) > distributions.get(predicted).get(row))
						predicted = label;
				if (predicted.equals(test.getDocumentList().getAnnotationArray().get(row)))
					correct++;
			}
			System.out.println("fold " + fold + ": " + countHits(wrapped) + " hits wrapped, " + countHits(table)
					+ " original; accuracy " + correct + "/" + test.getSize());
		}
		System.out.println(wrapper.getOutputName() + " " + wrapper.generateConfigurationSettings());
	}

	/** Each whitespace token of a row's text, lower-cased, is a hit at its position. */
	public static FeatureTable buildTable(List<String> lines)
	{
		List<String> labels = new ArrayList<String>();
		Collection<FeatureHit> hits = new ArrayList<FeatureHit>();
		for (String line : lines)
		{
			String[] row = line.split("\t", 2);
			String[] tokens = row[1].trim().toLowerCase().split("\\s+");
			for (int i = 0; i < tokens.length; i++)
				hits.add(new RegroupFeatureHit(new Feature(tokens[i]), labels.size(), i));
			labels.add(row[0]);
		}
		return new FeatureTable(new DocumentList(labels), hits);
	}

	private static int countHits(FeatureTable table)
	{
		int hits = 0;
		for (int row = 0; row < table.getSize(); row++)
			hits += table.getHitsForDocument(row).size();
		return hits;
	}
}

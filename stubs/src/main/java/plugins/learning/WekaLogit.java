// Stand-in for the workbench's logistic learner, handing on to Weka's Logistic.
package plugins.learning;

import edu.cmu.side.model.OrderedPluginMap;
import edu.cmu.side.model.StatusUpdater;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.data.PredictionResult;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Learns from one attribute per feature of the training table (does the row have a hit of it) and
 * the rows' labels.
 */
public class WekaLogit
{
	private Logistic logistic;
	private Map<Feature, Integer> features;
	private Instances header;

	/** The stand-in knows only the "l2" penalty: Weka's Logistic with a ridge on the weights. */
	public WekaLogit(String penalty)
	{
	}

	public Map<String, String> generateConfigurationSettings()
	{
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("ridge", "1.0");
		return settings;
	}

	public void train(FeatureTable table, Map<String, String> settings, Map<String, Serializable> configuration,
			OrderedPluginMap wrappers, StatusUpdater updater) throws Exception
	{
		features = new HashMap<Feature, Integer>();
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (Feature f : table.getFeatureSet())
		{
			features.put(f, attributes.size());
			attributes.add(new Attribute("f" + attributes.size()));
		}
		attributes.add(new Attribute("label", new ArrayList<String>(table.getDocumentList().getLabels())));
		header = new Instances("train", attributes, 0);
		header.setClassIndex(features.size());
		logistic = new Logistic();
		logistic.setRidge(Double.parseDouble(settings.get("ridge")));
		logistic.buildClassifier(instances(table));
	}

	/** One distribution a label of the data the tables were cut from, one probability a row of newTable. */
	public PredictionResult predict(FeatureTable trainTable, FeatureTable newTable, Map<String, Object> configuration,
			StatusUpdater updater, OrderedPluginMap wrappers) throws Exception
	{
		Instances rows = instances(newTable);
		Map<String, List<Double>> distributions = new HashMap<String, List<Double>>();
		Attribute label = header.classAttribute();
		for (int v = 0; v < label.numValues(); v++)
			distributions.put(label.value(v), new ArrayList<Double>());
		for (int row = 0; row < rows.numInstances(); row++)
		{
			double[] distribution = logistic.distributionForInstance(rows.instance(row));
			for (int v = 0; v < label.numValues(); v++)
				distributions.get(label.value(v)).add(distribution[v]);
		}
		return new PredictionResult(distributions);
	}

	private Instances instances(FeatureTable table)
	{
		Instances rows = new Instances(header, table.getSize());
		for (int row = 0; row < table.getSize(); row++)
		{
			double[] values = new double[features.size() + 1];
			for (FeatureHit hit : table.getHitsForDocument(row))
				if (features.containsKey(hit.getFeature()))
					values[features.get(hit.getFeature())] = 1;
			values[features.size()] = header.classAttribute()
					.indexOfValue(table.getDocumentList().getAnnotationArray().get(row));
			rows.add(new DenseInstance(1.0, values));
		}
		return rows;
	}
}

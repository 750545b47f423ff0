// Stand-in for the workbench's API: the workbench loads this plug-in and can't be had here.
package edu.cmu.side.plugin;

import edu.cmu.side.model.StatusUpdater;
import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.data.PredictionResult;

import java.awt.Component;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Base of a wrapper: the host hands it each fold's table before learning and its result after.
 */
public abstract class WrapperPlugin
{
	protected JPanel panel = new JPanel();
	protected boolean halt = false;

	/** The host asks a running learn to stop. */
	public void stopWhenPossible()
	{
		halt = true;
	}

	public Component getConfigurationUI()
	{
		return getConfigurationUIForSubclass();
	}

	public abstract void learnFromTrainingData(FeatureTable train, int fold, Map<Integer, Integer> foldsMap,
			StatusUpdater indicator);

	public abstract FeatureTable wrapTableForSubclass(FeatureTable table, int fold, Map<Integer, Integer> foldsMap,
			StatusUpdater update);

	public abstract PredictionResult wrapResultForSubclass(PredictionResult result, int fold,
			Map<Integer, Integer> foldsMap, StatusUpdater update);

	public abstract String getOutputName();

	protected abstract Component getConfigurationUIForSubclass();

	public abstract Map<String, String> generateConfigurationSettings();

	public abstract void configureFromSettings(Map<String, String> settings);
}

// Stand-in for the workbench's API: a learner's predictions for a table.
package edu.cmu.side.model.data;

import java.util.List;
import java.util.Map;

public class PredictionResult
{
	private final Map<String, List<Double>> distributions;

	public PredictionResult(Map<String, List<Double>> distributions)
	{
		this.distributions = distributions;
	}

	/** Label -> one probability per row of the predicted table. */
	public Map<String, List<Double>> getDistributions()
	{
		return distributions;
	}
}

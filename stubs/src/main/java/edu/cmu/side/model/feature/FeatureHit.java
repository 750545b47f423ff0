// Stand-in for the workbench's API: one occurrence of a feature in a row.
package edu.cmu.side.model.feature;

public class FeatureHit
{
	private final Feature feature;
	private final int documentIndex;

	public FeatureHit(Feature feature, int documentIndex)
	{
		this.feature = feature;
		this.documentIndex = documentIndex;
	}

	public Feature getFeature()
	{
		return feature;
	}

	public int getDocumentIndex()
	{
		return documentIndex;
	}
}

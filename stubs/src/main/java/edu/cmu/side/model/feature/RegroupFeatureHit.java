// Stand-in for the workbench's API: a hit that also carries the position in the row's text it came from.
package edu.cmu.side.model.feature;

public class RegroupFeatureHit extends FeatureHit
{
	private final int originalIndex;

	public RegroupFeatureHit(Feature feature, int documentIndex, int originalIndex)
	{
		super(feature, documentIndex);
		this.originalIndex = originalIndex;
	}

	public int getOriginalIndex()
	{
		return originalIndex;
	}
}

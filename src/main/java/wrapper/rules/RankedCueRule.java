/*
 * Pairs a cue rule and its cue feature with an improvement score, so that candidate rules can be
 * sorted by score.
 */
package wrapper.rules;

import edu.cmu.side.model.feature.Feature;

public class RankedCueRule implements Comparable<RankedCueRule>
{
	private Double improvement;
	private CueRule rule;
	private Feature cue;
	
	public RankedCueRule(Double i, CueRule r, Feature c)
	{
		improvement = i;
		rule = r;
		cue = c;
	}
	
	public Double getImprovement() { return improvement; }
	public CueRule getRule() { return rule; }
	public Feature getCue() { return cue; }

	@Override
	public int compareTo(RankedCueRule o)
	{
		// Negating the natural order sorts higher improvements first, so 0.4 comes before 0.1.
		return -improvement.compareTo(o.improvement);
	}
	
	@Override
	public String toString() { return "Rule "+rule.toString()+"\tFeature "+cue.getFeatureName()+"\tImprovement "+improvement; }

}

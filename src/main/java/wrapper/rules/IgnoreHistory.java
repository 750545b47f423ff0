package wrapper.rules;

import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashSet;

/**
 * Keeps regrouped hits at or after the first cue occurrence. Other hit kinds always pass through.
 */
public class IgnoreHistory extends CueRule
{	
	/**
	 * Drops the regrouped hits that come before the first cue occurrence.
	 * 
	 * @param occurrences current locations of the cue location to disassociate with all cues previous to it in the FeatureTable
	 * @param currentHits handle to all the FeatureHits known by the current FeatureTable
	 * @param originalHits handle to all the FeatureHits known by the original FeatureTable
	 * @return a collection of future FeatureHits that fall after the given position in the FeatureTable
	 */
	@Override
	public Collection<FeatureHit> alter(Collection<Integer> occurrences, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits)
	{
		// -1 means no minimum yet, so the first occurrence seeds it. Example: occurrences {4, 9}
		// give 4, dropping indices below 4.
		Integer min = -1;
		for(Integer o : occurrences)
			min=min>-1?Math.min(min, o):o;
		
		Collection<FeatureHit> outHits = new HashSet<FeatureHit>();
		
		// If min stays -1, nothing is dropped.
		for (FeatureHit orig : currentHits)
			if(min>-1&&orig instanceof RegroupFeatureHit)
				{ if (((RegroupFeatureHit)orig).getOriginalIndex()>=min)	{ outHits.add(orig); } }
			else outHits.add(orig);
		return outHits;
	}
	
	@Override
	public String toString() { return "Ignore History"; }
}

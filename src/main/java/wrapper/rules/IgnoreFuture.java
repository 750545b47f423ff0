package wrapper.rules;

import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashSet;

/**
 * Keeps regrouped hits at or before the last cue occurrence. Other hit kinds always pass through.
 */
public class IgnoreFuture extends CueRule
{
	/**
	 * Drops the regrouped hits that come after the last cue occurrence.
	 * 
	 * @param occurrences current locations of the cue location to disassociate with all cues past it in the FeatureTable
	 * @param currentHits handle to all the FeatureHits known by the current FeatureTable
	 * @param originalHits handle to all the FeatureHits known by the original FeatureTable
	 * @return a collection of historic FeatureHits that fall before the given position in the FeatureTable
	 */
	@Override
	public Collection<FeatureHit> alter(Collection<Integer> occurrences, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits)
	{
		// -1 means no maximum yet, so the first occurrence seeds it. Example: occurrences {4, 9}
		// give 9, keeping indices up to 9.
		Integer max = -1;
		for(Integer o : occurrences)
			max=max>-1?Math.max(max, o):o;
		
		Collection<FeatureHit> outHits = new HashSet<FeatureHit>();
		
		// If max stays -1, every hit is kept.
		for (FeatureHit orig : currentHits)
			if(max>-1&&orig instanceof RegroupFeatureHit)
				{ if (((RegroupFeatureHit)orig).getOriginalIndex()<=max) { outHits.add(orig); } }
			else outHits.add(orig);
		return outHits;
	}
	
	@Override
	public String toString() { return "Ignore Future"; }
}

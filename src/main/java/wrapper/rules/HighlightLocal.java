package wrapper.rules;

import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashSet;

/**
 * Adds a highlighted copy of each regrouped hit whose original index lies within range of any cue
 * occurrence, both ends inclusive. With keep the local hits stay beside their copies, without it
 * the copies replace them.
 */
public class HighlightLocal extends CueRule
{	
	int range = 0;
	boolean keep = true;
	
	public HighlightLocal(int r, boolean k)
	{
		range = r;
		keep = k;
	}
	
	@Override
	protected Collection<FeatureHit> alter(Collection<Integer> occurrences, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits)
	{
		Collection<FeatureHit> outHits = new HashSet<FeatureHit>(currentHits);
		Collection<FeatureHit> localHits = new HashSet<FeatureHit>();

		for(int index : occurrences)
		{
			// Example: range 2 at index 10 highlights 8 through 12.
			int minRange = index-range;
			int maxRange = index+range;
			for (FeatureHit orig : currentHits)
			{
				if(orig instanceof RegroupFeatureHit)
				{
					int origIndex = ((RegroupFeatureHit)orig).getOriginalIndex();
					if(origIndex >= minRange && origIndex <= maxRange)
						localHits.add(orig);
				}
			}
		}
		
		for (FeatureHit local : localHits)
		{
			outHits.add(new RegroupFeatureHit(new Feature("local_"+local.getFeature().getFeatureName()),
					local.getDocumentIndex(), ((RegroupFeatureHit)local).getOriginalIndex()));
			if(!keep) outHits.remove(local);
		}
		return outHits;
	}

	@Override
	public String toString() { return "Highlight Local +/- "+range; }
}

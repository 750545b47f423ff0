/*
 * Removes regrouped hits from an instance's current hits when their original index falls within a
 * window of the same size on both sides of any cue occurrence; other hits are kept.
 */
package wrapper.rules;

import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashSet;

public class SuppressLocal extends CueRule
{	
	int range = 0;
	
	public SuppressLocal(int r)
	{
		range = r;
	}
	
	@Override
	protected Collection<FeatureHit> alter(Collection<Integer> occurrences, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits)
	{
		Collection<FeatureHit> outHits = new HashSet<FeatureHit>(currentHits);

		for(int index : occurrences)
		{
			int minRange = index-range;
			int maxRange = index+range;
			for (FeatureHit orig : currentHits)
			{
				if(orig instanceof RegroupFeatureHit)
				{
					int origIndex = ((RegroupFeatureHit)orig).getOriginalIndex();
					// The window includes both ends. With range 2 and a cue at 10, indices 8
					// through 12 are removed; with range 0, only index 10 is removed.
					if(origIndex >= minRange && origIndex <= maxRange)
						outHits.remove(orig);
				}
				else outHits.add(orig);
			}
		}
		
		return outHits;
	}

	@Override
	public String toString() { return "Suppress Local +/- "+range; }
}

/*
 * For each cue occurrence, removes the regrouped hits in a window on one side of the cue, working
 * on a copy of the current hits.
 */
package wrapper.rules;

import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashSet;

public class SuppressLocalDirectional extends CueRule
{
	int range = 0;
	
	public SuppressLocalDirectional(int r)
	{
		range = r;
	}
	
	@Override
	protected Collection<FeatureHit> alter(Collection<Integer> occurrences, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits)
	{
		Collection<FeatureHit> outHits = new HashSet<FeatureHit>(currentHits);

		for(int index : occurrences)
		{
			int minRange;
			int maxRange;
			// a positive range suppresses after the cue, a negative one before it
			if(range>0)
			{
				minRange = index;
				maxRange = index+range;
			}
			else
			{
				// Range 0 also lands here, giving the window index to index. With range -3 and a
				// cue at 10, indices 7 through 10 are removed.
				minRange = index+range;
				maxRange = index;
			}
			
			// Candidates come from the original hits, so any non-regrouped original hit is added
			// to the output even if the current hits lacked it.
			for (FeatureHit orig : originalHits)
			{
				if(orig instanceof RegroupFeatureHit)
				{
					int origIndex = ((RegroupFeatureHit)orig).getOriginalIndex();
					if(origIndex >= minRange && origIndex <= maxRange)
						outHits.remove(orig);
				}
				else outHits.add(orig);
			}
		}
		
		return outHits;
	}

	@Override
	public String toString() { return "Suppress Local "+range; }
}

package wrapper.rules;

import edu.cmu.side.model.data.FeatureTable;
import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class CueRule
{
	/**
	 * Caches keyed only by cue and shared by all rules and tables. A cue computed once is reused
	 * for any table until clearCache replaces both maps.
	 */
	static Map<Feature,Map<Integer,Collection<Integer>>> allCueHits = new HashMap<Feature,Map<Integer,Collection<Integer>>>(40000);
	static Map<Feature,Map<Integer,Collection<Integer>>> allLocality = new HashMap<Feature,Map<Integer,Collection<Integer>>>(40000);
	
	/**
	 * Replaces both caches together so hits and localities stay in step.
	 */
	public static void clearCache()
	{
		allCueHits = new HashMap<Feature,Map<Integer,Collection<Integer>>>(40000);
		allLocality = new HashMap<Feature,Map<Integer,Collection<Integer>>>(40000);
	}
	
	/**
	 * Returns the cached text index localities for the given cue.
	 * The localities are filled in by getCueHits and cover +/- 3 positions around each cue hit.
	 * 
	 * @param table Feature table to be used
	 * @param cue Any given mainfeature
	 * @return a map from instance numbers to the positions near the hits of this cue
	 */
	public static Map<Integer,Collection<Integer>> getLocality(FeatureTable table, Feature cue)
	{
		// Null for a cue that getCueHits has not processed yet, since only getCueHits fills this
		// map.
		return allLocality.get(cue);
	}

	/**
	 * Returns the hits of the given cue, computing and caching them (and their localities) on first use.
	 * 
	 * @param table Feature table to be used
	 * @param cue Any mainfeature (Not cue feature, cue class)
	 * @return A map from instance numbers to the original indices of any matches of the given cue.
	 */
	public static Map<Integer,Collection<Integer>> getCueHits(FeatureTable table, Feature cue)
	{
		if(cue ==null|| table==null)System.out.println("CR 34: table="+table+",\tcue="+cue);
		
		// Only the first call for a cue scans the table. Later calls, even with a different table,
		// return the cached map.
		if(!allCueHits.containsKey(cue))
		{
			Map<Integer,Collection<Integer>> cueHits = new TreeMap<Integer,Collection<Integer>>();
			for (FeatureHit hit : table.getHitsForFeature(cue))
			{
				// Only regrouped hits carry an original index, so other hits are skipped. An
				// instance with no regrouped hit gets no entry.
				if (hit instanceof RegroupFeatureHit)
				{
					if(!cueHits.containsKey(hit.getDocumentIndex()))
						cueHits.put(hit.getDocumentIndex(), new TreeSet<Integer>());
					cueHits.get(hit.getDocumentIndex()).add(((RegroupFeatureHit)hit).getOriginalIndex());
				}
			}
			allCueHits.put(cue, cueHits);
			Map<Integer,Collection<Integer>> locality = new TreeMap<Integer,Collection<Integer>>();
			for(Integer key : cueHits.keySet())
			{
				// Example: a hit at 10 adds 7 through 13. Overlapping ranges merge in the set.
				locality.put(key, new HashSet<Integer>());
				// every position within 3 of a cue hit belongs to its locality
				for(Integer loc : cueHits.get(key))for(int i=loc-3;i<loc+4;i++)locality.get(key).add(i);
			}
			allLocality.put(cue, locality);
		}
		return allCueHits.get(cue);
	}
	
	/**
	 * Applies this rule to the hits of the given instance if the cue occurs in it.
	 * 
	 * @param currentTable prevailing cue and feature table
	 * @param originalTable starting cue and feature table
	 * @param cue the cue feature whose occurrences drive the rule
	 * @param instance integer index value of the instance of interest
	 * @return the altered hits, or the original hits if the cue does not occur in the instance
	 */
	public Collection<FeatureHit> modifyInstance(FeatureTable currentTable, FeatureTable originalTable, Feature cue, Integer instance)
	{
		Collection<Integer> occurrences = getCueHits(originalTable,cue).get(instance);
		Collection<FeatureHit> originalHits = originalTable.getHitsForDocument(instance);
		Collection<FeatureHit> currentHits = currentTable.getHitsForDocument(instance);
		// With no cue in this instance the rule does nothing and the original hits come back
		// unchanged.
		if(occurrences==null||occurrences.size()<=0)
			return originalHits;
		
		return alter(occurrences,currentHits,originalHits);
	}

	/**
	 * To be implemented by subclasses, this method will take information such as the original hits and the current hits and apply some alterations based on the rule being applied.
	 * 
	 * @param cuehits original indices of the cue hits in the instance
	 * @param currentHits state of all current hits
	 * @param originalHits state of all original hits
	 * @return collection of altered FeatureHits
	 */
	protected abstract Collection<FeatureHit> alter(Collection<Integer> cuehits, Collection<FeatureHit> currentHits, Collection<FeatureHit> originalHits);
	
}

// Stand-in for the workbench's API: a document list and its feature hits, indexed by feature and by row.
package edu.cmu.side.model.data;

import edu.cmu.side.model.feature.Feature;
import edu.cmu.side.model.feature.FeatureHit;
import edu.cmu.side.model.feature.RegroupFeatureHit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureTable
{
	private final DocumentList documents;
	private Map<Feature, Collection<FeatureHit>> hitsByFeature;
	private List<Collection<FeatureHit>> hitsByDocument;

	public FeatureTable(DocumentList documents, Collection<FeatureHit> hits)
	{
		this.documents = documents;
		setHits(hits);
	}

	public int getSize()
	{
		return documents.getSize();
	}

	public DocumentList getDocumentList()
	{
		return documents;
	}

	/** The features that have hits now. */
	public Collection<Feature> getFeatureSet()
	{
		return hitsByFeature.keySet();
	}

	public Collection<FeatureHit> getHitsForFeature(Feature f)
	{
		return hitsByFeature.getOrDefault(f, Collections.<FeatureHit>emptyList());
	}

	public Collection<FeatureHit> getHitsForDocument(int row)
	{
		return hitsByDocument.get(row);
	}

	/** Replaces all hits. */
	public void setHits(Collection<FeatureHit> hits)
	{
		hitsByFeature = new HashMap<Feature, Collection<FeatureHit>>();
		hitsByDocument = new ArrayList<Collection<FeatureHit>>();
		for (int row = 0; row < getSize(); row++)
			hitsByDocument.add(new ArrayList<FeatureHit>());
		for (FeatureHit hit : hits)
		{
			hitsByFeature.computeIfAbsent(hit.getFeature(), f -> new ArrayList<FeatureHit>()).add(hit);
			hitsByDocument.get(hit.getDocumentIndex()).add(hit);
		}
	}

	@Override
	public FeatureTable clone()
	{
		Collection<FeatureHit> hits = new ArrayList<FeatureHit>();
		for (Collection<FeatureHit> rowHits : hitsByDocument)
			hits.addAll(rowHits);
		return new FeatureTable(documents, hits);
	}

	/**
	 * The rows whose fold is not the given one (train) or is (not train), renumbered from 0 in
	 * their order, with their hits.
	 */
	public FeatureTable cloneTrainingFold(Map<Integer, Integer> foldsMap, int fold, boolean train)
	{
		List<String> annotations = new ArrayList<String>();
		Collection<FeatureHit> hits = new ArrayList<FeatureHit>();
		for (int row = 0; row < getSize(); row++)
		{
			if (Integer.valueOf(fold).equals(foldsMap.get(row)) == train)
				continue;
			int newRow = annotations.size();
			annotations.add(documents.getAnnotationArray().get(row));
			for (FeatureHit hit : hitsByDocument.get(row))
				hits.add(hit instanceof RegroupFeatureHit
						? new RegroupFeatureHit(hit.getFeature(), newRow, ((RegroupFeatureHit) hit).getOriginalIndex())
						: new FeatureHit(hit.getFeature(), newRow));
		}
		return new FeatureTable(new DocumentList(annotations, documents.getLabels()), hits);
	}

	/** The workbench's tables here always hold nominal labels. */
	public String getClassValueType()
	{
		return "NOMINAL";
	}
}

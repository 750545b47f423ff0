// Stand-in for the workbench's API: the rows of a data set and their labels.
package edu.cmu.side.model.data;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class DocumentList
{
	private final List<String> annotations;
	private final Collection<String> labels;

	public DocumentList(List<String> annotations)
	{
		this(annotations, new TreeSet<String>(annotations));
	}

	/** A part of a larger list keeps the labels of the whole. */
	DocumentList(List<String> annotations, Collection<String> labels)
	{
		this.annotations = annotations;
		this.labels = labels;
	}

	public int getSize()
	{
		return annotations.size();
	}

	public List<String> getAnnotationArray()
	{
		return annotations;
	}

	/** Every label of the data this list was cut from. */
	public Collection<String> getLabels()
	{
		return labels;
	}
}

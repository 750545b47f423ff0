// Stand-in for the workbench's API: a named feature; two features with one name are equal.
package edu.cmu.side.model.feature;

public class Feature
{
	private final String name;

	public Feature(String name)
	{
		this.name = name;
	}

	public String getFeatureName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Feature && name.equals(((Feature) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
}

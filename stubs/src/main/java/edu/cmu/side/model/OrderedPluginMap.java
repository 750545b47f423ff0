// Stand-in for the workbench's API: the host's ordered map of plug-ins, here only constructed and handed on.
package edu.cmu.side.model;

public class OrderedPluginMap
{
}

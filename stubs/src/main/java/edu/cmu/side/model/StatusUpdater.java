// Stand-in for the workbench's API: the host hands one in to report progress; nothing is called on it.
package edu.cmu.side.model;

public class StatusUpdater
{
}

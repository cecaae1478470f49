/* Stand-in for the host framework: marks a Data that a searcher may save as it is. */
package org.openedit.data;

public interface SaveableData
{
}

/* Stand-in for the host framework: runs scripts of one type with variables bound. */
package org.entermediadb.scripts;

import java.util.Map;

public interface ScriptRunner
{
	Object exec(Script inScript, Map inVariables);
}

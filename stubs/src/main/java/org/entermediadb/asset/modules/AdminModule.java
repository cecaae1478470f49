/* Stand-in for the host framework: the "Admin" module; here it only lists the auto-login providers. */
package org.entermediadb.asset.modules;

import java.util.ArrayList;
import java.util.Collection;

public class AdminModule
{
	protected Collection fieldAutoLoginProviders = new ArrayList();

	public Collection getAutoLoginProviders()
	{
		return fieldAutoLoginProviders;
	}

	public void setAutoLoginProviders(Collection inProviders)
	{
		fieldAutoLoginProviders = inProviders;
	}
}

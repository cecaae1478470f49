/*
 * Lets a JGit repository resolver be installed after this object is built and handed out. open
 * passes each request to the current delegate, and refuses requests until one is set.
 */
package org.elneno.git;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ServiceMayNotContinueException;
import org.eclipse.jgit.transport.resolver.RepositoryResolver;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;

public class DelegatingRepoResolver implements RepositoryResolver<HttpServletRequest> {
    /**
     * Volatile so a delegate set on one thread is seen by request threads without locking.
     */
    private volatile RepositoryResolver<HttpServletRequest> delegate;

    public void setDelegate(RepositoryResolver<HttpServletRequest> delegate) {
      this.delegate = delegate;
    }

    @Override
    public Repository open(HttpServletRequest req, String name)
        throws RepositoryNotFoundException, ServiceNotAuthorizedException,
               ServiceNotEnabledException, ServiceMayNotContinueException {
      // Read once into a local so the null check and the call use the same reference, even if
      // setDelegate runs in between.
      RepositoryResolver<HttpServletRequest> resolver = delegate;
      if (resolver == null) {
        // Until a delegate is set, every open fails with this exception rather than a null pointer
        // error.
        throw new ServiceNotEnabledException("Repository resolver not initialized");
      }
      return resolver.open(req, name);
    }
  }

/*
 * Simulates one client: run() opens each of its WebSocket connections and then issues a single
 * authenticated GET for a vote page. HTTP calls go through getClient, which logs in once per
 * thread by posting the access key to the catalog's login page, then caches the cookie-keeping
 * client in a ThreadLocal. Server root, target catalog, key and sockets must be set before run,
 * because the URLs are built from them when the calls are made.
 */
package org.elneno.testbench.loadtest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class TestUser implements Runnable
{
	private static final Log log = LogFactory.getLog(TestUser.class);
	protected String fieldEntermediaKey;
	/**
	 * Holds one logged-in HttpClient per thread; since the ThreadLocal belongs to this instance,
	 * each TestUser logs in separately even when users share a thread.
	 */
	protected ThreadLocal perThreadCache = new ThreadLocal(); 
	protected String fieldServerRoot;
	protected String fieldSocketRoot;
	protected ArrayList<EntermediaSocket> fieldSockets;
	protected String fieldTargetCatalog;
	protected String fieldTargetApp;
	public String getTargetCatalog()
	{
		return fieldTargetCatalog;
	}

	public void setTargetCatalog(String inTargetCatalog)
	{
		fieldTargetCatalog = inTargetCatalog;
	}

	public String getServerRoot()
	{
		return fieldServerRoot;
	}
	
	public void setServerRoot(String inServerRoot)
	{
		fieldServerRoot = inServerRoot;
	}

	public String getSocketRoot()
	{
		return fieldSocketRoot;
	}

	public void setSocketRoot(String inSocketRoot)
	{
		fieldSocketRoot = inSocketRoot;
	}

	public ArrayList<EntermediaSocket> getSockets()
	{
		if( fieldSockets == null )
		{
			fieldSockets = new ArrayList();			
		}
		return fieldSockets;
	}

	public void setSockets(ArrayList<EntermediaSocket> inSockets)
	{
		fieldSockets = inSockets;
	}

 
	public ThreadLocal getPerThreadCache()
	{
		return perThreadCache;
	}
 
	public void setPerThreadCache(ThreadLocal inPerThreadCache)
	{
		perThreadCache = inPerThreadCache;
	}

	public String getEntermediaKey()
	{
		return fieldEntermediaKey;
	}

	public void setEntermediaKey(String inEntermediaKey)
	{
		fieldEntermediaKey = inEntermediaKey;
	}
	/**
	 * The client keeps cookies under the default spec, so the session cookie set by the login
	 * response goes out with later requests. Any failure, including a non-200 status, is only
	 * logged, and the same client is returned either way.
	 */
	public HttpClient login(String inCatalogId)
	{
		RequestConfig globalConfig = RequestConfig.custom()
			    .setCookieSpec(CookieSpecs.DEFAULT)
			    .build();
		
		HttpClient client = HttpClients.custom()
			    .setDefaultRequestConfig(globalConfig)
			    .build();
		
		
		
		// The root and catalog are joined with slashes, so root R and catalog C give
		// R/C/authentication/login.html.
		HttpPost method = new HttpPost(getServerRoot() + "/" + inCatalogId + "/authentication/login.html");

		try
		{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("entermedia.key", getEntermediaKey()));
			method.setEntity(new UrlEncodedFormEntity(nvps));
		

			HttpResponse response = client.execute(method);
						
			StatusLine sl = response.getStatusLine();
			if (sl.getStatusCode() != 200)
			{
				throw new Exception(" ${method} Request failed: status code ${status}");
			}
			else
			{
				log.info("Login sucessful");
			}

		}
		catch (Exception ex)
		{
			log.info("Couldn't login!");
		}
		return client;
	}

	
	@Override
	public void run()
	{		
		// Connection results are not checked, so the GET below runs even if a socket failed to
		// open.
		for (Iterator iterator = getSockets().iterator(); iterator.hasNext();)
		{
			EntermediaSocket entermediaSocket = (EntermediaSocket)iterator.next();
			entermediaSocket.connect();
		}
		get(getServerRoot() + "/" + getTargetCatalog()
			+ "/classes/AXXg-ebJoq46mPp9PM7C/livetest/vote.html?oemaxlevel=1&planid=livetest-AXXg-ebJoq46mPp9PM7C&entermedia.key="
			+ getEntermediaKey());
	}
	/**
	 * Non-200 responses and I/O errors are logged rather than thrown, so one failed request does
	 * not end the user's run.
	 */
	protected void get(String inString)
	{
		try
		{
			HttpClient client = getClient(getTargetCatalog());
			HttpGet get = new HttpGet(inString);
			HttpResponse response = client.execute(get);
							
			StatusLine sl = response.getStatusLine();
			if (sl.getStatusCode() != 200)
			{
				log.info( "Error getting " + inString + " : " + sl.getReasonPhrase());
			}
		}
		catch (ClientProtocolException e)
		{
			log.info(e.getMessage());
		}
		catch (IOException e)
		{
			log.info(e.getMessage());
		}
	}

	
	/**
	 * Logs in only on the first call on a given thread; later calls on that thread reuse the
	 * client, whatever catalog id they pass.
	 */
	public HttpClient getClient(String inCatalogId)
	{
		HttpClient ref = (HttpClient) perThreadCache.get();
		if (ref == null && ref == null)
		{
			ref = login(inCatalogId);
			perThreadCache.set(ref);
		}
		return ref;
		
	}

	/**
	 * Only stores the URI; the socket connects when run() executes.
	 */
	public void addSocket(String inUri)
	{
		EntermediaSocket socket = new EntermediaSocket();
		socket.setUri(inUri);
		getSockets().add(socket);
		
	}
	
	
}

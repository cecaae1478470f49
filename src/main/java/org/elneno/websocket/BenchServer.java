/*
 * Tracks open bench websocket connections and routes JSON messages to them: to every connection,
 * to connections of chosen users, to listed connections, or to peers in one RTC room. Connections
 * live in a copy-on-write set and in a per-user index from user id to that user's connections, and
 * addConnection and removeConnection keep the two in step. saveMessage stores chat "thought"
 * records through the catalog's media archive and merges quick follow-ups from the same user.
 * Collaborators are resolved lazily from the module manager, so setModuleManager must be called
 * before any getter that falls back to it. streamCustomContent posts an agent reply on a
 * background thread.
 */
package org.elneno.websocket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.ExecutorManager;
import org.elneno.fsm.ElneNo;
import org.elneno.llm.GptManager;
import org.elneno.testbench.TestBench;

public class BenchServer
{
	private static final Log log = LogFactory.getLog(BenchServer.class);
	public BenchServer()
	{
	}

	/**
	 * A copy-on-write set, so broadcasts iterate over a snapshot and keep working while
	 * connections are added or removed.
	 */
	private Set<BenchConnection> connections = new CopyOnWriteArraySet<BenchConnection>();
	/**
	 * Maps a user id to the list of that user's connections. The add and remove methods keep it in
	 * step with the set above.
	 */
	private HashMap<String, ArrayList> fieldConnectionMap;
	private static final String CACHENAME = "BenchServer";
	protected CacheManager fieldCacheManager;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected JSONParser fieldJSONParser;

	/**
	 * Creates an empty map on first use. Later calls return the same instance unless
	 * setConnectionMap replaces it.
	 */
	public HashMap<String,ArrayList> getConnectionMap() {
		if (fieldConnectionMap == null) {
			fieldConnectionMap = new HashMap<String, ArrayList>();
		}
		return fieldConnectionMap;
	}
	public void setConnectionMap(HashMap inConnectionMap) {
		fieldConnectionMap = inConnectionMap;
	}

	public JSONParser getJSONParser()
	{
		if (fieldJSONParser == null)
		{
			fieldJSONParser = new JSONParser();
		}
		return fieldJSONParser;
	}

	/**
	 * Looks up the "testBench" bean for one catalog, so a module manager must already be set.
	 */
	public TestBench getTestBench(String inCatalogId)
	{
		TestBench bench = (TestBench)getModuleManager().getBean(inCatalogId,"testBench");
		return bench;
	}
		
	/**
	 * Fetches the global "searcherManager" bean once and keeps it; a value given through the
	 * setter takes precedence.
	 */
	public SearcherManager getSearcherManager()
	{
		if(fieldSearcherManager == null)
		{
			fieldSearcherManager = (SearcherManager)getModuleManager().getBean("searcherManager");
		}
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}


	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager){
		fieldModuleManager = inModuleManager;
	}

	public CacheManager getCacheManager()
	{
		if(fieldCacheManager == null)
		{
			fieldCacheManager = (CacheManager)getModuleManager().getBean("cacheManager");
		}
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	/**
	 * Finds the very same instance by reference, not by equals, and removes it from the set. If it
	 * has a user id, it is also removed from that user's list, and the map entry is dropped once
	 * the list is empty so isUserConnected turns false. The loop stops after the first match; a
	 * connection not in the set changes nothing.
	 */
	public void removeConnection(BenchConnection inBenchConnection)
	{
		Iterator iterator = this.connections.iterator();

		while(iterator.hasNext())
		{
			BenchConnection benchConnection = (BenchConnection)iterator.next();
			if (inBenchConnection != benchConnection)
			{
				continue;
			}
			// Removing while iterating is allowed here because the copy-on-write iterator walks a
			// snapshot.
			this.connections.remove(benchConnection);
			if (inBenchConnection.getUserId() != null)
			{
				ArrayList connections = getConnectionMap().get(inBenchConnection.getUserId());
				connections.remove(benchConnection);
				if (connections.size() == 0)
				{
					getConnectionMap().remove(inBenchConnection.getUserId());
				}
			}
			break;
		}
	}

	/**
	 * Replaces any earlier connection with the same session id. Example: session "s1" reconnects
	 * as B while A still holds "s1". A is queued, B joins its user's list, A is removed from the
	 * set and from the list, then B joins the set.
	 */
	public void addConnection(BenchConnection inConnection)
	{	
		log.debug("starting to add connnection");
		String sessionid = inConnection.getSessionId();
		ArrayList toremove = new ArrayList();
		Iterator iterator = this.connections.iterator();
		while (iterator.hasNext())
		{
			BenchConnection benchConnection = (BenchConnection) iterator.next();
			String oldid = benchConnection.getSessionId();
			// A null session id never matches, so a connection without one displaces nothing.
			if(oldid != null && oldid.equals( sessionid ))
			{
				toremove.add(benchConnection);
				log.info("removing" + benchConnection.getSessionId() + " USer was " + benchConnection.getUserId());
			}
		}
		if (inConnection.getUserId() != null)
		{
			ArrayList connections = (ArrayList)getConnectionMap().get(inConnection.getUserId());
			if (connections == null)
			{
				connections = new ArrayList();
				getConnectionMap().put(inConnection.getUserId(), connections);
			}
			connections.add(inConnection);
		}
		
		// Old connections are removed only after the new one is in its user's list. When both
		// belong to the same user, the list therefore never empties, and the map entry survives.
		for ( Iterator iterator1 = toremove.iterator(); iterator1.hasNext(); )
		{
			BenchConnection connection = (BenchConnection) iterator1.next();
			
			this.removeConnection(connection);
		}
		// The first count is distinct users and the second is raw connections, both taken before
		// the new connection joins the set.
		log.info( "Total User Connections: " + getConnectedUsers().size() );
		log.info( "Total User Connections: " + this.connections.size() );
		log.info("adding " + inConnection.getUserId() + ":" + inConnection.getSessionId());
		this.connections.add(inConnection);
		
	}

	/**
	 * Returns the number of distinct non-null user ids across all connections.
	 */
	public int getTotalSessionsByUser()
	{
		return getConnectedUsers().size();
	}
	/**
	 * Collects each non-null user id once, in first-seen order.
	 */
	public List getConnectedUsers()
	{
		ArrayList users = new ArrayList();
		for (BenchConnection connection : connections)
		{
			if(connection.getUserId() == null || users.contains(connection.getUserId()))
			{
				continue;
			}
			users.add(connection.getUserId());
		}
		return users;
	}

	/**
	 * True only when the index holds a non-empty list for the id.
	 */
	public boolean isUserConnected(String inId)
	{
		ArrayList connections = (ArrayList)getConnectionMap().get(inId);
		if (connections != null && connections.size() > 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * Sends to every connection in the set, including those without a user id.
	 */
	public void broadcastMessage( JSONObject inMap )
	{
		log.debug("Sending " + inMap.toJSONString() + " to " + connections.size() + "Clients");
		for (Iterator iterator = this.connections.iterator(); iterator.hasNext();)
		{
			BenchConnection benchConnection = (BenchConnection) iterator.next();
			benchConnection.sendMessage(inMap);
		}

	}

	public ExecutorManager getExecutorManager(String inCatalogId)
	{
		ExecutorManager queue = (ExecutorManager)getModuleManager().getBean(inCatalogId, "executorManager");
		return queue;
	}

	/**
	 * Selects connections by user id. A connection with a null user id is reached only if the list
	 * itself contains null.
	 */
	public void broadcastMessage(List<String> inUsers, JSONObject inCommand)
	{
		for (Iterator iterator = this.connections.iterator(); iterator.hasNext();)
		{
			BenchConnection benchConnection = (BenchConnection) iterator.next();
			if (inUsers.contains(benchConnection.getUserId()) )
			{
				benchConnection.sendMessage(inCommand);
			}
		}		
	}
	/**
	 * Membership is tested with List.contains, which relies on the equals of BenchConnection.
	 */
	public void broadcastToConnections(List<BenchConnection> inUsers, JSONObject inCommand)
	{
		for (Iterator iterator = connections.iterator(); iterator.hasNext();) 
		{
			BenchConnection benchConnection = (BenchConnection) iterator.next();
			if (inUsers.contains(benchConnection))
			{
				benchConnection.sendMessage(inCommand);
			}
		}		
	}
	public void sendMessage(String inUserId, JSONObject inCommand)
	{
		sendMessage(inUserId,inCommand,true);
	}
	/**
	 * Reaches only the connections in the per-user index, not the whole set, and skips null
	 * entries in the user's list.
	 */
	public void sendMessage(String inUserId, JSONObject inCommand, boolean allowduplicates)
	{
		ArrayList userconnections = (ArrayList)getConnectionMap().get(inUserId);
		if (userconnections != null)
		{
			Iterator iterator = userconnections.iterator();
			while (iterator.hasNext())
			{
				BenchConnection connection = (BenchConnection) iterator.next();
				if(connection != null)
					connection.sendMessage(inCommand);
			}
		}
	}

	/**
	 * Wraps the user's id in a one-element list and reuses the user-filtered broadcast.
	 */
	public void broadcastMessage(User inUser, JSONObject inMessage)
	{
		ArrayList users = new ArrayList();
		users.add(inUser.getId());
		broadcastMessage(users, inMessage);
	}
	
	public Data saveMessage(JSONObject inMap)
	{
		return saveMessage(inMap,true);
	}
	/**
	 * Looks for the newest thought on the same framepath saved within the last 9 seconds. If it
	 * came from the same user and inCheckRecent is true, the new content is appended to it.
	 * Otherwise a new record is built. Every key of the map is then copied onto the record, which
	 * is saved, a "saved" data event is fired, and the new id is written back into inMap.
	 */
	public Data saveMessage(JSONObject inMap, boolean inCheckRecent)
	{
		String catalogid = (String)inMap.get("catalogid");
		log.info("Saving Message: " + inMap.toJSONString());
		MediaArchive archive = (MediaArchive)getModuleManager().getBean(catalogid,"mediaArchive");
		
		Searcher chats = archive.getSearcher("thought");
		
		
		String framepath = (String)inMap.get("framepath");
		inMap.get("frame");

		// A missing "user" value throws NullPointerException here.
		String userid = inMap.get("user").toString();

		//Check for recent messages
		long now = System.currentTimeMillis() - 9000; //look back 9 seconds
		Data lastOne = chats.query().exact("framepath",framepath).after("date", new Date(now)).sort("dateDown").searchOne();

		//if user is the same then put it all in one container

		Data thought = null;
		// String.valueOf turns a missing content into the text "null".
		String newmessage = String.valueOf( inMap.get("content") );
		if(lastOne != null && inCheckRecent)
		{
			String lastUserId = lastOne.get("user");
			if( lastUserId.contentEquals(userid))
			{
				//Add this to existing
				thought = lastOne;
				String combined = lastOne.get("message");
				// Example: an earlier "hi" followed by "there" becomes "hi<br>there".
				combined = combined + "<br>" + newmessage;
				lastOne.setValue("message",combined);
			}
		}
		if(thought == null)
		{
			thought = (Data)chats.createNewData();
			Date date = new Date();
			thought.setValue("date", date);
			DateFormat fm = DateStorageUtil.getStorageUtil().getDateFormat("dd/MM/yyyy hh:mm");
			thought.setValue("timestamp",fm.format(date) );
			thought.setValue("timestampunix",date.getTime() ); 

			thought.setValue("user", userid );
			thought.setValue("framepath",framepath);
			thought.setValue("channeltype",inMap.get("channeltype"));
	
			thought.setValue("message", newmessage);
		}
		
		// Map values overwrite the fields set above under the same keys. On a new record, a
		// "message" key in the map replaces the content text; on a merged record, message and
		// content are skipped.
		for (Iterator iterator = inMap.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			if (thought == lastOne && ("message".equals(key) || "content".equals(key)))
			{
				continue; //keep the combined text
			}
			thought.setValue(key,inMap.get(key));
		}
		String replytoid = (String) inMap.get("replytoid");
		if (replytoid != null)
		{
			thought.setValue("replytoid", replytoid);
		}
		chats.saveData(thought);
		User user = archive.getUser(userid);
		
		archive.fireDataEvent(user, "thought", "saved", thought);
		String messageid = thought.getId();
		// Mutates the caller's map so it carries the saved record's id.
		inMap.put("messageid", messageid);
		
		if (inMap.get("assetid") != null) 
		{
			String assetid = String.valueOf( inMap.get("assetid") );
			if (assetid != null) 
			{
				Asset asset = archive.getAsset(assetid);
				if( asset != null )
				{
					// The asset is saved only when the flag is not yet true, so repeat messages do
					// not resave it.
					if (!asset.isPropertyTrue("haschat"))
					{
						asset.setValue("haschat", true);
						archive.saveAsset(asset);
					}
				}
				// Fires the chat event even when the asset lookup returned null.
				archive.fireMediaEvent("assetchat", user, asset);
			}
		}
		return thought;
	}
	
	/**
	 * Loads the framenode record whose id is the map's "frame", creating one with that id when
	 * none exists. A stored channeltype wins; the map's value fills it only when the record has
	 * none. The record is saved either way, even when both values are null.
	 */
	public Data loadChannel(JSONObject inMap) 
	{
		String catalogid = (String)inMap.get("catalogid");
		TestBench bench = getTestBench(catalogid);
		
		Searcher channels = bench.getSearcher("framenode");
		
		String channelid = (String)inMap.get("frame");
		Data channel = (Data)channels.searchById(channelid);
		if( channel == null)
		{
			channel = channels.createNewData();
			channel.setId(channelid);
		}
		String channeltype = channel.get("channeltype");
		if(channeltype == null)
		{
			channeltype = (String)inMap.get("channeltype");
			if(channeltype != null)
			{
				channel.setValue("channeltype",channeltype);
				channels.saveData(channel);	
			}
		}
		channel.setValue("channeltype",channeltype);
		channels.saveData(channel);
		return channel;
	}

	public void streamCustomContent(final String inCatalogId, WebPageRequest inReq, String content,boolean saveToHistory, final String userId,String framepath,boolean immediate) 
	{
		 // Runs on a fresh single-thread executor, so the caller returns before anything is sent
		 // or stored.
		 Runnable task = () -> 
		   {
				TestBench bench = getTestBench(inCatalogId);
				GptManager manager = (GptManager)bench.getBean("gptManager");
				Searcher chats = bench.getSearcher("thought");

				Data newMessage = chats.createNewData();
				newMessage.setValue("framepath",framepath);
				newMessage.setValue("userid","agent");
				newMessage.setValue("user","agent");
				newMessage.setValue("author","agent");
				newMessage.setValue("messagetype","airesponse");

				// Saves the record first so it has an id to send as messageid.
				chats.saveData(newMessage);
				Date date = new Date();
				String timestamp = DateStorageUtil.getStorageUtil().getJsonFormat().format( date );
				StringBuffer buffer = new StringBuffer();
				buffer.append(content);
				
				JSONObject msg = new JSONObject();
				msg.put("frame",framepath);
				msg.put("messageid",newMessage.getId());
				msg.put("catalogid",inCatalogId);
				msg.put("userid","agent");
				msg.put("user","agent");
				msg.put("author","agent");
				msg.put("date",timestamp);
				msg.put("timestampunix", date.getTime());
				msg.put("command","messagereceived");
				msg.put("content", content);
				// Goes to every connection on the bench's server, not only the requesting user.
				bench.getBenchServer().broadcastMessage(msg);
				
				// Reuses the same object, so the "done" command carries the same frame and
				// messageid with empty content.
				msg.put("command","done");	
				msg.put("content","");
				bench.getBenchServer().broadcastMessage(msg);
				
				newMessage.setValue("message", buffer.toString());
				newMessage.setValue("date",date);
				
				newMessage.setValue("timestamp",DateStorageUtil.getStorageUtil().getDateFormat("dd/MM/yyyy hh:mm").format(date) ); 
				newMessage.setValue("timestampunix",date.getTime() );

				// A second save stores the text and timestamps on the record created above.
				chats.saveData(newMessage);
				
		};

		Executors.newSingleThreadExecutor().execute(task);
	}

	/**
	 * Broadcasts the frame's current "state" value to every connection. Any exception is logged
	 * and not rethrown.
	 */
	public void sendStateUpdate(TestBench bench, org.elneno.fsm.ElneNo frame)
	{
		try
		{
			JSONObject msg = new JSONObject();
			msg.put("command", "stateupdate");
			msg.put("catalogid", bench.getCatalogId());
			msg.put("frame", frame.getId());
			msg.put("state", frame.getValue("state"));
			msg.put("timestampunix", System.currentTimeMillis());
			
			this.broadcastMessage(msg);
			log.debug("State update broadcast: " + msg.toJSONString());
		} catch (Exception e)
		{
			log.error("Error sending state update", e);
		}
	}
	
	/**
	 * Broadcast WebRTC signaling messages to peers in same room (sessionid).
	 */
	public void broadcastRtc(JSONObject message, BenchConnection sender)
	{
		// Takes the room from "sessionid", falling back to "rtc-session", and writes it back under
		// "sessionid". Example: a message holding only rtc-session "r1" goes out with sessionid
		// "r1" to every other connection whose "rtc-session" property is "r1".
		String roomId = (String) message.get("sessionid");
		if (roomId == null)
			roomId = (String) message.get("rtc-session");
		if (roomId != null)
			message.put("sessionid", roomId);

		for (BenchConnection conn : connections)
		{
			// The sender is skipped by reference. With no room id at all, nothing is sent.
			if (conn == sender)
				continue;
			String connRoom = (String) conn.getProperties().get("rtc-session");
			if (roomId != null && roomId.equals(connRoom))
			{
				conn.sendMessage(message);
			}
		}
	}
}

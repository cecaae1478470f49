/*
 * Stand-in for the host framework: the catalog bean "mediaArchive", one per catalog, in front of the
 * catalog's searchers (through the SearcherManager), beans, users, events, caches and locks.
 * - Assets are the "asset" searcher's records (an AssetSearcher); their originals are under
 *   /WEB-INF/data/<catalogid>/originals/<sourcepath>. Categories are the "category" searcher's
 *   (a CategorySearcher).
 * - Events go to the event manager (the catalog's "eventManager" bean unless set) as WebEvents
 *   (catalog, search type, operation, user, source; the property "dataid" holds the record's id).
 * - Catalog settings are the "catalogsettings" records: the setting's id and its "value".
 */
package org.entermediadb.asset;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.scanner.AssetImporter;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.asset.xmldb.CategoryArchive;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.cache.CacheManager;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.QueryBuilder;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.event.EventManager;
import org.openedit.event.WebEvent;
import org.openedit.locks.LockManager;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.profile.UserProfileManager;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.users.UserManager;

public class MediaArchive implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(MediaArchive.class);
	protected String fieldCatalogId;
	protected String fieldMediaDbId;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected PageManager fieldPageManager;
	protected CacheManager fieldCacheManager;
	protected EventManager fieldEventManager;
	protected LockManager fieldLockManager = new LockManager();
	protected AssetImporter fieldAssetImporter;
	protected UserProfileManager fieldUserProfileManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	/** The application that serves the catalog's files; the catalog id unless set. */
	public String getMediaDbId()
	{
		return fieldMediaDbId == null ? getCatalogId() : fieldMediaDbId;
	}

	public void setMediaDbId(String inMediaDbId)
	{
		fieldMediaDbId = inMediaDbId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/** A bean of this catalog (or a global one). */
	public Object getBean(String inId)
	{
		return getModuleManager().getBean(getCatalogId(), inId);
	}

	/** The "searcherManager" bean, unless one was set. */
	public SearcherManager getSearcherManager()
	{
		if (fieldSearcherManager == null)
		{
			fieldSearcherManager = (SearcherManager) getModuleManager().getBean("searcherManager");
		}
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	/** The "pageManager" bean, unless one was set. */
	public PageManager getPageManager()
	{
		if (fieldPageManager == null)
		{
			fieldPageManager = (PageManager) getModuleManager().getBean("pageManager");
		}
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/** The "cacheManager" bean, unless one was set. */
	public CacheManager getCacheManager()
	{
		if (fieldCacheManager == null)
		{
			fieldCacheManager = (CacheManager) getModuleManager().getBean("cacheManager");
		}
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	/** The catalog's "eventManager" bean, unless one was set. */
	public EventManager getEventManager()
	{
		if (fieldEventManager == null)
		{
			fieldEventManager = (EventManager) getBean("eventManager");
		}
		return fieldEventManager;
	}

	public void setEventManager(EventManager inEventManager)
	{
		fieldEventManager = inEventManager;
	}

	/** The locks of this catalog. */
	public LockManager getLockManager()
	{
		return fieldLockManager;
	}

	public Searcher getSearcher(String inSearchType)
	{
		return getSearcherManager().getSearcher(getCatalogId(), inSearchType);
	}

	public Data getCachedData(String inSearchType, String inId)
	{
		return getSearcherManager().getCachedData(getCatalogId(), inSearchType, inId);
	}

	public void saveData(String inSearchType, Data inData)
	{
		getSearcher(inSearchType).saveData(inData);
	}

	public PropertyDetailsArchive getPropertyDetailsArchive()
	{
		return getSearcherManager().getPropertyDetailsArchive(getCatalogId());
	}

	/** The "value" of the catalog setting, or null when it is not set. */
	public String getCatalogSettingValue(String inId)
	{
		Data setting = (Data) getSearcher("catalogsettings").searchById(inId);
		return setting == null ? null : setting.get("value");
	}

	/** Forgets the catalog's loaded searchers, so their records are read again. */
	public void clearAll()
	{
		getSearcherManager().reloadLoadedSettings(getCatalogId());
	}

	/** Empties every cache of the cache manager. */
	public void clearCaches()
	{
		getCacheManager().clearAll();
	}

	// Users

	/** The catalog's "userManager" bean. */
	public UserManager getUserManager()
	{
		return (UserManager) getBean("userManager");
	}

	public User getUser(String inId)
	{
		return getUserManager().getUser(inId);
	}

	public UserProfileManager getUserProfileManager()
	{
		if (fieldUserProfileManager == null)
		{
			UserProfileManager manager = new UserProfileManager();
			manager.setCatalogId(getCatalogId());
			manager.setSearcherManager(getSearcherManager());
			manager.setUserManager(getUserManager());
			fieldUserProfileManager = manager;
		}
		return fieldUserProfileManager;
	}

	public UserProfile getUserProfile(String inUserId)
	{
		return getUserProfileManager().getUserProfile(inUserId);
	}

	// Assets

	public AssetSearcher getAssetSearcher()
	{
		return (AssetSearcher) getSearcher("asset");
	}

	/** The catalog's "assetImporter" bean, else a plain one, unless one was set. */
	public AssetImporter getAssetImporter()
	{
		if (fieldAssetImporter == null)
		{
			fieldAssetImporter = (AssetImporter) getBean("assetImporter");
		}
		if (fieldAssetImporter == null)
		{
			fieldAssetImporter = new AssetImporter();
		}
		return fieldAssetImporter;
	}

	public void setAssetImporter(AssetImporter inAssetImporter)
	{
		fieldAssetImporter = inAssetImporter;
	}

	public Asset getAsset(String inId)
	{
		return (Asset) getAssetSearcher().searchById(inId);
	}

	public Asset getAssetBySourcePath(String inSourcePath)
	{
		return (Asset) getAssetSearcher().query().exact("sourcepath", inSourcePath).searchOne();
	}

	/** A new asset with the sourcepath and the searcher's next id, not saved yet. */
	public Asset createAsset(String inSourcePath)
	{
		Asset asset = (Asset) getAssetSearcher().createNewData();
		asset.setId(getAssetSearcher().nextId());
		asset.setSourcePath(inSourcePath);
		return asset;
	}

	public void saveAsset(Asset inAsset)
	{
		getAssetSearcher().saveData(inAsset);
	}

	/** The original file: originals/<sourcepath>, or the primary file inside it when that is a folder. */
	public ContentItem getOriginalDocument(Asset inAsset)
	{
		return getPageManager().getContent(getOriginalsPath() + getOriginalPath(inAsset));
	}

	/** The original's path below the originals folder, with each part URL-encoded. */
	public String asLinkToOriginal(Asset inAsset)
	{
		StringBuilder link = new StringBuilder();
		for (String part : getOriginalPath(inAsset).split("/"))
		{
			if (part.isEmpty())
			{
				continue;
			}
			if (link.length() > 0)
			{
				link.append('/');
			}
			link.append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return link.toString();
	}

	protected String getOriginalsPath()
	{
		return "/WEB-INF/data/" + getCatalogId() + "/originals/";
	}

	protected String getOriginalPath(Asset inAsset)
	{
		String sourcepath = inAsset.getSourcePath();
		if (sourcepath == null)
		{
			throw new OpenEditException("Asset " + inAsset.getId() + " has no sourcepath");
		}
		String primary = inAsset.getPrimaryFile();
		if (primary != null && getPageManager().getContent(getOriginalsPath() + sourcepath).isFolder())
		{
			return sourcepath + "/" + primary;
		}
		return sourcepath;
	}

	/** "image", "video", "audio" or "document" from the MIME type of the file extension; "default" for others. */
	public String getMediaRenderType(String inFileFormat)
	{
		if (inFileFormat == null)
		{
			return "default";
		}
		String mime = URLConnection.getFileNameMap().getContentTypeFor("file." + inFileFormat.toLowerCase());
		if (mime == null)
		{
			return "default";
		}
		if (mime.startsWith("image/"))
		{
			return "image";
		}
		if (mime.startsWith("video/"))
		{
			return "video";
		}
		if (mime.startsWith("audio/"))
		{
			return "audio";
		}
		if (mime.equals("application/pdf") || mime.startsWith("text/"))
		{
			return "document";
		}
		return "default";
	}

	// Categories

	public CategorySearcher getCategorySearcher()
	{
		return (CategorySearcher) getSearcher("category");
	}

	public Category getCategory(String inId)
	{
		return getCategorySearcher().getCategory(inId);
	}

	public Category createCategoryPath(String inPath)
	{
		return getCategorySearcher().createCategoryPath(inPath);
	}

	// Events

	protected void fire(WebEvent inEvent)
	{
		EventManager manager = getEventManager();
		if (manager == null)
		{
			log.debug("No eventManager for " + getCatalogId() + "; dropped " + inEvent);
			return;
		}
		manager.fireEvent(inEvent);
	}

	protected WebEvent createEvent(User inUser, String inSearchType, String inOperation)
	{
		WebEvent event = new WebEvent();
		event.setCatalogId(getCatalogId());
		event.setSearchType(inSearchType);
		event.setOperation(inOperation);
		event.setUser(inUser);
		return event;
	}

	/** An event about a record of a search type. */
	public void fireDataEvent(User inUser, String inSearchType, String inOperation, Data inData)
	{
		WebEvent event = createEvent(inUser, inSearchType, inOperation);
		event.setSource(inData);
		if (inData != null)
		{
			event.setSourcePath(inData.getSourcePath());
			event.setProperty("dataid", inData.getId());
		}
		fire(event);
	}

	/** An event about an asset; search type "asset". */
	public void fireMediaEvent(String inOperation, User inUser, Asset inAsset)
	{
		WebEvent event = createEvent(inUser, "asset", inOperation);
		event.setSource(inAsset);
		if (inAsset != null)
		{
			event.setSourcePath(inAsset.getSourcePath());
			event.setProperty("dataid", inAsset.getId());
			event.setProperty("assetid", inAsset.getId());
		}
		fire(event);
	}

	/** An event carrying the values of the map. */
	public void fireGeneralEvent(User inUser, String inSearchType, String inOperation, Map inValues)
	{
		WebEvent event = createEvent(inUser, inSearchType, inOperation);
		if (inValues != null)
		{
			for (Object key : inValues.keySet())
			{
				event.setValue(String.valueOf(key), inValues.get(key));
			}
		}
		fire(event);
	}

	/** The original file of the asset. */
	public ContentItem getOriginalContent(Asset inAsset)
	{
		return getOriginalDocument(inAsset);
	}

	public CategoryArchive getCategoryArchive()
	{
		return new CategoryArchive(getCategorySearcher());
	}

	public AssetManager getAssetManager()
	{
		return new AssetManager(this);
	}

	/** A query on the searcher of the search type. */
	public QueryBuilder query(String inSearchType)
	{
		return getSearcher(inSearchType).query();
	}

	/** The record of the search type with the id, or null. */
	public Data getData(String inSearchType, String inId)
	{
		return (Data) getSearcher(inSearchType).searchById(inId);
	}

	/** The link to the asset's preview made with the preset (such as image1500x1500.jpg), under the generated files of its original. */
	public String asLinkToPreview(Asset inAsset, String inPreset)
	{
		return "/" + getMediaDbId() + "/services/module/asset/downloads/generated/" + asLinkToOriginal(inAsset) + "/" + inPreset;
	}

	/** The catalog's home path in the web app: "/<catalogid>". */
	public String getCatalogHome()
	{
		return "/" + getCatalogId();
	}

	/** The file at the web app path. */
	public ContentItem getContent(String inPath)
	{
		return getPageManager().getContent(inPath);
	}
}

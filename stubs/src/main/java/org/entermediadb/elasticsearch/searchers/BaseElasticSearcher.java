/*
 * Stand-in for the host framework: the searcher of one search type in one catalog. Records are kept in
 * memory, each as the document its hooks build (updateIndex, addCustomFields) and as the values it was
 * saved with (a declared field as its getValue gives it), and the documents are saved to
 * WEB-INF/data/<catalogid>/<searchtype>.json as a JSON list.
 * Fields named in setFields are the declared ones; with none declared, every value is a field.
 * A value of "*" for exact or matches matches every record; a whole number in the file is read as an Integer
 * (also inside lists and objects), and a record hands back a date stored in the storage form as a Date.
 * clearIndex drops the index, which the next use builds again from the file and reIndexAll.
 */
package org.entermediadb.elasticsearch.searchers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.MultiValued;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.BaseData;
import org.openedit.data.PropertyDetail;
import org.openedit.data.PropertyDetails;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.QueryBuilder;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.hittracker.Term;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.XContentBuilder;

public class BaseElasticSearcher implements Searcher
{
	protected String fieldCatalogId;
	protected String fieldSearchType;
	protected String fieldNewDataName;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected CacheManager fieldCacheManager;
	protected PropertyDetails fieldPropertyDetails = new PropertyDetails();
	protected File fieldDataFile;
	/** id -> the indexed document */
	protected Map<String, Map> fieldDocuments;
	/** id -> the values the record was saved with */
	protected Map<String, Data> fieldSaved;
	protected long fieldLastId;
	protected boolean fieldIndexCleared;
	protected static final Pattern STORED_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}([+-]\\d{2}:\\d{2}|Z)");
	protected SearchSecurity fieldSearchSecurity;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getSearchType()
	{
		return fieldSearchType;
	}

	public void setSearchType(String inSearchType)
	{
		fieldSearchType = inSearchType;
	}

	public String getIndexId()
	{
		return getCatalogId() + "/" + getSearchType();
	}

	public String getNewDataName()
	{
		return fieldNewDataName;
	}

	public void setNewDataName(String inName)
	{
		fieldNewDataName = inName;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public CacheManager getCacheManager()
	{
		if (fieldCacheManager == null && getModuleManager() != null)
		{
			fieldCacheManager = (CacheManager) getModuleManager().getBean("cacheManager");
		}
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	public PropertyDetailsArchive getPropertyDetailsArchive()
	{
		return getSearcherManager().getPropertyDetailsArchive(getCatalogId());
	}

	public File getDataFile()
	{
		return fieldDataFile;
	}

	public void setDataFile(File inFile)
	{
		fieldDataFile = inFile;
	}

	/** The declared fields, comma separated. */
	public void setFields(String inFields)
	{
		for (String id : inFields.split(","))
		{
			if (!id.trim().isEmpty())
			{
				PropertyDetail detail = new PropertyDetail();
				detail.setId(id.trim());
				fieldPropertyDetails.addDetail(detail);
			}
		}
	}

	public PropertyDetail getDetail(String inId)
	{
		return inId == null ? null : fieldPropertyDetails.getDetail(inId);
	}

	public PropertyDetails getPropertyDetails()
	{
		return fieldPropertyDetails;
	}

	public void putMappings()
	{
	}

	protected synchronized void loadIfNeeded()
	{
		if (fieldDocuments != null)
		{
			return;
		}
		fieldDocuments = new LinkedHashMap<String, Map>();
		fieldSaved = new HashMap<String, Data>();
		if (fieldDataFile != null && fieldDataFile.exists())
		{
			try
			{
				JSONArray rows = (JSONArray) new JSONParser().parse(Files.readString(fieldDataFile.toPath(), StandardCharsets.UTF_8));
				for (Object row : rows)
				{
					Map doc = (Map) row;
					doc.replaceAll((key, value) -> asInteger(value));
					String id = String.valueOf(doc.get("id"));
					fieldDocuments.put(id, doc);
					noteId(id);
				}
			}
			catch (Exception ex)
			{
				throw new OpenEditException("Could not read " + fieldDataFile, ex);
			}
		}
		if (fieldIndexCleared)
		{
			fieldIndexCleared = false;
			reIndexAll();
		}
	}

	/** A whole number read from the file, as the Integer it was saved as when it fits one, also inside lists and objects. */
	protected Object asInteger(Object inValue)
	{
		if (inValue instanceof Long && (Long) inValue == ((Long) inValue).intValue())
		{
			return ((Long) inValue).intValue();
		}
		if (inValue instanceof Map)
		{
			((Map) inValue).replaceAll((key, value) -> asInteger(value));
		}
		else if (inValue instanceof List)
		{
			((List) inValue).replaceAll(this::asInteger);
		}
		return inValue;
	}

	/** A date stored as text in the storage form, as the Date it was saved as. */
	protected Object asDate(Object inValue)
	{
		if (inValue instanceof String && STORED_DATE.matcher((String) inValue).matches())
		{
			return DateStorageUtil.getStorageUtil().parseFromStorage((String) inValue);
		}
		return inValue;
	}

	protected void noteId(String inId)
	{
		try
		{
			fieldLastId = Math.max(fieldLastId, Long.parseLong(inId));
		}
		catch (NumberFormatException ex)
		{
			// not a counted id
		}
	}

	protected synchronized void persist()
	{
		if (fieldDataFile == null)
		{
			return;
		}
		StringBuilder text = new StringBuilder("[\n");
		for (Iterator<Map> iterator = fieldDocuments.values().iterator(); iterator.hasNext();)
		{
			text.append(JSONValue.toJSONString(new TreeMap(iterator.next())));
			text.append(iterator.hasNext() ? ",\n" : "\n");
		}
		text.append("]\n");
		try
		{
			fieldDataFile.getParentFile().mkdirs();
			Files.writeString(fieldDataFile.toPath(), text, StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not save " + fieldDataFile, ex);
		}
	}

	public synchronized String nextId()
	{
		loadIfNeeded();
		fieldLastId++;
		while (fieldDocuments.containsKey(String.valueOf(fieldLastId)))
		{
			fieldLastId++;
		}
		return String.valueOf(fieldLastId);
	}

	public Data createNewData()
	{
		if (getNewDataName() != null)
		{
			return (Data) getModuleManager().getBean(getCatalogId(), getNewDataName(), false);
		}
		return new BaseData();
	}

	public SearchQuery createSearchQuery()
	{
		return new ElasticSearchQuery();
	}

	public QueryBuilder query()
	{
		return new QueryBuilder(this);
	}

	/** The hit as a Data of this searcher, with the values it holds. */
	public Data loadData(Data inHit)
	{
		if (inHit == null)
		{
			return null;
		}
		Data data = createNewData();
		data.setId(inHit.getId());
		data.setProperties(new HashMap(inHit.getProperties()));
		if (inHit.getName() != null)
		{
			data.setName(inHit.getName());
		}
		if (inHit.getSourcePath() != null)
		{
			data.setSourcePath(inHit.getSourcePath());
		}
		return data;
	}

	public Data loadData(String inId)
	{
		return (Data) searchById(inId);
	}

	public Object searchById(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		synchronized (this)
		{
			loadIfNeeded();
			if (!fieldDocuments.containsKey(inId))
			{
				return null;
			}
			return toData(inId);
		}
	}

	public Object searchByField(String inField, String inValue)
	{
		return query().exact(inField, inValue).searchOne();
	}

	public Object searchByQuery(SearchQuery inQuery)
	{
		HitTracker hits = search(inQuery);
		return hits.first();
	}

	public HitTracker fieldSearch(String inField, String inValue)
	{
		return query().match(inField, inValue).search();
	}

	/** A fresh Data of this searcher holding the record's values: its indexed document, and over it the values as saved. */
	protected Data toData(String inId)
	{
		Data data = createNewData();
		data.setId(inId);
		Data saved = fieldSaved.get(inId);
		Map copy = new HashMap(fieldDocuments.get(inId));
		copy.replaceAll((key, value) -> asDate(value));
		if (saved != null)
		{
			copy.putAll(saved.getProperties());
		}
		copy.remove("id");
		data.setProperties(copy);
		String name = saved != null ? saved.getName() : (String) copy.get("name");
		if (name != null)
		{
			data.setName(name);
		}
		String sourcepath = saved != null ? saved.getSourcePath() : (String) copy.get("sourcepath");
		if (sourcepath != null)
		{
			data.setSourcePath(sourcepath);
		}
		return data;
	}

	/** The values a search sees: the document, and over it the values as saved. */
	protected Map view(String inId)
	{
		Map view = new HashMap(fieldDocuments.get(inId));
		Data saved = fieldSaved.get(inId);
		if (saved != null)
		{
			view.putAll(saved.getProperties());
			view.put("name", saved.getName());
			view.put("sourcepath", saved.getSourcePath());
		}
		view.put("id", inId);
		return view;
	}

	public HitTracker search(SearchQuery inQuery)
	{
		List<Data> found = new ArrayList<Data>();
		JSONObject aggregations = null;
		synchronized (this)
		{
			loadIfNeeded();
			if (!inQuery.isForceEmpty())
			{
				List<Map> views = new ArrayList<Map>();
				for (String id : fieldDocuments.keySet())
				{
					Map view = view(id);
					if (matches(view, inQuery) && (inQuery.getSecurityIds() == null || inQuery.getSecurityIds().contains(id)))
					{
						views.add(view);
					}
				}
				views.sort(comparator(inQuery.getSorts()));
				for (Map view : views)
				{
					found.add(toData((String) view.get("id")));
				}
				aggregations = aggregate(views, inQuery);
			}
		}
		ElasticHitTracker<Data> hits = new ElasticHitTracker<Data>(found);
		hits.setSearcher(this);
		hits.setSearchQuery(inQuery);
		hits.setHitsName(inQuery.getHitsName());
		hits.setAggregationJson(aggregations);
		if (inQuery.getHitsPerPage() > 0)
		{
			hits.setHitsPerPage(inQuery.getHitsPerPage());
		}
		return hits;
	}

	public HitTracker cachedSearch(WebPageRequest inReq, SearchQuery inQuery)
	{
		HitTracker hits = search(attachSecurity(inReq, inQuery));
		inReq.putPageValue(hits.getHitsName(), hits);
		inReq.putSessionValue(hits.getSessionId(), hits);
		return hits;
	}

	public HitTracker getAllHits()
	{
		return search(createSearchQuery());
	}

	/** Terms from the request: each "field" parameter, with "<field>.value" and "<field>.operation" (matches by default). */
	public SearchQuery addStandardSearchTerms(WebPageRequest inReq)
	{
		SearchQuery query = createSearchQuery();
		String[] fields = inReq.getRequestParameters("field");
		if (fields == null)
		{
			return query;
		}
		for (String field : fields)
		{
			String value = inReq.getRequestParameter(field + ".value");
			if (value != null && !value.trim().isEmpty())
			{
				String operation = inReq.getRequestParameter(field + ".operation");
				query.addTerm(field, operation == null ? "matches" : operation, value);
			}
		}
		return query;
	}

	protected boolean matches(Map inView, SearchQuery inQuery)
	{
		List terms = inQuery.getTerms();
		if (terms.isEmpty())
		{
			return true;
		}
		for (Object term : terms)
		{
			boolean ok = matches(inView, (Term) term);
			if (ok && !inQuery.isAndTogether())
			{
				return true;
			}
			if (!ok && inQuery.isAndTogether())
			{
				return false;
			}
		}
		return inQuery.isAndTogether();
	}

	protected boolean matches(Map inView, Term inTerm)
	{
		String field = inTerm.getDetail().getId();
		List<String> values = field.equals("description") ? allValues(inView) : valuesOf(inView.get(field));
		String wanted = inTerm.getValue();
		switch (inTerm.getOperation())
		{
			case "exact":
				return "*".equals(wanted) || values.contains(wanted);
			case "not":
				return !values.contains(wanted);
			case "matches":
				return "*".equals(wanted) || containsWords(values, wanted);
			case "contains":
				return joined(values).contains(wanted == null ? "" : wanted.toLowerCase());
			case "startswith":
				return values.stream().anyMatch(value -> value.toLowerCase().startsWith(wanted.toLowerCase()));
			case "exists":
				return !values.isEmpty();
			case "missing":
				return values.isEmpty();
			case "orgroup":
				// a text of several words is found by any one of them, as a text field's words are
				return values.stream().flatMap(value -> Stream.concat(Stream.of(value), Arrays.stream(value.split("\\s+"))))
						.anyMatch(value -> ((Collection) inTerm.getRawValue()).stream().anyMatch(one -> String.valueOf(one).equals(value)));
			case "notgroup":
				return values.stream().noneMatch(value -> ((Collection) inTerm.getRawValue()).stream().anyMatch(one -> String.valueOf(one).equals(value)));
			case "after":
			case "before":
			{
				Long when = toMillis(inView.get(field));
				long limit = ((Date) inTerm.getRawValue()).getTime();
				return when != null && ("after".equals(inTerm.getOperation()) ? when > limit : when < limit);
			}
			case "greaterthan":
			case "lessthan":
			{
				Double number = toNumber(inView.get(field));
				double limit = ((Number) inTerm.getRawValue()).doubleValue();
				return number != null && ("greaterthan".equals(inTerm.getOperation()) ? number > limit : number < limit);
			}
			default:
				throw new OpenEditException("Unknown search operation " + inTerm.getOperation());
		}
	}

	/** Each word of the wanted text (split on anything but letters, digits and "*") is a whole word of the values; "*" stands for any letters. */
	protected boolean containsWords(List<String> inValues, String inWanted)
	{
		if (inWanted == null)
		{
			return false;
		}
		List<String> words = Arrays.asList(joined(inValues).split("[^\\p{L}\\p{N}]+"));
		for (String word : inWanted.toLowerCase().split("[^\\p{L}\\p{N}*]+"))
		{
			String pattern = Pattern.quote(word).replace("*", "\\E.*\\Q");
			if (!word.isEmpty() && !"*".equals(word) && words.stream().noneMatch(one -> one.matches(pattern)))
			{
				return false;
			}
		}
		return true;
	}

	protected String joined(List<String> inValues)
	{
		return String.join(" ", inValues).toLowerCase();
	}

	protected List<String> allValues(Map inView)
	{
		List<String> all = new ArrayList<String>();
		for (Object value : inView.values())
		{
			all.addAll(valuesOf(value));
		}
		return all;
	}

	/** The value as text entries: lists and "a|b" text give one entry each, records give their id. */
	protected List<String> valuesOf(Object inValue)
	{
		List<String> values = new ArrayList<String>();
		if (inValue == null)
		{
			return values;
		}
		if (inValue instanceof Collection)
		{
			for (Object one : (Collection) inValue)
			{
				values.addAll(valuesOf(one));
			}
			return values;
		}
		if (inValue.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(inValue); i++)
			{
				values.addAll(valuesOf(Array.get(inValue, i)));
			}
			return values;
		}
		if (inValue instanceof Data)
		{
			values.add(((Data) inValue).getId());
			return values;
		}
		if (inValue instanceof Date)
		{
			values.add(DateStorageUtil.getStorageUtil().formatForStorage((Date) inValue));
			return values;
		}
		String text = String.valueOf(inValue);
		if (text.trim().isEmpty())
		{
			return values;
		}
		if (inValue instanceof String && text.contains("|"))
		{
			values.addAll(Arrays.asList(MultiValued.VALUEDELMITER.split(text.trim())));
			return values;
		}
		values.add(text);
		return values;
	}

	protected Long toMillis(Object inValue)
	{
		if (inValue instanceof Date)
		{
			return ((Date) inValue).getTime();
		}
		if (inValue instanceof Number)
		{
			return ((Number) inValue).longValue();
		}
		if (inValue == null)
		{
			return null;
		}
		Date date = DateStorageUtil.getStorageUtil().parseFromStorage(String.valueOf(inValue));
		return date == null ? null : date.getTime();
	}

	protected Double toNumber(Object inValue)
	{
		if (inValue instanceof Number)
		{
			return ((Number) inValue).doubleValue();
		}
		try
		{
			return inValue == null ? null : Double.valueOf(String.valueOf(inValue));
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	/** Sorts are "field" or "fieldUp" (ascending) and "fieldDown" (descending); missing values go last. */
	protected Comparator<Map> comparator(List<String> inSorts)
	{
		return (one, two) -> {
			for (String sort : inSorts)
			{
				boolean down = sort.endsWith("Down");
				String field = down ? sort.substring(0, sort.length() - 4) : sort.endsWith("Up") ? sort.substring(0, sort.length() - 2) : sort;
				int result = compareValues(one.get(field), two.get(field));
				if (result != 0)
				{
					boolean missing = one.get(field) == null || two.get(field) == null;
					return down && !missing ? -result : result;
				}
			}
			return 0;
		};
	}

	protected int compareValues(Object inOne, Object inTwo)
	{
		if (inOne == null || inTwo == null)
		{
			return inOne == inTwo ? 0 : inOne == null ? 1 : -1;
		}
		Double first = toNumber(inOne);
		Double second = toNumber(inTwo);
		if (first != null && second != null)
		{
			return first.compareTo(second);
		}
		Long firstDate = toMillis(inOne);
		Long secondDate = toMillis(inTwo);
		if (firstDate != null && secondDate != null)
		{
			return firstDate.compareTo(secondDate);
		}
		return String.valueOf(inOne).compareToIgnoreCase(String.valueOf(inTwo));
	}

	public void saveData(Data inData)
	{
		saveData(inData, null);
	}

	public void saveData(Data inData, User inUser)
	{
		List<Data> one = new ArrayList<Data>();
		one.add(inData);
		updateIndex(one, inUser);
	}

	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		updateIndex(inAll, inUser);
	}

	/** Indexes each record: assigns missing ids, builds its document, keeps its values, and saves the file. */
	public synchronized void updateIndex(Collection inAll, User inUser)
	{
		loadIfNeeded();
		for (Object one : inAll)
		{
			Data data = (Data) one;
			if (data.getId() == null)
			{
				data.setId(nextId());
			}
			noteId(data.getId());
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				XContentBuilder content = new XContentBuilder(JsonXContent.jsonXContent, bytes);
				content.startObject();
				updateIndex(content, data, getPropertyDetails(), inUser);
				content.endObject();
				content.close();
				String json = bytes.toString(StandardCharsets.UTF_8);
				Map doc = (Map) new JSONParser().parse(json);
				doc.put("id", data.getId());
				fieldDocuments.put(data.getId(), doc);
			}
			catch (Exception ex)
			{
				throw new OpenEditException("Could not index " + getSearchType() + " " + data.getId(), ex);
			}
			BaseData saved = new BaseData();
			saved.setProperties(data.getProperties());
			for (PropertyDetail detail : getPropertyDetails())
			{
				Object value = data.getValue(detail.getId());
				if (value != null)
				{
					saved.getProperties().put(detail.getId(), value);
				}
			}
			saved.setName(data.getName());
			saved.setSourcePath(data.getSourcePath());
			fieldSaved.put(data.getId(), saved);
		}
		persist();
	}

	/** Writes the record's standard fields, then its custom ones. */
	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser)
	{
		try
		{
			if (inData.getName() != null)
			{
				inContent.field("name", inData.getName());
			}
			if (inData.getSourcePath() != null)
			{
				inContent.field("sourcepath", inData.getSourcePath());
			}
			List<String> fields = new ArrayList<String>();
			if (inDetails.isEmpty())
			{
				inData.getProperties().keySet().forEach(key -> fields.add(String.valueOf(key)));
			}
			else
			{
				inDetails.forEach(detail -> fields.add(detail.getId()));
			}
			for (String field : fields)
			{
				if ("id".equals(field) || "name".equals(field) || "sourcepath".equals(field))
				{
					continue;
				}
				Object value = toStorable(inData.getValue(field));
				if (value != null)
				{
					inContent.field(field, value);
				}
			}
		}
		catch (IOException ex)
		{
			throw new OpenEditException(ex);
		}
		addCustomFields(inContent, inData);
	}

	/** A value as plain text, numbers, booleans, lists and maps. */
	protected Object toStorable(Object inValue)
	{
		if (inValue == null || inValue instanceof String || inValue instanceof Number || inValue instanceof Boolean)
		{
			return inValue;
		}
		if (inValue instanceof Date)
		{
			return DateStorageUtil.getStorageUtil().formatForStorage((Date) inValue);
		}
		if (inValue instanceof Data)
		{
			return ((Data) inValue).getId();
		}
		if (inValue instanceof Map)
		{
			Map map = new LinkedHashMap();
			for (Object entry : ((Map) inValue).entrySet())
			{
				map.put(String.valueOf(((Map.Entry) entry).getKey()), toStorable(((Map.Entry) entry).getValue()));
			}
			return map;
		}
		if (inValue instanceof Collection || inValue.getClass().isArray())
		{
			List list = new ArrayList();
			Collection items = inValue instanceof Collection ? (Collection) inValue : Arrays.asList((Object[]) inValue);
			for (Object item : items)
			{
				list.add(toStorable(item));
			}
			return list;
		}
		return String.valueOf(inValue);
	}

	/** A hook for subclasses that index fields of their own. */
	public void addCustomFields(XContentBuilder inContent, Data inData)
	{
	}

	/** Copies "<field>.value" (else "<field>") of each listed field onto the record; no list, nothing copied. */
	public void updateData(WebPageRequest inReq, String[] inFields, Data inData)
	{
		if (inFields == null)
		{
			return;
		}
		for (String field : inFields)
		{
			String value = inReq.getRequestParameter(field + ".value");
			if (value == null)
			{
				value = inReq.getRequestParameter(field);
			}
			if (value != null)
			{
				inData.setValue(field, value);
			}
		}
	}

	public void updateData(Data inData, Map inValues)
	{
		for (Object key : inValues.keySet())
		{
			inData.setValue(String.valueOf(key), inValues.get(key));
		}
	}

	public synchronized void delete(Data inData, User inUser)
	{
		loadIfNeeded();
		fieldDocuments.remove(inData.getId());
		fieldSaved.remove(inData.getId());
		persist();
	}

	public synchronized void deleteAll(User inUser)
	{
		loadIfNeeded();
		fieldDocuments.clear();
		fieldSaved.clear();
		persist();
	}

	/** Each record goes through delete, so a searcher's own delete runs for it. */
	public synchronized void deleteAll(Collection inAll, User inUser)
	{
		for (Object one : new ArrayList(inAll))
		{
			delete((Data) one, inUser);
		}
	}

	/** Drops the index; the next use reads the file again and runs reIndexAll. */
	public synchronized void clearIndex()
	{
		fieldDocuments = null;
		fieldSaved = null;
		fieldIndexCleared = true;
	}

	/** Indexes every record again from the values it was saved with. */
	public synchronized void reIndexAll()
	{
		loadIfNeeded();
		List<Data> all = new ArrayList<Data>();
		for (String id : new ArrayList<String>(fieldDocuments.keySet()))
		{
			all.add(toData(id));
		}
		updateIndex(all, null);
	}

	public SearchSecurity getSearchSecurity()
	{
		return fieldSearchSecurity;
	}

	public void setSearchSecurity(SearchSecurity inSecurity)
	{
		fieldSearchSecurity = inSecurity;
	}

	/** A search made for a request is narrowed by the searcher's security, once per query. */
	public SearchQuery attachSecurity(WebPageRequest inReq, SearchQuery inQuery)
	{
		if (getSearchSecurity() == null || inQuery.isSecurityAttached())
		{
			return inQuery;
		}
		SearchQuery query = getSearchSecurity().attachSecurity(inReq, this, inQuery);
		query.setSecurityAttached(true);
		return query;
	}

	public String toString()
	{
		return getClass().getSimpleName() + " " + getIndexId();
	}

	/** The aggregations the query asks for (its aggregation JSON), computed over the matched rows as Elasticsearch answers them; null when it asks for none. */
	protected JSONObject aggregate(List<Map> inViews, SearchQuery inQuery)
	{
		String json = inQuery instanceof ElasticSearchQuery ? ((ElasticSearchQuery) inQuery).getAggregationJson() : null;
		if (json == null || json.isBlank())
		{
			return null;
		}
		try
		{
			return aggregate(inViews, (Map) new JSONParser().parse(json));
		}
		catch (org.json.simple.parser.ParseException ex)
		{
			throw new OpenEditException("Could not read the aggregations " + json, ex);
		}
	}

	/** Each named aggregation: terms (buckets with key and doc_count), filter (doc_count), or a metric (value); "aggs" nest. */
	protected JSONObject aggregate(List<Map> inViews, Map inAggregations)
	{
		JSONObject results = new JSONObject();
		for (Object name : inAggregations.keySet())
		{
			Map aggregation = (Map) inAggregations.get(name);
			Map nested = (Map) (aggregation.containsKey("aggs") ? aggregation.get("aggs") : aggregation.get("aggregations"));
			if (aggregation.containsKey("terms"))
			{
				results.put(name, terms(inViews, (Map) aggregation.get("terms"), nested));
			}
			else if (aggregation.containsKey("filter"))
			{
				List<Map> matched = new ArrayList<Map>();
				inViews.stream().filter(view -> accepts(view, (Map) aggregation.get("filter"))).forEach(matched::add);
				results.put(name, bucket(matched, nested));
			}
			else
			{
				results.put(name, metric(inViews, aggregation));
			}
		}
		return results;
	}

	protected JSONObject bucket(List<Map> inViews, Map inNested)
	{
		JSONObject bucket = inNested == null ? new JSONObject() : aggregate(inViews, inNested);
		bucket.put("doc_count", inViews.size());
		return bucket;
	}

	/** One bucket per value of the field, the most rows first (then by key), at most "size" (10) of them. */
	protected JSONObject terms(List<Map> inViews, Map inTerms, Map inNested)
	{
		Map<String, List<Map>> groups = new TreeMap<String, List<Map>>();
		for (Map view : inViews)
		{
			for (String value : new java.util.LinkedHashSet<String>(valuesOf(view.get(inTerms.get("field")))))
			{
				groups.computeIfAbsent(value, key -> new ArrayList<Map>()).add(view);
			}
		}
		List<Map.Entry<String, List<Map>>> sorted = new ArrayList<Map.Entry<String, List<Map>>>(groups.entrySet());
		sorted.sort((one, two) -> two.getValue().size() - one.getValue().size());
		int size = inTerms.get("size") == null ? 10 : ((Number) inTerms.get("size")).intValue();
		JSONArray buckets = new JSONArray();
		long other = 0;
		for (int i = 0; i < sorted.size(); i++)
		{
			if (i < size)
			{
				JSONObject bucket = bucket(sorted.get(i).getValue(), inNested);
				// Bucket keys are always text here, even for number values, while Elasticsearch
				// gives the bucket keys of a number field as numbers.
				bucket.put("key", sorted.get(i).getKey());
				buckets.add(bucket);
			}
			else
			{
				other += sorted.get(i).getValue().size();
			}
		}
		JSONObject result = new JSONObject();
		result.put("buckets", buckets);
		result.put("sum_other_doc_count", other);
		return result;
	}

	/** avg, sum, min, max (null over no numbers), value_count or cardinality of the field's values. */
	protected JSONObject metric(List<Map> inViews, Map inAggregation)
	{
		String type = (String) inAggregation.keySet().stream().filter(key -> !"aggs".equals(key) && !"aggregations".equals(key)).findFirst().orElse("");
		Object field = ((Map) inAggregation.get(type)).get("field");
		List<String> values = new ArrayList<String>();
		inViews.forEach(view -> values.addAll(valuesOf(view.get(field))));
		java.util.DoubleSummaryStatistics numbers = values.stream().map(this::toNumber).filter(number -> number != null).mapToDouble(Double::doubleValue).summaryStatistics();
		Object value;
		switch (type)
		{
			case "value_count":
				value = values.size();
				break;
			case "cardinality":
				// Counts the distinct values exactly here, while Elasticsearch's cardinality
				// aggregation gives an approximate count that is exact only below its precision
				// threshold.
				value = new java.util.HashSet<String>(values).size();
				break;
			case "sum":
				value = numbers.getSum();
				break;
			case "avg":
				value = numbers.getCount() == 0 ? null : numbers.getAverage();
				break;
			case "min":
				value = numbers.getCount() == 0 ? null : numbers.getMin();
				break;
			case "max":
				value = numbers.getCount() == 0 ? null : numbers.getMax();
				break;
			default:
				throw new OpenEditException("Unknown aggregation " + inAggregation);
		}
		JSONObject result = new JSONObject();
		result.put("value", value);
		return result;
	}

	/** Whether the row passes the filter query: match_all, term, terms, match, exists, range (gt, gte, lt, lte) or bool. */
	protected boolean accepts(Map inView, Map inFilter)
	{
		String type = (String) inFilter.keySet().iterator().next();
		Map body = (Map) inFilter.get(type);
		if ("bool".equals(type))
		{
			// Here a should list always needs at least one of its queries to pass, while
			// Elasticsearch makes should optional when must or filter clauses are also given.
			return all(inView, body.get("must"), true) && all(inView, body.get("filter"), true) && all(inView, body.get("must_not"), false)
					&& (body.get("should") == null || !all(inView, body.get("should"), false));
		}
		if ("match_all".equals(type))
		{
			return true;
		}
		Object field = "exists".equals(type) ? body.get("field") : body.keySet().iterator().next();
		List<String> values = valuesOf(inView.get(field));
		Object wanted = body.get(field);
		switch (type)
		{
			case "term":
				return values.contains(String.valueOf(wanted));
			case "terms":
				return ((Collection) wanted).stream().anyMatch(one -> values.contains(String.valueOf(one)));
			case "match":
				// Here every word of the match text must be found, with "*" as a wildcard, while
				// Elasticsearch's match query by default finds a row by any one of its words.
				return containsWords(values, String.valueOf(wanted));
			case "exists":
				return !values.isEmpty();
			case "range":
				Object value = inView.get(field);
				Map bounds = (Map) wanted;
				return value != null && bounds.keySet().stream().allMatch(bound -> {
					int compared = compareValues(value, bounds.get(bound));
					// Any bound other than gt, gte and lt counts as lte here, so Elasticsearch
					// range options such as format, time_zone or boost would be compared as values
					// rather than applied.
					return bound.equals("gt") ? compared > 0 : bound.equals("gte") ? compared >= 0 : bound.equals("lt") ? compared < 0 : compared <= 0;
				});
			default:
				throw new OpenEditException("Unknown filter " + inFilter);
		}
	}

	/** With inPass, whether the row passes every query of the clause (one or a list); else whether it passes none. */
	protected boolean all(Map inView, Object inClause, boolean inPass)
	{
		if (inClause == null)
		{
			return true;
		}
		Collection queries = inClause instanceof Collection ? (Collection) inClause : List.of(inClause);
		return queries.stream().allMatch(query -> accepts(inView, (Map) query) == inPass);
	}
}

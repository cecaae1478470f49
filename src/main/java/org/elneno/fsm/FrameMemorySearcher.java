/*
 * Runs searches over frame memory chunks and adds an LLM-scored "deep search" mode. search()
 * strips terms flagged "framememory" from the query. If a "chunktext" term uses the operation
 * "deepsearch", search() runs the base search without that term. deepQuery() then has a local
 * Llama session score each returned chunk against the deep question, and only chunks scoring above
 * 1 are returned, best first. All other queries go straight to the base Elasticsearch searcher.
 */
package org.elneno.fsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.PropertyDetail;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.hittracker.Term;
import org.openedit.page.Page;
import org.opensearch.core.xcontent.XContentBuilder;
import org.elneno.llm.LLMResponse;
import org.elneno.llm.llama.LlamaManager;
import org.elneno.testbench.TestBench;

public class FrameMemorySearcher extends BaseElasticSearcher {
	private static final Log log = LogFactory.getLog(FrameMemorySearcher.class);
	protected TestBench fieldTestBench;

	public TestBench getTestBench() {
		if( fieldTestBench == null)
		{
			// Looked up once per instance from the module manager under this catalog, unless
			// setTestBench already injected one.
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(),"testBench");
		}
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench) {
		fieldTestBench = inTestBench;
	}
	
	@Override
	public void addCustomFields(XContentBuilder inContent, Data inData) 
	{
		super.addCustomFields(inContent, inData);
		
	}

		@Override
		public HitTracker search(SearchQuery inQuery) 
		{
			//always do fast mode
			inQuery.setValue("mode", "fast");

			List embeddings = new ArrayList();
			List chunks = new ArrayList();
			String sort = inQuery.getSortBy();
			PropertyDetail sortdetail = getDetail(sort);
			
			// Terms whose detail is flagged "framememory" are removed here, so the base search
			// never filters on them.
			for (Iterator iterator = inQuery.getTerms().iterator(); iterator.hasNext();)
			{
				Term term = (Term) iterator.next();
				PropertyDetail detail = term.getDetail();
				if( detail.getBoolean("embedding") )
				{
					embeddings.add(term);
				}
				if( detail.getBoolean("framememory") )
				{
					inQuery.removeTerm(term);
					chunks.add(term);
				}
			}
			
			// Deep search runs only for a chunktext term whose operation is exactly "deepsearch".
			// The term's value is the natural-language question, not a text filter.
			Term chucksearch = inQuery.getTermByDetailId("chunktext");
			if(chucksearch != null && "deepsearch".equals(chucksearch.getOperation())) 
			{
				String deepquery = chucksearch.getValue();
				// The question is removed before the base search, so the candidate chunks come
				// from the remaining terms alone.
				inQuery.removeTerm("chunktext");
				HitTracker tracker = super.search(inQuery);
				try {
					ArrayList<Data> results = deepQuery(inQuery,deepquery,tracker);
					
					// deepQuery returns hits in the order their scoring tasks finished, so they
					// are reordered here. Scores are stored as Integer, so the casts hold. For
					// example, chunks scored 45 and 80 come back as 80 then 45.
					results.sort((a, b) -> {
					    Integer sa = (Integer) a.getValue("relevancescore");
					    Integer sb = (Integer) b.getValue("relevancescore");
					    return Integer.compare(sb, sa); // descending
					});

					ListHitTracker finallist = new ListHitTracker(results);
					return finallist;
				} catch (Exception e)
				{
					throw new OpenEditException(e);
				}
			}
			
			
			
			return super.search(inQuery);
		}
		
		/**
		 * Starts one asynchronous task per hit on the common fork-join pool, since runAsync is
		 * given no executor. Each task loads the full record and sends its chunk text with a
		 * rendered prompt to the model under a session keyed by the record id. It then stores
		 * "relevancescore" and "_line_ranges" on the record. The method blocks until every task
		 * ends and returns the records that scored above 1.
		 */
		public ArrayList deepQuery(SearchQuery inQuery,String inDeepquery,HitTracker inHits) throws Exception
		{
			String mode = (String)inQuery.getValue("searchmode");
			TestBench bench = getTestBench();
			int minscore = 50;
			// Tasks add results concurrently, so the list is synchronized.
			List<Data> synchronizedHits = Collections.synchronizedList(new ArrayList<>());
			// A single manager is shared by every task.
			LlamaManager manager = new LlamaManager(bench,"na",8090);
			List<CompletableFuture<Void>> futures = new ArrayList<>();
			for (Iterator iterator = inHits.iterator(); iterator.hasNext();)
			{
				Data hit = (Data) iterator.next();
				CompletableFuture<Void> future = CompletableFuture.runAsync( () -> {
					
					try
					{
						Data realdata = inHits.getSearcher().loadData(hit);
						String chunk = realdata.get("chunktext");
						String id = realdata.getId();
						LLMResponse r = null;
						// Only the value "function" takes the tool-call path. Any other
						// searchmode, including none, takes the plain scoring path below.
						if( "function".equals(mode))
						{
							String template = "/" + bench.getApplicationId() + "/frames/base/ai/deepquery.html";
							
							WebPageRequest req = bench.getRender().createRequest(template);
							req.putPageValue("deepquery", inDeepquery);
							req.putPageValue("query", inQuery); 
							req.putPageValue("hittracker", inHits); 
							
							String finalinput = bench.getRender().loadInputFromTemplate(req, template);
							
							Page function = 	bench.getPageManager().getPage("/" + bench.getApplicationId() + "/frames/base/functions/deepquery.json");

							// The function definition page asks the model for structured
							// arguments, and score and ranges are read from those arguments
							// instead of from free text.
							r = manager.querySession("qwen-13b", id, chunk,finalinput, function);
							
							JSONObject args = r.getArguments();
							int score = 0;
							Object ranges = new ArrayList<>();
							if (args == null)
							{
								System.err.println("Arguments object is null for chunk: " + id);
							} else
							{
								// Safe retrieval with default = 0
								Number scoreNumber = (Number) args.get("score");
								if (scoreNumber != null)
								{
									score = scoreNumber.intValue();
								} else
								{
									System.err.println("Score missing for chunk: " + id);
								}
								// Safe get for ranges with default empty list
								Object rr = args.get("ranges");
								if (rr != null)
								{
									ranges = rr;
								}
							}
							// Here the score is not clamped. A missing arguments object or score
							// field leaves it at 0, so the chunk is dropped by the check below.
							realdata.setValue("relevancescore", score);
							realdata.setValue("_line_ranges", ranges);
							
							if (score > 1)
							{
								synchronizedHits.add(realdata);
							}							
						}	
						else
						{		//default is query
							String template = "/" + bench.getApplicationId() + "/frames/base/ai/scorequery.html";
							
							WebPageRequest req = bench.getRender().createRequest(template);
							req.putPageValue("deepquery", inDeepquery);
							req.putPageValue("query", inQuery); 
							req.putPageValue("hittracker", inHits); 
							log.info("chunk" + realdata.getId());
							String finalinput = bench.getRender().loadInputFromTemplate(req, template);
							
							r = manager.querySession("qwen-13b", id, chunk,finalinput, null);
							
							String raw = r.getMessage();
							int score = 0;
							log.info(realdata.get("chunktext"));
							log.info(raw);
							// Takes the first run of one to three digits in the reply. For
							// example, "Score: 85/100" gives 85, and a reply with no digits leaves
							// 0.
							Pattern p = Pattern.compile("(\\d{1,3})");
							Matcher m = p.matcher(raw);
							if (m.find()) {
							    score = Integer.parseInt(m.group(1));
							}
							// The score is clamped to 1..100. A clamped 1 still fails the "score >
							// 1" test, so "0" or a reply with no number drops the chunk.
							if( score < 1)
							{
								score = 1;
							}
							if( score > 100)
							{
								score = 100;
							}
							realdata.setValue("relevancescore", score);
							// The plain path yields no line ranges, so an empty list is stored to
							// keep the field present on every returned record.
							realdata.setValue("_line_ranges", new ArrayList<>());
							
							if (score > 1)
							{
								synchronizedHits.add(realdata);
							}							
						}
						
						
						
					} catch (Exception e)
					{
						// A failed chunk is logged and left out of the results. Because the
						// exception is caught inside the task, the join below does not fail.
						log.error("Error processing chunk " + hit.getId(), e);
					}
					
					
				});
				futures.add(future);
			}
			
			
			//wait for all of the scoring tasks to finish
			
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			// The copy is taken after every task has finished, so no task is still writing to the
			// list.
			return new ArrayList<>(synchronizedHits);

		}

}

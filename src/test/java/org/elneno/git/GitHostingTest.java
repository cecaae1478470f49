/*
 * Starts a BenchSite in a temp folder, adds ann to the git group, logs her in, and keeps the data
 * of the latest event for each operation. Tests clone, push and pull with JGit over HTTP under
 * /git/ using basic credentials, and save repository records through the save page. They then open
 * the resulting folders under WEB-INF/data directly with JGit. Other pages deploy channels for
 * pods and learning groups, show the last commit, mount repository files into the page tree, and
 * run Gradle builds whose results arrive as events. All tests share one site and its event map, so
 * each test uses its own repository ids.
 */
package org.elneno.git;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.elneno.gradle.GradleResultHandler;
import org.elneno.testbench.BenchSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.event.EventManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.filesystem.StringItem;
import org.openedit.users.User;

/** Git hosting over smart HTTP, repository records, channel deployment, diffs and mounts, and builds, through the web app. */
class GitHostingTest
{
	@TempDir
	static Path folder;
	static BenchSite site;
	/** The data of the last event of each operation. */
	static final Map<String, Object> events = new ConcurrentHashMap<String, Object>();

	@BeforeAll
	static void start() throws Exception
	{
		site = BenchSite.start(folder);
		User ann = site.bench().getUserManager().getUser("ann");
		ann.setValue("groups", "git");
		// Saved before login so the stored user carries the group.
		site.bench().getUserManager().saveUser(ann);
		site.login("ann", "a1");
		// Missing data is stored as "" because a ConcurrentHashMap rejects null values.
		EventManager manager = (EventManager) site.bench().getModuleManager().getBean("eventManager");
		manager.addListener(inEvent -> events.put(inEvent.getOperation(), inEvent.getValue("data") == null ? "" : inEvent.getValue("data")));
	}

	@AfterAll
	static void stop()
	{
		site.close();
	}

	static String url(String inRepository)
	{
		// The site's request builder is used only to get the absolute URL, so clones reach the
		// same host and port.
		return site.request("/git/" + inRepository).build().uri().toString();
	}

	static Git clone(String inUser, String inPassword, String inRepository) throws Exception
	{
		// Each clone gets a fresh temp directory named after the repository, so repeated clones of
		// one repository don't collide.
		return Git.cloneRepository().setURI(url(inRepository)).setDirectory(Files.createTempDirectory(folder, inRepository).toFile())
				.setCredentialsProvider(new UsernamePasswordCredentialsProvider(inUser, inPassword)).call();
	}

	static RevCommit commit(Git inGit, String inFile, String inText) throws Exception
	{
		File file = new File(inGit.getRepository().getWorkTree(), inFile);
		// Makes the parent folders so nested paths like docs/deep/part.txt can be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), inText);
		inGit.add().addFilepattern(inFile).call();
		return inGit.commit().setMessage("edit " + inFile).setAuthor("Ann", "ann@example.com").call();
	}

	/** Pushes HEAD to the branch as ann (password a1) or bob (b2). */
	static void push(Git inGit, String inUser, String inBranch) throws Exception
	{
		// Any user other than ann gets b2. The refspec pushes HEAD under any branch name, which
		// also creates new branches.
		inGit.push().setRefSpecs(new RefSpec("HEAD:refs/heads/" + inBranch))
				.setCredentialsProvider(new UsernamePasswordCredentialsProvider(inUser, inUser.equals("ann") ? "a1" : "b2")).call();
	}

	/** A new repository record with the fields ("name=value"), saved through the page that provisions it. */
	static void save(String inId, String... inFields) throws Exception
	{
		String query = "/elneno/git/save.html?id=" + inId;
		for (String field : inFields)
		{
			String name = field.substring(0, field.indexOf('='));
			// For example "bare=false" adds "&field=bare&bare.value=false".
			query += "&field=" + name + "&" + name + ".value=" + BenchSite.encode(field.substring(name.length() + 1));
		}
		// The save page answers with a repository line echoing the saved id.
		assertEquals(inId, line(site.get(query), "repository"));
	}

	static File folder(String inId)
	{
		// Repositories are stored by id under the web app's data folder, where the tests open them
		// directly.
		return site.webapp().resolve("WEB-INF/data/elneno/system/gitrepositories/" + inId).toFile();
	}

	static Repository open(String inId) throws Exception
	{
		return Git.open(folder(inId)).getRepository();
	}

	/** The data of the next event of the operation, once it has fired (its last one is forgotten first). */
	static Object await(String inOperation, Step inAction) throws Exception
	{
		// Removed first so an event left over from an earlier step is not taken as this one.
		events.remove(inOperation);
		inAction.run();
		// Polls every 50 ms for up to about 10 s; returns null if the event never fires.
		for (int wait = 0; wait < 200 && !events.containsKey(inOperation); wait++)
		{
			Thread.sleep(50);
		}
		return events.get(inOperation);
	}

	interface Step
	{
		void run() throws Exception;
	}

	/** The page, asked for by a new browser logged in as the user. */
	static String as(String inUser, String inPath) throws Exception
	{
		// The new browser is authenticated only by the user's entermedia.key, which is appended
		// with "&", so the path must already hold a query.
		String key = BenchSite.encode(site.bench().getEnterMediaKey(site.bench().getUserManager().getUser(inUser)));
		return site.send(BenchSite.newBrowser(), site.request(inPath + "&entermedia.key=" + key)).body();
	}

	static void group(String inType, String inId, String inRepository)
	{
		// Creates a pod or learningGroup record that points at a repository; the deploy and mount
		// pages look it up by id.
		Data group = site.searcher(inType).createNewData();
		group.setId(inId);
		group.setName(inId);
		group.setValue("gitrepository", inRepository);
		site.searcher(inType).saveData(group);
	}

	@Test
	void cloneFetchAndPushOverHttpWithBasicAuth() throws Exception
	{
		save("demo");
		Git ann = clone("ann", "a1", "demo");
		RevCommit first = commit(ann, "README.md", "demo\n");
		// A push fires pushed with the repository record as its data; a clone fires pulled.
		assertEquals("demo", ((Data) await("pushed", () -> push(ann, "ann", "master"))).getId());
		// A one-element array lets the lambda assign the clone.
		Git[] bob = new Git[1];
		assertEquals("demo", ((Data) await("pulled", () -> bob[0] = clone("bob", "b2", "demo"))).getId());
		assertEquals(first, bob[0].log().call().iterator().next());
		RevCommit second = commit(ann, "README.md", "demo two\n");
		push(ann, "ann", "master");
		bob[0].pull().setCredentialsProvider(new UsernamePasswordCredentialsProvider("bob", "b2")).call();
		assertEquals(second.getId(), bob[0].getRepository().resolve("origin/master"));
		// bob may read but not push (edit is for the group git); a wrong password reads nothing
		commit(bob[0], "README.md", "bob\n");
		assertThrows(TransportException.class, () -> push(bob[0], "bob", "master"));
		// After the refused push, the server's master is still at second.
		assertEquals(second.getId(), open("demo").resolve("master"));
		assertThrows(TransportException.class, () -> clone("ann", "wrong", "demo"));
		// Without credentials the server answers 401 with a Basic challenge.
		HttpResponse<String> refused = site.send(BenchSite.newBrowser(), site.request("/git/demo/info/refs?service=git-upload-pack"));
		assertEquals(401, refused.statusCode());
		assertEquals("Basic realm=\"Git Repository\"", refused.headers().firstValue("WWW-Authenticate").orElse(null));
	}

	@Test
	void savingARecordProvisionsItsRepositoryAndAPushResetsAWorkingCopy() throws Exception
	{
		save("plain");
		// Records are bare unless bare=false is saved. A working copy is updated by each push, so
		// index.html appears in the folder; the loop polls for up to about 10 s.
		assertTrue(open("plain").isBare());
		save("site", "bare=false");
		assertFalse(open("site").isBare());
		Git ann = clone("ann", "a1", "site");
		commit(ann, "index.html", "<p>site</p>");
		push(ann, "ann", "master");
		File page = new File(folder("site"), "index.html");
		for (int wait = 0; wait < 100 && !page.exists(); wait++)
		{
			Thread.sleep(100);
		}
		assertEquals("<p>site</p>", Files.readString(page.toPath()));
		// With ann's credentials in upstreamurl, mirror is created as a bare copy of site, so its
		// master equals ann's HEAD.
		save("mirror", "upstreamurl=" + url("site").replace("://", "://ann:a1@"));
		assertTrue(open("mirror").isBare());
		assertEquals(ann.getRepository().resolve("HEAD"), open("mirror").resolve("master"));
		// a record with no folder opens no enclosing repository
		Git.init().setDirectory(site.webapp().toFile()).call().close();
		Data ghost = site.searcher("gitrepository").createNewData();
		ghost.setId("ghost");
		site.searcher("gitrepository").saveData(ghost);
		assertThrows(TransportException.class, () -> clone("ann", "a1", "ghost"));
	}

	@Test
	void deployingAChannelForksTheMasterAndMovesOrMergesMain() throws Exception
	{
		save("course");
		// Pod p1 and learning group c1 both point at course; each user's sandbox is the repository
		// id plus the user id, here courseann and coursebob.
		group("pod", "p1", "course");
		group("learningGroup", "c1", "course");
		Git master = clone("ann", "a1", "course");
		commit(master, "README.md", "line one\n");
		commit(master, "course.json", "{\"channel\": \"m1\"}");
		push(master, "ann", "master");
		// m1 adds lesson1.txt; m2 then changes the README line that ann's sandbox will also
		// change.
		RevCommit m1 = commit(master, "lesson1.txt", "lesson one\n");
		push(master, "ann", "m1");
		commit(master, "README.md", "line one, milestone two\n");
		push(master, "ann", "m2");
		String deploy = site.get("/elneno/git/deploy.html?podid=p1&channelname=m1");
		assertEquals("success", line(deploy, "deployment"));
		// Deploying m1 forks course into courseann, with main at m1 and no other branch.
		assertEquals(m1.getId(), open("courseann").resolve("main"));
		assertEquals(1, open("courseann").getRefDatabase().getRefsByPrefix(Constants.R_HEADS).size());
		Git sandbox = clone("ann", "a1", "courseann");
		commit(sandbox, "README.md", "line one, by ann\n");
		push(sandbox, "ann", "main");
		deploy = site.get("/elneno/git/deploy.html?podid=p1&channelname=m2");
		// m2 and the sandbox both edited README's first line, so the deploy reports a conflict on
		// milestone-m2.
		assertEquals("conflict", line(deploy, "deployment"));
		assertEquals("milestone-m2", line(deploy, "conflictingbranch"));
		// m3 starts from m1 and only adds lesson2.txt, so it merges cleanly into the sandbox's
		// main.
		master.checkout().setName(m1.getName()).call();
		RevCommit m3 = commit(master, "lesson2.txt", "lesson two\n");
		push(master, "ann", "m3");
		assertEquals("success", line(site.get("/elneno/git/deploy.html?podid=p1&channelname=m3"), "deployment"));
		try (RevWalk walk = new RevWalk(open("courseann")))
		{
			RevCommit merge = walk.parseCommit(open("courseann").resolve("main"));
			// The merge's second parent is m3, and its tree holds lesson2.txt.
			assertEquals(m3, merge.getParent(1));
			assertTrue(TreeWalk.forPath(open("courseann"), "lesson2.txt", merge.getTree()) != null);
		}
		// a learning group: the channel comes from course.json of the mounted master
		site.get("/elneno/git/filesgroup.html?classid=c1&repomountpath=/elneno/classes/c1/repositories/course");
		// bob deploys with his own key and gets coursebob with main at m1.
		assertEquals("success", line(as("bob", "/elneno/git/deploygroup.html?classid=c1"), "deployment"));
		assertEquals(m1.getId(), open("coursebob").resolve("main"));
	}

	@Test
	void lastCommitDiffsAndMountedFiles() throws Exception
	{
		save("notes");
		group("pod", "p2", "notes");
		Git ann = clone("ann", "a1", "notes");
		commit(ann, "intro.md", "hello\n");
		push(ann, "ann", "main");
		commit(ann, "intro.md", "hello again\n");
		commit(ann, "docs/deep/part.txt", "deep\n");
		push(ann, "ann", "main");
		String last = site.get("/elneno/git/lastcommit.html?repositoryid=notes");
		// The last commit on main is the nested file's commit, and its diff shows the added "deep"
		// line.
		assertEquals("edit docs/deep/part.txt", line(last, "message"));
		assertTrue(last.contains("file: docs/deep/part.txt modified") && last.contains("+deep"), last);
		// the repository's HEAD names main, where a write through the page manager lands
		Repository notes = open("notes");
		// Linking HEAD to main makes page writes commit onto main.
		notes.updateRef(Constants.HEAD).link("refs/heads/main");
		String mount = "/elneno/pods/p2/repositories/notes";
		// Listing files mounts the repository at the pod path, nested files included.
		String files = site.get("/elneno/git/files.html?podid=p2&repomountpath=" + mount);
		assertTrue(files.contains("file: " + mount + "/intro.md") && files.contains("file: " + mount + "/docs/deep/part.txt"), files);
		assertEquals("hello again", site.get(mount + "/intro.md").trim());
		PageManager pages = site.bench().getPageManager();
		Page added = pages.getPage(mount + "/docs/deep/added.md");
		added.setContentItem(new StringItem(added.getPath(), "added\n", "UTF-8"));
		// putPage commits the new file onto main; the file committed earlier must still be in the
		// tree.
		pages.putPage(added);
		try (RevWalk walk = new RevWalk(notes))
		{
			RevCommit head = walk.parseCommit(notes.resolve("main"));
			assertTrue(TreeWalk.forPath(notes, "docs/deep/added.md", head.getTree()) != null);
			assertTrue(TreeWalk.forPath(notes, "docs/deep/part.txt", head.getTree()) != null);
		}
		assertEquals("added", site.get(mount + "/docs/deep/added.md").trim());
		// the first file written to a repository with no commit yet starts its history
		save("blank");
		group("pod", "p3", "blank");
		String blank = "/elneno/pods/p3/repositories/blank";
		site.get("/elneno/git/files.html?podid=p3&repomountpath=" + blank);
		Page first = pages.getPage(blank + "/first.md");
		first.setContentItem(new StringItem(first.getPath(), "first\n", "UTF-8"));
		pages.putPage(first);
		assertEquals("first", site.get(blank + "/first.md").trim());
	}

	@Test
	void buildingABranchRunsGradleAndFiresItsResult() throws Exception
	{
		save("calc");
		Git ann = clone("ann", "a1", "calc");
		// The build prints the answer and fails unless answer.txt holds 42; the daemon is turned
		// off in gradle.properties.
		commit(ann, "build.gradle", "defaultTasks 'answer'\ntask answer {\n\tdoLast {\n\t\tdef text = file('answer.txt').text.trim()\n"
				+ "\t\tprintln 'answer: ' + text\n\t\tif (text != '42') throw new GradleException('wrong answer ' + text)\n\t}\n}\n");
		commit(ann, "settings.gradle", "");
		commit(ann, "gradle.properties", "org.gradle.daemon=false\n");
		commit(ann, "answer.txt", "42\n");
		push(ann, "ann", "master");
		site.get("/elneno/git/build.html?repositoryid=calc&branch=master");
		// The result event is read right after the page returns, without await.
		GradleResultHandler built = (GradleResultHandler) events.get("buildsuccess");
		assertTrue(built.getOutput().contains("answer: 42"), built.getOutput());
		assertEquals("master", built.get("branch"));
		Files.writeString(new File(ann.getRepository().getWorkTree(), "answer.txt").toPath(), "41\n");
		// Dated a minute ahead so it is the newest commit; the build below, given no branch, runs
		// wrong and fails with 41.
		ann.commit().setAll(true).setMessage("wrong").setCommitter(new PersonIdent("Ann", "ann@example.com", Instant.now().plusSeconds(60), ZoneOffset.UTC)).call();
		push(ann, "ann", "wrong");
		site.get("/elneno/git/build.html?repositoryid=calc");
		GradleResultHandler failed = (GradleResultHandler) events.get("buildfailed");
		assertEquals("wrong", failed.get("branch"));
		assertTrue(failed.getError().contains("wrong answer 41"), failed.getError());
	}
}

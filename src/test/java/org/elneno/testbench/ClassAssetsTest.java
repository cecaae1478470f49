/*
 * Uploads files through the asset, embed and profile pages of the bench site, then checks the
 * resulting assets in the bench's MediaArchive: their titles, categories, source paths, formats
 * and stored content. Form fields use the "field=name" plus "name.value=..." pairs, and the pages
 * report ids on "key: value" lines that line() extracts. All tests share one site, archive and
 * logged-in user, so the ann paths in the asserted source paths follow from that login. The last
 * test calls the image extractor bean directly on files it writes itself.
 */
package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.elneno.testbench.extractors.ImageMagickMetadataExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openedit.Data;
import org.openedit.repository.ContentItem;

/** Job 5: uploads become assets in their category, the class category tree, embedded assets and the profile uploads. */
class ClassAssetsTest extends BenchPagesTest
{
	static MediaArchive archive;

	@BeforeAll
	static void start() throws Exception
	{
		archive = site.bench().getMediaArchive();
	}

	@Test
	void uploadsBecomeAssetsInTheirCategoryWithTheFormFields() throws Exception
	{
		Category activity = archive.createCategoryPath("Activities/Week one");
		Map<String, String> files = new LinkedHashMap<String, String>();
		files.put("Logos/logo.png", "png bytes");
		files.put("notes.txt", "some notes");
		// The category field and the title pair are sent once and are expected to apply to both
		// files.
		String page = site.upload("/elneno/test/assets/upload.html", files, "category-exact.value=" + activity.getId(), "field=title", "title.value=Week one");
		// The test takes the first "asset: " line on the page to be the notes asset.
		Asset notes = archive.getAsset(line(page, "asset"));
		assertEquals("Week one", notes.get("title"));
		assertEquals(List.of(activity.getId()), notes.getValues("category"));
		assertEquals("some notes", Files.readString(Path.of(archive.getOriginalContent(notes).getAbsolutePath())));
		// The logo is looked up by name because only one asset line is read from the page.
		Asset logo = (Asset) archive.getAssetSearcher().query().exact("name", "logo.png").searchOne();
		assertEquals("Week one", logo.get("title"));
		assertEquals("image", logo.get("assettype"));
		// The folder part of the file name, Logos, becomes a subcategory under the chosen
		// category.
		assertEquals("Activities/Week one/Logos", archive.getCategory(logo.getValues("category").iterator().next()).getCategoryPath());
	}

	@Test
	void theClassCategoryHoldsEditorUploadsAndShowsAsATree() throws Exception
	{
		Data team = site.searcher("tuteam").createNewData();
		team.setId("c1");
		team.setName("Class one");
		site.searcher("tuteam").saveData(team);
		// The upload finds class c1 only because the team row with that id was saved just before.
		String json = site.upload("/elneno/test/assets/editorupload.html", Map.of("slide.pdf", "pdf bytes"), "classid=c1").trim();
		assertTrue(json.contains("\"uploaded\":1") && json.contains("slide.pdf"), json);
		// The class category is found through its tuteam field and is named after the team.
		Category root = (Category) site.searcher("category").query().exact("tuteam", "c1").searchOne();
		assertEquals("Class one", root.getName());
		Asset slide = (Asset) archive.getAssetSearcher().query().exact("name", "slide.pdf").searchOne();
		assertEquals(List.of(root.getId()), slide.getValues("category"));

		// This subcategory is made directly in the archive, not through a page, yet the tree page
		// must still list it.
		archive.createCategoryPath("Class one/Readings");
		String tree = site.get("/elneno/test/assets/categories.html?classid=c1").trim();
		assertTrue(tree.contains("\"id\":\"" + root.getId() + "\"") && tree.contains("\"text\":\"Readings\""), tree);

		// The link points at the running server's own index page.
		String link = site.request("/index.html").build().uri().toString();
		String links = site.post("/elneno/test/assets/weblinks.html", "categoryid=" + root.getId(), "weblinks=" + link);
		assertTrue(links.contains(" html ElneNo\n"), links);
	}

	@Test
	void embeddedAssetsAndProfileUploadsKeepTheirOwnAssets() throws Exception
	{
		// Before any upload there is no asset for r1, so the page prints an empty asset line
		// rather than none.
		assertEquals("", line(site.get("/elneno/test/embed/asset.html?remoteid=r1"), "asset"));
		String remote = site.upload("/elneno/test/embed/upload.html", Map.of("note.txt", "remote note"), "remoteid=r1", "field=title", "title.value=Remote");
		assertEquals("Remote", archive.getAsset(line(remote, "asset")).get("title"));
		// A second lookup by remote id returns the asset that was just uploaded.
		assertEquals(line(remote, "asset"), line(site.get("/elneno/test/embed/asset.html?remoteid=r1"), "asset"));

		String picture = line(site.upload("/elneno/test/assets/profilepicture.html", Map.of("me.png", "png bytes")), "picture");
		assertEquals("profiles/ann/profilepic", archive.getAsset(picture).getSourcePath());
		String audio = site.upload("/elneno/test/assets/audio.html", Map.of("answer.mp3", "mp3 bytes"));
		assertEquals("userassets/ann/audio", line(audio, "sourcepath"));
		// The audio page also reports the profile picture uploaded just before, so this test
		// depends on that step coming first.
		assertEquals(picture, line(audio, "picture"));
		assertEquals("mp3", archive.getAsset(line(audio, "asset")).get("fileformat"));
	}

	@Test
	void theImageExtractorRunsIdentifyOnImagesOnly() throws Exception
	{
		ImageMagickMetadataExtractor extractor = (ImageMagickMetadataExtractor) site.fieldStack.getWebServer().getModuleManager().getBean("elneno/system", "imageMagickMetadataExtractor");
		ContentItem image = archive.getPageManager().getContent("/WEB-INF/temp/red.png");
		Files.createDirectories(Path.of(image.getAbsolutePath()).getParent());
		// A real 4 by 3 PNG is written with ImageIO, unlike the placeholder text the uploads send.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(image.getAbsolutePath()));
		ContentItem text = archive.getPageManager().getContent("/WEB-INF/temp/note.txt");
		Files.writeString(Path.of(text.getAbsolutePath()), "not an image");
		assertTrue(extractor.extractData(archive, image, new Asset()));
		assertFalse(extractor.extractData(archive, text, new Asset()));
	}
}

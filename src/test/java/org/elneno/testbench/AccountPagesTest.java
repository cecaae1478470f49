/*
 * Drives the account pages through the site inherited from BenchPagesTest, reads values from the
 * output with BenchSite.line and checks the saved users and profiles. It covers adding users by
 * email, saving profiles, guest logins through the entermedia.key cookie or parameter, the
 * personal pod redirect, and roles and preferences.
 */
package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.openedit.Data;
import org.openedit.users.User;

/** Job 4: new users, guests with their login cookie, profiles, roles and preferences, from the account pages. */
class AccountPagesTest extends BenchPagesTest
{
	static final String ACCOUNT = "/elneno/test/account/";

	@Test
	void usersAreAddedOnceByEmailAndProfilesAreSaved() throws Exception
	{
		// Form values are posted as "<field>.value".
		String added = site.post(ACCOUNT + "adduser.html", "email.value=cy@example.com", "firstname.value=Cy", "lastname.value=Doe");
		assertEquals("cy@example.com", line(added, "email"));
		String again = site.post(ACCOUNT + "adduser.html", "email.value=cy@example.com", "firstname.value=Cy", "lastname.value=Doe");
		// Posting the same email again returns the first user and reports that it existed.
		assertEquals(line(added, "user"), line(again, "user"));
		assertEquals("true", line(again, "existed"));

		// Each field=<name> names a value to save. The printed profile id is then used to look up
		// the profile and user.
		String profile = site.post(ACCOUNT + "saveprofile.html", "id=guest", "password.value=pw", "field=email", "email.value=dee@example.com", "field=phone", "phone.value=555");
		String id = line(profile, "profile");
		assertEquals("555", ((Data) site.searcher("userprofile").searchById(id)).get("phone"));
		assertEquals("dee@example.com", site.bench().getUserManager().getUser(id).getEmail());
		// The page refuses an email it finds in use.
		assertEquals("email in use: true", site.post(ACCOUNT + "saveprofile.html", "id=guest", "field=email", "email.value=ann@example.com").trim());
		// The refused change leaves the saved profile's email as it was.
		assertEquals("dee@example.com", line(site.get(ACCOUNT + "user.html?id=" + id), "email"));
	}

	@Test
	void aGuestGetsALoginCookieAndThePersonalPod() throws Exception
	{
		// A browser keeps cookies across requests, so the second request in it comes back as the
		// same guest.
		HttpClient browser = BenchSite.newBrowser();
		HttpResponse<String> guest = site.send(browser, site.request(ACCOUNT + "guest.html"));
		String id = line(guest.body(), "user");
		User user = site.bench().getUserManager().getUser(id);
		// The login cookie's value is the key the bench issues for this user.
		assertTrue(guest.headers().allValues("Set-Cookie").stream().anyMatch(one -> one.startsWith("entermedia.key=" + site.bench().getEnterMediaKey(user) + ";")));
		assertEquals(id, line(site.send(browser, site.request(ACCOUNT + "index.html")).body(), "user"));
		String cookie = "entermedia.key=" + site.bench().getEnterMediaKey(user);
		// A fresh browser is recognized by sending the key as a Cookie header, and the next line
		// does the same with the key as a URL parameter.
		assertEquals(id, line(site.send(BenchSite.newBrowser(), site.request(ACCOUNT + "index.html").header("Cookie", cookie)).body(), "user"));
		assertEquals(id, line(site.send(BenchSite.newBrowser(), site.request(ACCOUNT + "index.html?entermedia.key=" + BenchSite.encode(site.bench().getEnterMediaKey(user)))).body(), "user"));

		// With user rooms on, a new guest is redirected with 302 into a class. The regex keeps the
		// path segment after /classes/ as the group id.
		site.bench().saveSetting("enableuserrooms", "true");
		HttpResponse<String> pod = site.send(BenchSite.newBrowser(), site.request(ACCOUNT + "guest.html"));
		assertEquals(302, pod.statusCode());
		String group = pod.headers().firstValue("Location").get().replaceAll(".*/classes/([^/]*)/", "$1");
		assertEquals("Personal Pod", site.bench().getLearningGroup(group).getName());
		// The setting is set back to false at the end of the test.
		site.bench().saveSetting("enableuserrooms", "false");
	}

	@Test
	void rolesAndPreferencesGoToTheProfile() throws Exception
	{
		site.login("bob", "b2");
		// The chosen role is echoed back from the profile.
		assertEquals("instructor", line(site.get(ACCOUNT + "role.html?role=instructor"), "role"));
		// Preferences are stored as a JSON object of key/value pairs.
		assertEquals("{\"theme\":\"dark\"}", line(site.get(ACCOUNT + "preference.html?key=theme&value=dark"), "preferences"));
		site.get(ACCOUNT + "validate.html");
		// After validate, bob's profile holds his email.
		assertEquals("bob@example.com", ((Data) site.searcher("userprofile").searchById("bob")).get("email"));
		assertTrue(site.get(ACCOUNT + "index.html").contains("user: bob"));
	}
}

/*
 * Exercises the plugin update path against a local PluginFeedServer. The app posts its key,
 * channel and plugin versions as JSON, applies the returned add, update, pause and delete lists,
 * stores fetched plugins and loads them. The file also checks the request JSON, PluginChangeSet
 * parsing, and the file, check and validation tasks that decide whether a plugin file exists and
 * matches its md5.
 */
package com.s1.lib.plugin.dynload;

import static org.junit.Assert.*;

import android.app.Application;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginManagerTest;
import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugins.PluginFeedServer;

@RunWith(RobolectricTestRunner.class)
public class PluginFeedTest {

	Application app;

	@Before
	public void setUp() {
		PluginManagerTest.resetPlugins();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void feedChangesAreAppliedAndLoaded() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reports below.
		PluginFeedServer feed = new PluginFeedServer(0);
		feed.start();
		try {
			// The feed moves ad to version 2, adds news, pauses float_layer and deletes charge.
			feed.publish("ad", "plugins.AdPlugin", 2, "ad v2".getBytes());
			feed.publish("news", "plugins.AnalysisPlugin", 1, "news v1".getBytes());
			feed.pause("float_layer");
			feed.delete("charge");
			DynConfig.REQUEST_URL = "http://127.0.0.1:" + feed.getPort() + "/plugin/update";
			DynConfig.DEBUG_VERSION = true;

			PluginManager pm = PluginManager.getDefault(app, "key", false);
			pm.setChannelId("chan");
			// loadAllPlugins returns before the feed's changes are applied, so the test polls for
			// up to 20 seconds until "news" appears.
			assertTrue(pm.loadAllPlugins());
			Plugin adV1 = pm.findPlugin("ad");
			long end = System.currentTimeMillis() + 20000;
			while (pm.findPlugin("news") == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}

			// Exactly one request reaches the feed, and it lists skynet first at version 1.
			assertEquals(1, feed.requests.size());
			assertTrue(feed.requests.get(0), feed.requests.get(0).startsWith("{\"app_key\":\"key\",\"channel_id\":\"chan\",\"plugin\":[{\"name\":\"skynet\",\"version\":\"1\"}"));
			assertNotNull(pm.findPlugin("news"));
			// The updated ad plugin is a new instance, not the one loaded first.
			assertNotSame(adV1, pm.findPlugin("ad"));
			assertNotNull(pm.findPlugin("skynet"));
			assertNull(pm.findPlugin("float_layer"));
			assertNull(pm.findPlugin("charge"));

			// The database keeps the two fetched plugins, with ad first at version 2 and its file
			// on disk, plus six static ones: the seven bundled plugins minus the deleted charge.
			List<PluginInfo> stored = PluginModel.getInstance(app).getDynamicPlugins();
			assertEquals(2, stored.size());
			assertEquals("ad", stored.get(0).name);
			assertEquals(2, stored.get(0).versionCode);
			assertTrue(FileUtils.getPluginFile(app, stored.get(0)).exists());
			assertEquals(6, PluginModel.getInstance(app).getStaticPlugins().size());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			feed.stop();
		}
	}

	@Test
	public void pluginListJsonIsTheSameEachTimeAndValidWhenEmpty() {
		AppPluginInfo info = new AppPluginInfo();
		info.appKey = "k";
		info.channelId = "c";
		PluginInfo a = new PluginInfo();
		a.name = "a";
		a.versionCode = 3;
		info.plugins = Arrays.asList(a);
		String json = "{\"app_key\":\"k\",\"channel_id\":\"c\",\"plugin\":[{\"name\":\"a\",\"version\":\"3\"}]}";
		// Two calls give the same string. With an empty plugin list and no key or channel, the
		// plugin array is left out and the missing values become empty strings.
		assertEquals(json, info.toString());
		assertEquals(json, info.toString());
		info = new AppPluginInfo();
		info.plugins = Arrays.<PluginInfo>asList();
		assertEquals("{\"app_key\":\"\",\"channel_id\":\"\"}", info.toString());
	}

	@Test
	public void changeSetParsing() {
		// An empty add list still parses to a list, while a missing delete list stays null. A
		// result holding only an empty update list, no result at all, or text that is not JSON
		// gives hasChanges false instead of throwing.
		PluginChangeSet cs = new PluginChangeSet("{\"result\":{\"add\":[],\"pause\":[{\"name\":\"a\"}]}}");
		assertTrue(cs.hasChanges);
		assertEquals(0, cs.addList.size());
		assertEquals("a", cs.pauseList.get(0).name);
		assertNull(cs.deleteList);
		assertFalse(new PluginChangeSet("{\"result\":{\"update\":[]}}").hasChanges);
		assertFalse(new PluginChangeSet("{\"other\":{}}").hasChanges);
		assertFalse(new PluginChangeSet("not json").hasChanges);

		// The version string "3" becomes versionCode 3, and "class" fills className.
		cs = new PluginChangeSet("{\"result\":{\"update\":[{\"name\":\"b\",\"class\":\"c.B\",\"version\":\"3\",\"md5\":\"ab\"}]}}");
		PluginInfo b = cs.updateList.get(0);
		assertEquals(Arrays.asList("b", "c.B", 3, "ab"), Arrays.<Object>asList(b.name, b.className, b.versionCode, b.md5));
	}

	@Test
	public void fileChecks() throws Exception {
		// The manager has key "key" and an empty channel, and its pluginList starts with a bundled
		// entry.
		PluginManager2 manager = new PluginManager2(app, "key", "", false);
		PluginInfo bundled = manager.pluginList.get(0);
		PluginInfo fetched = new PluginInfo();
		fetched.name = "news";
		fetched.versionCode = 1;

		// no file: a bundled plugin uses the app's classes, a fetched one has nothing to load
		assertTrue(new PluginFileCheckTask(manager, fetched).call());
		assertTrue(new PluginCheckTask(manager, bundled).call());
		assertFalse(new PluginCheckTask(manager, fetched).call());

		FileOutputStream out = new FileOutputStream(FileUtils.getPluginFile(app, fetched));
		out.write("news v1".getBytes());
		out.close();
		fetched.md5 = "0000";
		// A wrong md5 fails both the file check and the validation, while the file's real md5
		// passes both.
		assertFalse(new PluginFileCheckTask(manager, fetched).call());
		assertFalse(new PluginValidateTask(manager, fetched).call());
		fetched.md5 = FileUtils.md5(FileUtils.getPluginFile(app, fetched));
		assertTrue(new PluginFileCheckTask(manager, fetched).call());
		assertTrue(new PluginValidateTask(manager, fetched).call());
	}
}

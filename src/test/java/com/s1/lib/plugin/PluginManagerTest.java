/*
 * Checks plugin discovery and loading. PluginRegistry reads the config bundled in the app's
 * assets, DbPluginProvider turns the stored or bundled list into entries, and PluginManager loads
 * them, finds them by name and invokes their methods by reflection. The registry, model and
 * manager are static singletons, and PluginLoader keeps its maps across tests, so resetPlugins
 * clears all of them before each test; PluginFeedTest calls it too.
 */
package com.s1.lib.plugin;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.s1.lib.plugin.dynload.PluginLoader;
import com.s1.lib.plugin.dynload.PluginRegistry;
import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * The seven plugins in the bundled config, in the order it lists them.
     */
    static final String[] NAMES = {"skynet", "user", "float_layer", "payment", "charge", "ad", "analysis"};

    Application app;

    /** The singletons outlive a test; each test starts them anew on its own application. */
    public static void resetPlugins() {
        // The fields are set by name through reflection, so renaming any of them makes the reset
        // throw.
        ReflectionHelpers.setStaticField(PluginManager.class, "sDefault", null);
        ReflectionHelpers.setStaticField(PluginRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(PluginModel.class, "instance", null);
        ReflectionHelpers.setField(PluginLoader.getInstance(), "plugins", new HashMap<String, Plugin>());
        ReflectionHelpers.setField(PluginLoader.getInstance(), "infos", new HashMap<String, PluginInfo>());
        // Clearing REQUEST_URL keeps a test from using a feed address that another test set.
        DynConfig.REQUEST_URL = null;
    }

    @Before
    public void setUp() {
        resetPlugins();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Version 1 matches the bundled entries. fromConfig and required are the flags the provider's
     * rules read.
     */
    static PluginInfo info(String name, String className, boolean fromConfig, boolean required) {
        PluginInfo info = new PluginInfo();
        info.name = name;
        info.className = className;
        info.versionCode = 1;
        info.fromConfig = fromConfig;
        info.required = required;
        return info;
    }

    @Test
    public void registryReadsTheBundledConfig() {
        List<PluginInfo> plugins = PluginRegistry.getInstance(app).getPlugins();
        assertEquals(NAMES.length, plugins.size());
        PluginInfo skynet = plugins.get(0);
        assertEquals("skynet", skynet.name);
        assertEquals("plugins.SkynetPlugin", skynet.className);
        assertEquals(1, skynet.versionCode);
        assertEquals("plugins.PluginService", skynet.serviceClass);
        assertEquals("plugin/dex/skynet_1.apk", skynet.filePath);
        assertTrue(skynet.fromConfig && skynet.init && skynet.required);
    }

    @Test
    public void registryOfAnAppWithoutConfigHasNoPlugins() {
        // The wrapper answers as its own application context and hands out the system assets, so
        // the registry finds no config and yields an empty list.
        Context noConfig = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
        };
        assertEquals(0, PluginRegistry.getInstance(noConfig).getPlugins().size());
    }

    @Test
    public void providerTakesTheDatabaseListElseTheRegistryAndAppliesTheMainClassRules() {
        // With an empty database, false falls back to the registry's seven entries, and true
        // yields none.
        assertEquals(NAMES.length, new DbPluginProvider(app, false).getEntries().size());
        assertEquals(0, new DbPluginProvider(app, true).getEntries().size());

        PluginModel db = PluginModel.getInstance(app);
        db.save(info("user", "plugins.UserPlugin", true, true));
        db.save(info("news", "plugins.AnalysisPlugin", false, false));
        db.save(info("broken", null, false, false));
        // After these saves, "broken" has no class and is not required, so it is dropped, leaving
        // two entries with "news" first and "user" second. With true, the stored list is used as
        // well.
        List<PluginEntry> entries = new DbPluginProvider(app, false).getEntries();
        assertEquals(2, entries.size());
        assertEquals("news", entries.get(0).label);
        assertEquals("plugins.UserPlugin", entries.get(1).mainClass);
        assertEquals("news", new DbPluginProvider(app, true).getEntries().get(0).label);

        // Saved again as required with an empty class, "broken" makes getEntries throw an
        // exception whose message names it.
        db.save(info("broken", "", false, true));
        try {
            new DbPluginProvider(app, false).getEntries();
            fail("a required plugin without mainClass");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("broken"));
        }
    }

    @Test
    public void loadsFindsAndInvokesTheBundledPlugins() {
        // Every bundled name must be found after loading, and getDefault(null) must then return
        // this same instance.
        PluginManager pm = PluginManager.getDefault(app, "key", false);
        assertTrue(pm.loadAllPlugins());
        for (String name : NAMES) {
            assertNotNull(name, pm.findPlugin(name));
        }
        assertSame(pm, PluginManager.getDefault(null));
        // invoke looks the method up by name and parameter types. A name the plugin lacks throws a
        // RuntimeException.
        pm.findPlugin("analysis").invoke("analysisStartApp",
                new Class<?>[] {android.content.Context.class, String.class}, new Object[] {app, "1.0"});
        assertEquals("startApp 1.0", ((plugins.AnalysisPlugin) pm.findPlugin("analysis")).events.get(0));
        try {
            pm.findPlugin("analysis").invoke("noSuchMethod", null, null);
            fail("a method the plugin lacks");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aRequiredPluginThatCannotLoadFailsTheLoad() {
        PluginModel db = PluginModel.getInstance(app);
        // A required plugin whose class cannot be found makes loadAllPlugins return false, while
        // the other plugins still load.
        db.save(info("user", "plugins.UserPlugin", true, false));
        db.save(info("gone", "plugins.NoSuchPlugin", true, true));
        PluginManager pm = PluginManager.getDefault(app, "key", false);
        assertFalse(pm.loadAllPlugins());
        assertNotNull(pm.findPlugin("user"));
        assertNull(pm.findPlugin("gone"));
    }
}

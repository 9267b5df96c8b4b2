package com.s1.lib.plugin;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import com.s1.lib.plugin.dynload.PluginRegistry;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void loadsAndFindsTheSevenPlugins() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<PluginInfo> infos = PluginRegistry.getInstance(ctx).getPlugins();
        assertEquals(7, infos.size());
        PluginManager pm = PluginManager.getDefault(ctx, "key", false);
        assertTrue(pm.loadAllPlugins());
        for (String name : new String[] {"skynet", "user", "float_layer", "payment", "charge", "ad", "analysis"}) {
            assertNotNull(name, pm.findPlugin(name));
        }
        assertSame(pm, PluginManager.getDefault(null));
    }
}

/*
 * Stand-in for the analysis plugin, whose analytics service is not rebuilt: it prints each
 * event it is given and keeps them in events, in order.
 */
package plugins;

import android.content.Context;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.interfaces.AdAnalysisPluginInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalysisPlugin extends Plugin implements AdAnalysisPluginInterface {

	public final List<String> events = new CopyOnWriteArrayList<String>();

	public void analysisStartApp(Context context, String gameVer) {
		record("startApp " + gameVer);
	}

	public void analysisRegist(Context context, String gameVer) {
		record("regist " + gameVer);
	}

	private void record(String event) {
		System.out.println("------------>analysis plugin - " + event);
		events.add(event);
	}
}

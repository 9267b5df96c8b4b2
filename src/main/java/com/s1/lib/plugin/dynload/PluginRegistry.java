/*
 * Reads the plugin configuration bundled in the app's assets and exposes the plugins it declares.
 * The singleton is built from the application context on the first getInstance call. It parses the
 * configuration once, in the PluginXmlHandler constructor: the asset text is read, passed through
 * DLJNI, then fed to a SAX parse whose callbacks build one PluginInfo per plugin element.
 * getPlugins returns the list collected by that parse.
 */
package com.s1.lib.plugin.dynload;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.s1.lib.plugin.dynload.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 注册本地配置文件的插件信息
 * 
 */
public final class PluginRegistry {

	/**
	 * Created once; later getInstance calls return it whatever context they pass.
	 */
	private static PluginRegistry instance;

	private Context context;
	private PluginXmlHandler xmlHandler;

	private PluginRegistry(Context context) {
		this.context = context;
		xmlHandler = new PluginXmlHandler();
	}

	public final static PluginRegistry getInstance(Context context) {
		synchronized (PluginRegistry.class) {
			if (instance == null) {
				// The application context is stored, so the instance holds the application's
				// context rather than the caller's.
				instance = new PluginRegistry(context.getApplicationContext());
			}
		}
		return instance;
	}

	public final List<PluginInfo> getPlugins() {
		return xmlHandler.getPlugins();
	}

	private final class PluginXmlHandler extends DefaultHandler {

		PluginXmlHandler() {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				XMLReader reader = sp.getXMLReader();
				try {
					// External entity resolution is switched off before parsing.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					// 解析器不支持时保持默认设置
				}

				String config = readConfigXml(context);
				if (config != null) {// null: assets中没有放置插件
					sp.parse(new InputSource(new StringReader(config)), this);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a bad versionCode in startElement, reaches the caller of
				// getInstance as this RuntimeException.
				throw new RuntimeException("plugins.xml can not be parsed");
			}
		}

		private String readConfigXml(Context context) {

			String config = null;

			AssetManager assets = context.getAssets();
			try {
				String[] configFiles = assets.list(DynConfig.ASSETS_CONFIG_DIR);

				// Returns null only when the config directory lists no files; a failure later on
				// yields an empty string instead.
				if (FileUtils.isEmptyArray(configFiles)||configFiles.length == 0) {// assets中没有放置插件
					return config;
				}

				StringBuilder sb = new StringBuilder();
				sb.append(DynConfig.ASSETS_CONFIG_DIR);
				sb.append(DynConfig.CONFIG);

				InputStream is = assets.open(sb.toString());

				// setK is called with DynConfig.PLUGIN_RSA before getPlugin transforms the raw
				// text.
				DLJNI.setK(DynConfig.PLUGIN_RSA);

				config = new String(FileUtils.readBytes(is));

				config = DLJNI.getPlugin(config, context);

			} catch (Exception e) {
				Logger.logException(e);
				config = "";
			}

			return config;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// The attributes of each plugin element become a new PluginInfo marked fromConfig.
			if (qName.equals("plugin")) {
				String className = attributes.getValue("class");
				String init = attributes.getValue("init");
				String name = attributes.getValue("name");
				String code = attributes.getValue("versionCode");

				String required = attributes.getValue("required");

				String soFiles = attributes.getValue("so");

				String[] soFilesArray = null;

				if (soFiles != null) {
					// Example: so="a.so,b.so" gives {"a.so","b.so"}; without the attribute,
					// soFiles keeps PluginInfo's own default.
					soFilesArray = soFiles.split(",");
				}

				PluginInfo info = new PluginInfo();
				info.fromConfig = true;
				info.className = className;
				info.name = name;
				if (soFilesArray != null) {
					info.soFiles = soFilesArray;
				}
				// A missing or non-numeric versionCode throws here, which aborts the whole parse.
				info.versionCode = Integer.valueOf(code);

				StringBuilder sb = new StringBuilder();
				sb.append(DynConfig.ASSETS_DEX_DIR);
				sb.append(File.separator);
				// getFileName receives info only after className, name, soFiles and versionCode
				// are set.
				sb.append(FileUtils.getFileName(info));

				info.filePath = sb.toString();
				info.serviceClass = attributes.getValue("serviceClass");

				// init and required are overwritten only when the attribute is non-empty, so
				// absent attributes keep PluginInfo's defaults.
				if (!TextUtils.isEmpty(init)) {
					info.init = Boolean.valueOf(init);
				}

				if (!TextUtils.isEmpty(required)) {
					info.required = Boolean.valueOf(required);
				}

				// 一个Plugin节点解析完成
				currentPlugin = info;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (qName.equals("plugin")) {
				// Only plugins with init or required set are added; the others are parsed and then
				// dropped.
				if (currentPlugin.init || currentPlugin.required) {
					plugins.add(currentPlugin);
				}
			}
		}

		public final ArrayList<PluginInfo> getPlugins() {
			return plugins;
		}

		private ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>();
		private PluginInfo currentPlugin;

	}
}

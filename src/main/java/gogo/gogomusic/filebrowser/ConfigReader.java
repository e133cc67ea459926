/*
 * Parses a config XML into the root element's child nodes and answers index-based questions about
 * them for XmlReader. It also checks for and opens files bundled in the app's assets. parseFile or
 * parseStream must run first; until one of them succeeds, the node queries return null or 0.
 */
package gogo.gogomusic.filebrowser;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.pitch.XmlReader;

/**
 * 读取config.xml
 *
 */
public class ConfigReader implements XmlReader
{
	/**
	 * Fixed when the class loads, from the root directory AppConfig reports at that moment.
	 */
	private static final String configPath = AppConfig.getRootDir() + "/history/" + "config.xml";
	private NodeList nodes;
	private AssetManager assets;
	
	public ConfigReader(AssetManager assets)
	{
		this.assets = assets;
	}
	
	@Override
	public String getFilePath() {
		return configPath;
	}

	@Override
	public String getElementName(int element) {
		if (nodes == null) {
			return null;
		}
		// Child nodes include DOM text nodes, such as whitespace between tags, whose name is
		// "#text".
		return nodes.item(element).getNodeName();
	}

	@Override
	public String getAttribute(int element, String attribute) {
		if (nodes == null) {
			return null;
		}
		// The index must point at an element node that carries this attribute, since text nodes
		// have no attributes.
		return nodes.item(element).getAttributes().getNamedItem(attribute).getNodeValue();
	}

	@Override
	public void parseFile(File configFile) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(configFile);
			parseStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void parseStream(InputStream in) {
		if (in != null) {
			try {
				DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
				try {
					// no DOCTYPE, so no external entities
					dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
				Document doc = docBuilder.parse(in);
				
				// Assigned only after a full parse, so a failed parse keeps the previous nodes.
				nodes = doc.getDocumentElement().getChildNodes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean hasElement(String name)
	{
		try {
			// Checks the assets, not the parsed nodes: the result is true only if an asset of that
			// name opens.
			AssetFileDescriptor fd = assets.openFd(name);
			if (fd != null) {
				fd.close();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public int getElementCount() {
		if (nodes == null) {
			return 0;
		}
		return nodes.getLength();
	}

	@Override
	public InputStream openResource(String path) {
		try {
			return assets.open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Null means the asset could not be opened. The caller owns a returned stream and must
		// close it.
		return null;
	}
}

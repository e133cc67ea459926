/*
 * Walks a string through successive <app>...</app> blocks. nextApp selects the next block, and
 * getTagValue reads the text of one <key>...</key> inside it, so nextApp must return true first.
 */
package gogo.gogomusic.filebrowser;

class XmlTagParser {
	String xml;
	int searchPos = 0;
	int tagStart, tagEnd;

	public XmlTagParser(String xml) {
		this.xml = xml;
	}

	public String getTagValue(String key) {
		int k = "<".length() + key.length() + ">".length();
		int pKey = xml.indexOf("<" + key + ">", tagStart);
		int pKey2 = xml.indexOf("</" + key + ">", tagStart);
		// Example: "<app><name> a </name></app>" gives "a".
		if (pKey > 0 && pKey < tagEnd && pKey2 > 0 && pKey2 < tagEnd) {
			return xml.substring(pKey + k, pKey2).trim();
		} else
			return null;
	}

	public boolean nextApp() {
		int pApp = xml.indexOf("<app>", searchPos);
		if (pApp == -1)
			return false;
		else {
			tagStart = pApp;
		}
		int pApp2 = xml.indexOf("</app>", searchPos);
		if (pApp2 == -1)
			return false;
		else {
			tagEnd = pApp2;
		}
		searchPos = pApp2 + 1;
		return true;
	}
}

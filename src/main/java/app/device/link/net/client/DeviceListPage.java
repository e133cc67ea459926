/*
 * Builds the page shown when several devices are found: a centred panel with one link per device.
 */
package app.device.link.net.client;

public class DeviceListPage {
	public static String build(String[] devsIds, String[] devsNames) {
		StringBuffer html = new StringBuffer(1000);
		
		html.append("<html><head>");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
		html.append("</head>");
		html.append("<body style=\"margin:0; padding:0; width:100%; height:100%;\">");
		html.append("<div align=\"center\" style=\"HEIGHT:400px;WIDTH:360px;POSITION:absolute;LEFT:50%;");
		html.append("MARGIN:-180px 0px 0px -180px;TOP:50%\">");
		html.append("<img src=\"startup_icon.png\" style=\"WIDTH:150px\"><br><br>");
		html.append("<font color=\"gray\">发现多台智能钢琴设备，请选择其中一台：<br><br>");
		
		// devsNames needs at least as many entries as devsIds. Each link reads "/goto<id>.cmd",
		// which CommandHandler.handle turns into event 1001 with that id.
		for (int i = 0; i < devsIds.length; i ++) {
			html.append("<a href = '/goto" + escapeHtml(devsIds[i]) + ".cmd'>" + escapeHtml(devsNames[i]) + "</a><br>");
		}
		
		html.append("</font></div></body></html>");
		
		return html.toString();
	}
	
	private static String escapeHtml(String text) {
		// A null becomes the text "null", and the five HTML special characters become entities,
		// e.g. "a<b" becomes "a&lt;b".
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}

/*
 * Builds an HTML list of scales for a page id from a binary stream sent by the scale server. Each
 * record is an int id, a UTF title and a favourite flag. load turns each record into a row through
 * buildItem and returns the finished page, or null on any failure.
 */
package app.device.link.net.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ScalePage {

	public static String load(int pageId,String sn) {

		if(sn==null)sn = "0100-2020-0519-6052-6043-6766-5371";
		StringBuffer sb = new StringBuffer(5000);
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		sb.append("<html><head>");
		sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=0\">");
		sb.append("<link href=\"ui/my_ins.css\" rel=\"stylesheet\" rev=\"subsection\" type=\"text/css\" /><meta content=\"text/html; charset=gbk\" http-equiv=\"content-type\" />");
		sb.append("</head><body>");
		sb.append("<div>");
		DataInputStream dis = null;
		try {

			URL url = new URL("https://www.scaleserver.example:8443/smartscale/AndroidScaleStreamServlet?sn="+sn+"&id="+pageId);
			URLConnection conn = url.openConnection();
			dis = new DataInputStream(conn.getInputStream());
			
			
			while(true){
				int scaleId = dis.readInt();
				// An id of 0 ends the list. A negative id or a read error makes the whole result
				// null.
				if(scaleId<0)return null;
				if(scaleId==0){
					dis.close();
					break;
				}
				
				String title = dis.readUTF();
				boolean favorite = dis.readBoolean();
				// Each row opens the scale's page by its id, and its star adds the scale to the
				// favourites for this serial number.
				sb.append(buildItem(title,"https://piano.example:8443/smartscale/iphoness?id="+scaleId,
						"https://www.scaleserver.example:8443/smartscale/AndroidAddFavServlet?id="+scaleId+"&sn="+sn,favorite));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(dis!=null)try{dis.close();}catch(IOException e){}
		}
			
		sb.append("</div>");

			
		sb.append("</body></html>");

		return sb.toString();
	}

	private static String buildItem(String song,String songUrl,String styleUrl,boolean favorite){
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<div class=\"rel\" style=\"height: 55px; width:100%; cursor:pointer\" onclick=\"javascript:location.href='"+songUrl+"'\">");
		sb.append("<div align=\"center\" class=\"abs img2\"><img src=\"https://www.scaleserver.example:8443/smartscale/ui/song.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");

		sb.append("<div align=\"left\" class=\"abs zi2\">");

		sb.append("<div style = \"height: 6px;width:100%\"></div>");
		sb.append(song);
		sb.append("</div>");
		
		if(styleUrl!=null){
			// For a favourite, "&op=d" is added to the link and the filled star image is shown.
			// With a null styleUrl the row has no star.
			sb.append("<div class = \"abs\" style=\"right:10px\" onclick=\"javascript:location.href='"+styleUrl+(favorite?"&op=d":"")+"';event.cancelBubble=true;\"><img src=\""+(favorite?"https://www.scaleserver.example:8443/smartscale/ui/xing2.png":"https://www.scaleserver.example:8443/smartscale/ui/xing.png")+"\" align=\"middle\" style=\"width:33px;height:33px\" /></div>");

		}
		sb.append("</div>");
		
		// Each row is followed by a thin grey divider.
		sb.append("<div class=\"rel\" style=\"border-bottom:1px solid #eeeeee;width:98%; left:1%;\"></div>");

		
		return sb.toString();
	}
}

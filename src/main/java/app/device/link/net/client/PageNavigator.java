/*
 * Keeps a back history for each of the web shell's four tabs. pageUrl switches the current tab,
 * and push, back, current and previous then work on that tab's stack.
 */
package app.device.link.net.client;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

public class PageNavigator {

	public static String[] tabNames = {"智能钢琴","智能乐器平台","音乐宠物","个人中心"};
	public static int currentTab;
	private static final String[] skipPaths = {"/LocalFavService?"};
	private static Stack<String>[] histories = new Stack[4];
	static{
		for(int i=0;i<histories.length;i++){
			histories[i] = new Stack();			
		}
	}
	
	public static String pageTitle(int mode){
		return tabNames[mode];
	}
	
	public static void push(String url){
		for(String skipPath:skipPaths){
			// A URL that contains a skip path after its first character is never recorded.
			if(url.indexOf(skipPath)>0)return;
		}
		if(!histories[currentTab].isEmpty()){
			String last = histories[currentTab].peek();
			String currentL = url;
			String lastL = last;
			try {
				currentL = URLDecoder.decode(url,"utf-8");
				lastL = URLDecoder.decode(last,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Compared after URL decoding, so "a%20b" right after "a b" is not pushed twice.
			if(currentL.equals(lastL))return;
		}
		histories[currentTab].push(url);
	}
	public static boolean canGoBack(){
		if(histories[currentTab].isEmpty())return false;
		// Going back stops at a tab's index page.
		if(histories[currentTab].peek().indexOf("index.html")>0)return false;
		return true;
	}
	public static String current(){		
		if(histories[currentTab].isEmpty())return null;
		return histories[currentTab].peek();
	}
	public static String pageUrl(int id) {
		// Set before the switch, so the id must be 0 to 3 for the history calls to work. Any id
		// other than 0, 1 or 2 returns the last address.
		currentTab = id;
		switch(id){
			case 0:
				return "file:///android_asset/ring/ui/index.html";
			case 1:
				return "https://www.scaleserver.example:8443/mall/home.html";
			case 2:
				return "https://www.scaleserver.example:8443/smartscale/scc/index.html";
		}
		return "https://www.scaleserver.example:8443/smartscale/AndroidAppHomeServlet?ver=20&sn=@sn";
	}
	public static String previous() {
		if(histories[currentTab].size()>1){
			return histories[currentTab].elementAt(histories[currentTab].size()-2);
		}
		return null;
	}
	public static String back() {
		if(!canGoBack())return null;
		histories[currentTab].pop();
		if(histories[currentTab].isEmpty())return null;
		return histories[currentTab].peek();
	}
}

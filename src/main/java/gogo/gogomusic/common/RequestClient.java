/*
 * Sends one request per call to the server URL from AppConfig and decodes the reply into the
 * fields inherited from Protocol. Each request method follows the same order: connect opens a
 * fresh connection and writes the raw version int, the action code and arguments go out as tagged
 * values, finish writes the end tag and closes the output, and only then does readResponse read
 * from the same connection. The connection and output are shared instance state, so one client
 * carries one request at a time.
 */
package gogo.gogomusic.common;

import gogo.gogomusic.pitch.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** * 客户端对服务器端请求的对象。 *  * 对接收到的不同类型的数据采用不同的处理。 *  * @see gogo.gogomusic.common.Protocol */
public class RequestClient extends Protocol {
	/**
	 * Stays null if AppConfig.serverUrl is malformed; connect then fails both openConnection
	 * attempts and every request returns 503.
	 */
	private URL url = null;
	private URLConnection connection = null;


	private DataOutputStream output;

	public RequestClient() {
		try {
			url = new URL(AppConfig.serverUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private boolean connect() {

 // A stream left by an earlier request that never finished is closed before reconnecting.
 if (output != null) {
        try {
                output.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        output = null;
}

 // Up to two attempts: a failure while opening the connection or its output stream leaves output
 // null and retries, while a failed version write is only printed.
 for (int i = 0; i < 2; i++) {
        try {
                connection = url.openConnection();
                connection.setDoOutput(true);
                output = new DataOutputStream(connection.getOutputStream());
                // Raw version header with no type tag; readResponse expects the same value back
                // first.
                writeIntQuietly(output, 1048832);
        } catch (Exception e) {
                e.printStackTrace();
        }
        if (output != null) {
        break;
}
}

 return (output != null);
	}

	private boolean finish() {
 try {
        Protocol.writeEnd(output);
        // Clearing output after a successful end write keeps the next connect from closing it
        // again.
        output = null;
        return true;
} catch (Exception e) {
        e.printStackTrace();
}
 return false;
	}

	// 503: connection failed, 505: request could not be finished
	public int requestAuth(String userName, String password) {
 int rt = 503;
 if (this.connect()) {
        try {
                // A write error below is only printed; the request is still ended and its response
                // read, so a partial request can reach the server.
                Protocol.writeIntValue(output, 2001);
                Protocol.writeString(output, userName);
                Protocol.writeString(output, password);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        // On success the result comes from readResponse instead of rt, so 503 and 505 describe
        // only local failures.
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}

	public int login(String userName, String password) {
 return requestAuth(userName, password);
	}

	public int getResultCode() {
 return getCode();
	}

	public int requestUpdate(String userName, String session,String hash) {
 int rt = 503;
 if (this.connect()) {
        try {
                Protocol.writeIntValue(output, 2006);
                Protocol.writeString(output, userName);
                Protocol.writeString(output, session);
                Protocol.writeString(output, hash);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}
	
	public int requestIntUpdate(String userName, String session,String hash,int[] vs) {
 int rt = 503;
 if (this.connect()) {
        try {
                Protocol.writeIntValue(output, 2009);
                Protocol.writeString(output, userName);
                Protocol.writeString(output, session);
                Protocol.writeString(output, hash);
                Protocol.writeIntArray(output, vs);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}
	
	public int requestLongUpdate(String userName, String session,String hash,long[] data) {
 int rt = 503;
 if (this.connect()) {
        try {
                Protocol.writeIntValue(output, 2005);
                // Null name and session are sent as empty strings rather than the null tag, unlike
                // hash and data.
                if(userName==null){
                userName="";
        }
                Protocol.writeString(output, userName);
                if(session==null){
                        session="";
                }
                Protocol.writeString(output, session);
                Protocol.writeString(output, hash);
                Protocol.writeLongArray(output, data);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}

	public int uploadData(String userName, String session,byte[] data,String filename,String path, String hash,String digest) {
 int rt = 503;
 if (this.connect()) {
        try {
                Protocol.writeIntValue(output, 2004);
                Protocol.writeString(output, userName);
                Protocol.writeString(output, session);
                Protocol.writeString(output, filename);
                Protocol.writeString(output, path);
                Protocol.writeString(output, hash);
                Protocol.writeString(output, digest);
                Protocol.writeBytes(output, data);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
        }
        rt=505;
}

 return rt;
	}

	public int sendStrings(String[] values) {
 int rt = 503;
 if (this.connect()) {
        try {
                // Null entries are replaced in the caller's own array, because writeUTF cannot
                // write null.
                for (int i = 0; i < values.length; i++) {
                if(values[i]==null){
                        values[i]="";
                }
        }
                Protocol.writeIntValue(output, 2003);
                Protocol.writeStringArray(output, values);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}
	
	public int sendCode(int ACTION_CODE) {
 int rt = 503;
 if (this.connect()) {
        try {
                Protocol.writeIntValue(output, ACTION_CODE);
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(finish()){
        return readResponse(null);
}
        rt=505;
}

 return rt;
	}

	/**
	 * 504: response stream unavailable, 501: protocol version mismatch,
	 * 505: read failed, 506: data loaded; a server error code is returned as is.
	 */
	public int readResponse(DataInputStream input) {

 int rt = 504;
 DataInputStream in;
 try {
        in = new DataInputStream(connection.getInputStream());
} catch (IOException e) {
        e.printStackTrace();
        return rt;
}

 // readIntQuietly gives 0 on a read error, so a missing header also ends in 501.
 int version = Protocol.readIntQuietly(in);
 if (version == 1048832) {

        try {
                // A reply without the int tag reads as 0, which is not an error code and falls to
                // default, so it still returns 506 with no payload read.
                int cmd=Protocol.readIntValue(in);
                System.out.println("cmd:"+cmd);
                if(!Protocol.isErrorCode(cmd)){
                // Each known action sets code to the tag of the payload it then reads: 100 for
                // string rows, 23 for longs, 2 for a boolean and 3 for an int; booleans and ints
                // are read only to consume them.
                switch(cmd){
                case 2006:
                        this.setCode(100);
                        rows=Protocol.readStringRows(in);
                        break;
                        case 2009:
                                this.setCode(2);
                                Protocol.readBoolean(in);
                                break;
                                case 2005:
                                        this.setCode(23);
                                        longValues=Protocol.readLongArray(in);
                                        break;
                                case 2003:
                                        this.setCode(100);
                                        rows=Protocol.readStringRows(in);
                                        break;
                case 2004:
                        this.setCode(2);
                        Protocol.readBoolean(in);
                        break;
                case 2001:
                        this.setCode(3);
                        Protocol.readIntValue(in);
                        break;
                case 2002:
                        this.setCode(2);
                        Protocol.readBoolean(in);
                        break;
                        default:
                                // Actions 2010 to 2018 carry string rows; any other non-error
                                // action has no payload and still counts as loaded.
                                if(cmd>2009 && cmd<2019){
                                        this.setCode(100);
                                        rows=Protocol.readStringRows(in);
                                }
                                break;
                }
                rt = 506;
        }else{
                // Server error codes 501 to 998 are returned unchanged and leave code, rows and
                // longValues as they were.
                rt=cmd;
        }

} catch (IOException e) {
        e.printStackTrace();
        rt=505;
}
}else{
        rt=501;
}

 // The reply stream is closed on every path that got this far, version mismatch and read errors
 // included.
 try {
        in.close();
} catch (IOException e) {
        e.printStackTrace();
}
 return rt;
	}

}

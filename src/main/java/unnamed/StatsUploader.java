/*
 * Exchanges binary requests with an HTTP endpoint whose address and header values come from
 * application properties. init must run first because every method reads the stored MIDlet. A
 * caller opens a connection and writes the fixed header plus its payload through openPost. It then
 * reads the reply through readResponse, which skips the reply header, and releases everything with
 * closeAll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class StatsUploader {
    public static MIDlet midlet;
    /**
     * Free text written into the header of each request.
     */
    public static String deviceInfo = "";

    public static void init(MIDlet app, String info) {
        midlet = app;
        deviceInfo = info;
    }

    public static HttpConnection openConnection() throws IOException {
        // Reads the endpoint on each call; if the property is missing, trim throws
        // NullPointerException.
        return (HttpConnection)Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static DataOutputStream openPost(HttpConnection httpConnection, int requestType) throws IOException {
        httpConnection.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType == null) {
            contentType = "*/*";
        } else {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        }
        if (contentType != null) {
            httpConnection.setRequestProperty("content-type", contentType);
        }
        httpConnection.setRequestProperty("accept", "*/*");
        DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.openOutputStream());
        // The user id comes from the property named by UNITYUSERTAG, or from UNITYUSERID when that
        // tag is absent.
        String userTag = "UNITYUSERID";
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
        }
        // Header order is int 100001, user id, device id, game id, device info, int 0, then
        // requestType. A missing user or device property, or a non-numeric device id, throws here.
        dataOutputStream.writeInt(100001);
        dataOutputStream.writeUTF(midlet.getAppProperty(userTag).trim());
        dataOutputStream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        dataOutputStream.writeInt(StatsUploader.getGameId());
        dataOutputStream.writeUTF(deviceInfo);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(requestType);
        return dataOutputStream;
    }

    /**
     * Returns null for any status other than 200, including when reading the status itself fails.
     */
    public static DataInputStream readResponse(HttpConnection httpConnection) throws IOException {
        DataInputStream dataInputStream = null;
        int responseCode = 0;
        try {
            responseCode = httpConnection.getResponseCode();
        }
        catch (IOException iOException) {
            responseCode = 0;
        }
        if (responseCode == 200) {
            dataInputStream = httpConnection.openDataInputStream();
            // Skips the reply header (long, int, string, int) so the caller starts reading at the
            // body; a header cut short closes the stream.
            try {
                dataInputStream.readLong();
                dataInputStream.readInt();
                dataInputStream.readUTF();
                dataInputStream.readInt();
            }
            catch (IOException iOException) {
                dataInputStream.close();
                throw iOException;
            }
        }
        return dataInputStream;
    }

    public static int getGameId() {
        // Stays -1 when the property is missing or is not a number.
        int gameId = -1;
        try {
            String value = midlet.getAppProperty("UNITYGAMEID");
            if (value != null) {
                gameId = Integer.parseInt(value.trim());
            }
        }
        catch (Exception exception) {
            gameId = -1;
        }
        return gameId;
    }

    /**
     * Any argument may be null. Close errors are swallowed so that one failure does not keep the
     * remaining objects open.
     */
    public static void closeAll(DataInputStream dataInputStream, DataOutputStream dataOutputStream, HttpConnection httpConnection) {
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            }
            catch (IOException iOException) {}
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            }
            catch (IOException iOException) {}
        }
        if (httpConnection != null) {
            try {
                httpConnection.close();
            }
            catch (IOException iOException) {}
        }
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP POST client for the game server.
 * Singleton instance; can optionally route requests through the 10.0.0.172 gateway proxy.
 */
public final class HttpClient {
	private static HttpClient instance = new HttpClient();

	private static String serverUrl = "http://www.game-server.example:80/app/servlet";
	private static String gateway = "10.0.0.172:80";
	private static boolean useProxy = false;

	/** Points the client at another server and gateway; a null value keeps the one in use. */
	public static void setServers(String server, String gatewayHost) {
		if (server != null) {
			serverUrl = server;
		}
		if (gatewayHost != null) {
			gateway = gatewayHost;
		}
	}

	public static void setProxyMode(boolean proxy) {
		useProxy = proxy;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	/** Session token from the last response, inserted into request URLs before the query string */
	private String sessionToken;

	private HttpClient() {
	}

	/**
	 * Sends an HTTP POST to the game server.
	 * The response starts with a session token string, which is stored and reused.
	 * Returns a DataInputStream positioned after the token, or null on failure.
	 */
	public static DataInputStream postRequest(String endpoint, byte[] body) {
		byte[] response;
		// Each successful response replaces the stored token, and an unreadable token clears it.
		if ((response = instance.sendHttpPost(endpoint, body)) != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
			try {
				instance.sessionToken = dis.readUTF();
				return dis;

			} catch (Exception e) {
				instance.sessionToken = null;
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Performs the actual HTTP POST.
	 * - Strips the "http://" prefix; constructs the full URL.
	 * - In proxy mode, sends to the 10.0.0.172 gateway and sets the X-Online-Host header.
	 * - Inserts the session token into the URL when available.
	 * - Makes up to 2 attempts until an octet-stream 200 response arrives.
	 *
	 * @return response body bytes, or null on error
	 */
	private byte[] sendHttpPost(String endpoint, byte[] body) {
		HttpConnection conn = null;
		try {
			if (endpoint.startsWith("http://")) {
				endpoint = endpoint.substring(7);
			}

			String url;
			// Proxy mode keeps only the path from the first '/' and sends the host in
			// X-Online-Host; an endpoint without '/' makes indexOf return -1 and substring throw.
			if (useProxy) {
				url = new StringBuffer()
					.append("http://")
					.append(gateway)
					.append(endpoint.substring(endpoint.indexOf('/')))
					.toString();
			} else {
				url = new StringBuffer()
					.append("http://")
					.append(endpoint)
					.toString();
			}

			// Insert the session token before the query string
			if (sessionToken != null) {
				int qPos;
				if ((qPos = url.indexOf('?')) > 7) {
					url = new StringBuffer()
						.append(url.substring(0, qPos))
						.append(sessionToken)
						.append(url.substring(qPos))
						.toString();
				} else {
					url = new StringBuffer()
						.append(url)
						.append(sessionToken)
						.toString();
				}
			}

			// Up to 2 attempts
			for (int attempt = 0; attempt < 2; attempt++) {
				conn = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE, true);

				if (useProxy) {
					conn.setRequestProperty("X-Online-Host",
						endpoint.substring(0, endpoint.indexOf('/')));
				}

				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Accept", "application/octet-stream");
				conn.setRequestProperty("Proxy-Connection", "close");
				conn.setRequestProperty("Connection", "close");

				OutputStream out = conn.openOutputStream();
				if (body != null) {
					out.write(body);
				} else {
					// A null body still sends one zero byte so the POST has content.
					out.write(new byte[] { 0x00 });
				}
				out.close();

				int statusCode;
				// A non-200 status or other content type closes conn and goes to the second
				// attempt; a conn left open by an error is closed in finally.
				if ((statusCode = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
					String contentType;
					if ((contentType = conn.getHeaderField("Content-Type"))
						.startsWith("application/octet-stream")) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
						InputStream in = conn.openInputStream();
						int b;
						while ((b = in.read()) != -1) {
							baos.write(b);
						}
						in.close();
						return baos.toByteArray();
					}
				}
				conn.close();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}
}

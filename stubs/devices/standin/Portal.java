// Stand-in for the web portal, a server that commands the houses and is not rebuilt here: a small
// HTTP server on 127.0.0.1 that answers the SOAP 1.1 operations the app calls (Login, VideoList,
// ConditionModel) with the property names TurntoObject reads. It holds the accounts, houses,
// equipment and scenes its caller gives it and computes every reply from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses each posted SOAP envelope with a namespace-aware parser and takes the first element
 * inside Body as the operation. Its child elements become parameters keyed by local name, and
 * answer builds the Result content from them. An operation answer does not handle gets a
 * soap:Client fault with status 500. ValidateHouseAll finds the house through the account's saved
 * house id. EquipmentDatas, ShowAllSceneMode and ControlScene read it from the houseID parameter,
 * and an unknown house gives an empty list or 0.
 */
public class Portal implements Closeable {
	/** The service paths the app posts to. */
	public static final String[] PATHS = { "/WebService/SysOpen_V2.asmx", "/TC-U9Sit/WebService/SysOpen_v2.asmx" };
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public static class House {
		final String id, name, ip, ddnsPassword;
		final int port;
		final List<Map<String, String>> equipment = new ArrayList<Map<String, String>>();
		final Map<String, String> scenes = new LinkedHashMap<String, String>();

		House(String id, String name, String ip, int port, String ddnsPassword) {
			this.id = id;
			this.name = name;
			this.ip = ip;
			this.port = port;
			this.ddnsPassword = ddnsPassword;
		}

		/** Equipment of the house; type is its PluginTag (UDP, TCP, TC_F, TC_H3, ...). */
		public synchronized House equipment(int id, String type, String terminal, String user, String pwd, String ip, int port, int videoPort) {
			Map<String, String> e = new LinkedHashMap<String, String>();
			e.put("Type", type);
			e.put("EquipmentID", String.valueOf(id));
			e.put("HouseID", this.id);
			e.put("Terminal", terminal);
			e.put("EquipmentName", user);
			e.put("EquipmentPWD", pwd);
			e.put("EquipmentPort", String.valueOf(port));
			e.put("EquipmentPort1", String.valueOf(videoPort));
			e.put("IP", ip);
			e.put("PluginTag", type);
			equipment.add(e);
			return this;
		}

		public synchronized House scene(int id, String name) {
			scenes.put(String.valueOf(id), name);
			return this;
		}
	}

	private final HttpServer server;
	private final Map<String, House> houses = new HashMap<String, House>();
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();

	public Portal() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String path : PATHS) {
			server.createContext(path, this::exchange);
		}
		server.start();
	}

	/** host:port, as the app saves it as serverAddress. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** A house whose gateway the video screens reach at ip:port. */
	public synchronized House house(String id, String name, String ip, int port, String ddnsPassword) {
		House h = new House(id, name, ip, port, ddnsPassword);
		houses.put(id, h);
		return h;
	}

	public synchronized Portal account(String loginName, String pwd, String houseId) {
		accounts.put(loginName, new String[] { pwd, houseId });
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void exchange(HttpExchange x) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement();
			Element op = first(root.getElementsByTagNameNS(ENV, "Body").item(0));
			Map<String, String> params = new HashMap<String, String>();
			for (Element p = first(op); p != null; p = next(p)) {
				params.put(p.getLocalName(), p.getTextContent());
			}
			String result = answer(op.getLocalName(), params);
			String name = op.getLocalName();
			int status = result == null ? 500 : 200;
			String body = result == null
					? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation " + name + "</faultstring></soap:Fault>"
					: "<" + name + "Response xmlns=\"" + op.getNamespaceURI() + "\"><" + name + "Result>" + result + "</" + name + "Result></" + name + "Response>";
			byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
					+ "</soap:Body></soap:Envelope>").getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(status, out.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	/** The inside of the operation's Result element, or null for an operation it doesn't have. */
	private synchronized String answer(String op, Map<String, String> p) {
		House h = houses.get(p.get("houseID"));
		StringBuilder sb = new StringBuilder();
		if (op.equals("ValidateHouseAll")) {
			String[] account = accounts.get(p.get("loginName"));
			if (account != null && account[0].equals(p.get("pwd")) && (h = houses.get(account[1])) != null) {
				String port = String.valueOf(h.port);
				element(sb, "HouseInfo", "HouseID", h.id, "HouseAutoID", h.id, "HouseName", h.name, "HousePhone", "",
						"HouseAddress", "", "Remark", "", "CommunityID", "1", "CommunityRegionID", "1",
						"HouseLoginName", p.get("loginName"), "HousePwd", p.get("pwd"), "ParentAutoID", "0",
						"HouseRecordTime", "", "ChildID", "", "DDNS_Password", h.ddnsPassword, "IPConfig_DDNS1", "",
						"IPConfig_DDNS2", "", "IsDelete", "false", "CurrentUrl", "");
				element(sb, "IPConfig", "AutoID", h.id, "Caption", h.name, "IP", h.ip, "Port", port, "CommunityID", "1");
				element(sb, "HouseNetInfo", "HouseNetAutoID", h.id, "HouseAutoID", h.id, "HouseIP", h.ip, "HousePort", port,
						"FirmwareVersion", "", "HardwareVersion", "", "SoftwareVersion", "", "TelBusiness", "",
						"RunBusiness", "", "NetBusiness", "", "UpdateDate", "", "ObligateA", "", "ObligateB", "",
						"ObligateC", "", "ObligateD", "");
			}
		} else if (op.equals("EquipmentDatas")) {
			for (Map<String, String> e : h == null ? new ArrayList<Map<String, String>>() : h.equipment) {
				List<String> kv = new ArrayList<String>();
				for (Map.Entry<String, String> en : e.entrySet()) {
					kv.add(en.getKey());
					kv.add(en.getValue());
				}
				element(sb, "Equipment", kv.toArray(new String[0]));
			}
		} else if (op.equals("ShowAllSceneMode")) {
			for (Map.Entry<String, String> s : h == null ? new HashMap<String, String>().entrySet() : h.scenes.entrySet()) {
				element(sb, "SceneMode", "SceneID", s.getKey(), "SceneName", s.getValue());
			}
		} else if (op.equals("ControlScene")) {
			sb.append(h != null && h.scenes.containsKey(p.get("sceneID")) ? 1 : 0);
		} else {
			return null;
		}
		return sb.toString();
	}

	/** An element holding the given name/value pairs; an empty value is an empty element. */
	private static void element(StringBuilder sb, String name, String... kv) {
		sb.append('<').append(name).append('>');
		for (int i = 0; i < kv.length; i += 2) {
			String v = kv[i + 1] == null ? "" : kv[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append('<').append(kv[i]).append(v.isEmpty() ? "/>" : ">" + v + "</" + kv[i] + ">");
		}
		sb.append("</").append(name).append('>');
	}

	private static Element first(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static Element next(Element e) {
		Node n = e.getNextSibling();
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}
}

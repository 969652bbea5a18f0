// 代用品（stand-in）：代替真正的有声书内容服务器。
// 只用 JDK：在 127.0.0.1:8765 上按 catalogue.xml 里的书目现算每个回答（分类、图书分页、章节分页、
// 图书信息、评论分页与提交、关键字搜索、轮播、排行榜、封面图片、章节音频）。
// 启动（在项目根目录）：java stubs/server/AudiobookServer.java [数据文件]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AudiobookServer
{
	static final int RATE = 8000;    //音频：8 kHz 8 位单声道
	static final int SECONDS = 1;    //每章音频秒数（章节的 time）

	record Comment(String content, String nickname, String time, String place) {}

	private final String base;       //如 http://127.0.0.1:8765
	private final Document doc;
	private final Map<String, Element> books = new LinkedHashMap<String, Element>();
	private final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();

	public static void main(String[] args) throws IOException
	{
		File data = new File(args.length > 0 ? args[0] : "stubs/server/catalogue.xml");
		start(8765, data);
		System.out.println("有声书代用服务器：http://127.0.0.1:8765/ （数据 " + data + "）");
	}

	//启动并返回服务器（不阻塞）
	public static HttpServer start(int port, File data) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		AudiobookServer s = new AudiobookServer(data, "http://127.0.0.1:" + server.getAddress().getPort());
		server.createContext("/", s::handle);
		//客户端并发取图片：线程池（守护线程，停止服务器后不拖住 JVM）
		server.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	AudiobookServer(File data, String base) throws IOException
	{
		this.base = base;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
		}
		catch (Exception e)
		{
			throw new IOException("读不了数据文件 " + data, e);
		}
		for (Element e : elements("book"))
			books.put(e.getAttribute("id"), e);
		for (Element e : elements("comment"))
			comments.computeIfAbsent(e.getAttribute("book"), k -> new ArrayList<Comment>())
					.add(new Comment(e.getTextContent(), e.getAttribute("nickname"), e.getAttribute("time"), e.getAttribute("place")));
		//最新的在前
		for (List<Comment> list : comments.values())
			list.sort((a, b) -> b.time().compareTo(a.time()));
	}

	void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/images/"))
				send(ex, "image/png", png(path));
			else if (path.startsWith("/audio/") || path.startsWith("/download/"))
				send(ex, "audio/wav", wav(path));
			else if (path.equals("/comments") && ex.getRequestMethod().equals("POST"))
			{
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				addComment(q.get("bookid"), query(body).getOrDefault("content", ""));
				xml(ex, "<result>ok</result>");
			}
			else if (path.equals("/catalog"))
				xml(ex, catalog());
			else if (path.equals("/books"))
				xml(ex, books(q.get("classid"), num(q.get("page"))));
			else if (path.equals("/chapters"))
				xml(ex, chapters(q.getOrDefault("bookid", ""), num(q.get("page"))));
			else if (path.equals("/bookinfo"))
				xml(ex, bookinfo(q.get("bookid")));
			else if (path.equals("/comments"))
				xml(ex, comments(q.get("bookid"), num(q.get("pagesize")), num(q.get("pageindex"))));
			else if (path.equals("/search"))
				xml(ex, search(q.getOrDefault("keyword", "").trim(), num(q.get("page"))));
			else if (path.equals("/adviewlist"))
				xml(ex, adviewlist());
			else if (path.equals("/ranking"))
				xml(ex, ranking(q.get("list")));
			else
			{
				ex.sendResponseHeaders(404, -1);
			}
		}
		finally
		{
			ex.close();
		}
	}

	// ---- 各个回答 ----

	String catalog()
	{
		StringBuilder b = new StringBuilder("<catalogs>");
		for (Element c : elements("class"))
			b.append("<catalog id=\"").append(esc(c.getAttribute("id"))).append("\" title=\"").append(esc(c.getAttribute("title")))
					.append("\" summary=\"").append(esc(c.getAttribute("summary")))
					.append("\" icon=\"").append(base).append("/images/class/").append(esc(c.getAttribute("id"))).append(".png\"/>");
		return b.append("</catalogs>").toString();
	}

	//分类的图书，每页 10 本；pages 为总页数
	String books(String classid, int page)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element e : books.values())
			if (((Element) e.getParentNode()).getAttribute("id").equals(classid))
				list.add(e);
		page = Math.max(page, 1);
		StringBuilder b = new StringBuilder("<books pages=\"" + (list.size() + 9) / 10 + "\" page=\"" + page + "\">");
		for (Element e : slice(list, page, 10))
			b.append(book(e, "cover", false));
		return b.append("</books>").toString();
	}

	//排行榜：全部在一页
	String ranking(String name)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element r : elements("ranking"))
			if (r.getAttribute("list").equals(name))
				for (String id : r.getAttribute("books").trim().split("\\s+"))
					if (books.containsKey(id))
						list.add(books.get(id));
		StringBuilder b = new StringBuilder("<books pages=\"" + (list.isEmpty() ? 0 : 1) + "\" page=\"1\">");
		for (Element e : list)
			b.append(book(e, "cover", false));
		return b.append("</books>").toString();
	}

	//章节，每页 20 章；pages 为最后一页的序号（页数减一）
	String chapters(String bookid, int page)
	{
		Element e = books.get(bookid);
		int n = e == null ? 0 : num(e.getAttribute("chapters"));
		page = Math.max(page, 1);
		StringBuilder b = new StringBuilder("<book id=\"" + esc(bookid) + "\" title=\"" + (e == null ? "" : esc(e.getAttribute("title")))
				+ "\" icon=\"" + base + "/images/cover/" + esc(bookid) + ".png\" pages=\"" + Math.max((n + 19) / 20 - 1, 0)
				+ "\" page=\"" + page + "\" chapters=\"" + n + "\">");
		// Every chapter reports the same time of SECONDS, which matches the one-second clip that
		// wav builds. The chapter name comes from the book's chapter attribute, used as a format
		// pattern with the chapter number.
		for (int i = (page - 1) * 20 + 1; i <= Math.min(page * 20, n); i++)
			b.append("<volume name=\"").append(esc(String.format(e.getAttribute("chapter"), i))).append("\" time=\"").append(SECONDS)
					.append("\" playerurl=\"").append(base).append("/audio/").append(esc(bookid)).append('/').append(i)
					.append(".mp3\" downloadurl=\"").append(base).append("/download/").append(esc(bookid)).append('/').append(i).append(".mp3\"/>");
		return b.append("</book>").toString();
	}

	String bookinfo(String bookid)
	{
		Element e = books.get(bookid);
		return "<bookinfo>" + (e == null ? "" : book(e, "cover", true)) + "</bookinfo>";
	}

	//评论，pageindex 从 1 起，Count 为总条数
	synchronized String comments(String bookid, int pagesize, int page)
	{
		List<Comment> list = comments.getOrDefault(bookid, new ArrayList<Comment>());
		StringBuilder b = new StringBuilder("<TofoData Count=\"" + list.size() + "\">");
		for (Comment c : slice(list, Math.max(page, 1), pagesize < 1 ? 20 : pagesize))
			b.append("<Item><Content>").append(esc(c.content())).append("</Content><Nickname>").append(esc(c.nickname()))
					.append("</Nickname><DateTime>").append(c.time()).append("</DateTime><ReadPlace>").append(esc(c.place()))
					.append("</ReadPlace></Item>");
		return b.append("</TofoData>").toString();
	}

	synchronized void addComment(String bookid, String content)
	{
		// Posted comments are kept only in this in-memory map, so they are lost when the server
		// stops. Each new comment gets an empty nickname, a fixed place and the current time, and
		// goes to the front of the list so the newest-first order from loading still holds.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		comments.computeIfAbsent(bookid, k -> new ArrayList<Comment>()).add(0, new Comment(content, "", now, "安卓手机"));
	}

	//按书名和简介搜索，每页 20 条；pages 为最后一页的序号（页数减一）
	String search(String keyword, int page)
	{
		List<Element> list = new ArrayList<Element>();
		if (!keyword.isEmpty())
			for (Element e : books.values())
				if (e.getAttribute("title").contains(keyword) || e.getAttribute("summary").contains(keyword))
					list.add(e);
		page = Math.max(page, 1);
		StringBuilder b = new StringBuilder("<search pages=\"" + Math.max((list.size() + 19) / 20 - 1, 0) + "\" page=\"" + page
				+ "\" totalcount=\"" + list.size() + "\">");
		for (Element e : slice(list, page, 20))
			b.append(book(e, "searchimg", false));
		return b.append("</search>").toString();
	}

	//轮播：分类名、书名按编号从书目里取
	String adviewlist()
	{
		StringBuilder b = new StringBuilder("<adviewlist>");
		int n = 0;
		for (Element a : elements("ad"))
		{
			String classid = a.getAttribute("classid"), bookid = a.getAttribute("bookid"), classname = "", bookname = "";
			for (Element c : elements("class"))
				if (c.getAttribute("id").equals(classid))
					classname = c.getAttribute("title");
			if (books.containsKey(bookid))
				bookname = books.get(bookid).getAttribute("title");
			b.append("<ad typeid=\"").append(esc(a.getAttribute("typeid")))
					.append("\" classid=\"").append(classid.isEmpty() ? "0" : esc(classid)).append("\" classname=\"").append(esc(classname))
					.append("\" bookid=\"").append(bookid.isEmpty() ? "0" : esc(bookid)).append("\" bookname=\"").append(esc(bookname))
					.append("\" urladdress=\"").append(esc(a.getAttribute("urladdress")))
					.append("\" icon=\"").append(base).append("/images/ad/").append(++n).append(".png\"/>");
		}
		return b.append("</adviewlist>").toString();
	}

	//一本书的 book 元素；图标放在 images/FOLDER/ID.png
	String book(Element e, String folder, boolean info)
	{
		String id = esc(e.getAttribute("id"));
		return "<book id=\"" + id + "\" title=\"" + esc(e.getAttribute("title")) + "\" summary=\"" + esc(e.getAttribute("summary"))
				+ (info ? "\" author=\"" + esc(e.getAttribute("author")) + "\" performer=\"" + esc(e.getAttribute("performer")) : "")
				+ "\" icon=\"" + base + "/images/" + folder + "/" + id + ".png\"/>";
	}

	//图片：颜色由文件名算出（/images/cover/12/12.png 与 /images/cover/12.png 相同）
	static byte[] png(String path) throws IOException
	{
		// No artwork is stored: each image is a flat colour block whose hue comes from the hash of
		// the last path segment. Any name under /images/ gets a 60x80 picture (240x100 under
		// /images/ad/), so an unknown id never gives a 404.
		String name = path.substring(path.lastIndexOf('/') + 1);
		boolean ad = path.startsWith("/images/ad/");
		int w = ad ? 240 : 60, h = ad ? 100 : 80;
		Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(color.darker());
		g.fillRect(w / 6, h / 6, w * 2 / 3, h / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	//音频：/audio/BOOKID/N.mp3 → 一秒 WAV（PCM），音高由图书与章节算出
	static byte[] wav(String path)
	{
		String[] p = path.split("/");
		int bookid = p.length > 2 ? num(p[2]) : 0;
		int chapter = p.length > 3 ? num(p[3].replaceAll("\\..*", "")) : 0;
		// Audio is generated, not read from a file, for both /audio/ and /download/ paths. For
		// example, .../12/3.mp3 gives 220 + (12*31 + 3*17) % 440 = 220 + 423 = 643 Hz, and the
		// reply is 8-bit WAV even though the URL ends in .mp3.
		double hz = 220 + (bookid * 31 + chapter * 17) % 440;
		int n = RATE * SECONDS;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 50 * Math.sin(2 * Math.PI * hz * i / RATE)));
		return b.array();
	}

	// ---- 工具 ----

	List<Element> elements(String tag)
	{
		NodeList nodes = doc.getElementsByTagName(tag);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	//第 page 页（从 1 起）
	static <T> List<T> slice(List<T> list, int page, int size)
	{
		int from = Math.min((page - 1) * size, list.size());
		return list.subList(from, Math.min(from + size, list.size()));
	}

	//查询串：百分号编码按 UTF-8 解；未编码的汉字字节被 JDK 当作 ISO-8859-1 字符收下，也按 UTF-8 重解
	static Map<String, String> query(String raw)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null)
			return m;
		for (String kv : raw.split("&"))
		{
			int i = kv.indexOf('=');
			String v = i < 0 ? "" : kv.substring(i + 1);
			if (v.chars().allMatch(c -> c < 256))
				v = new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			try
			{
				v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				//不合规的 % 原样保留
			}
			m.put(i < 0 ? kv : kv.substring(0, i), v);
		}
		return m;
	}

	static int num(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void xml(HttpExchange ex, String body) throws IOException
	{
		send(ex, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}

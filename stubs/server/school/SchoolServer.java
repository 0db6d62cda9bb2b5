/*
 * The replacement of the school server the app calls (REST under /ws/rest/appt, files under /upload, the
 * knowledge page), for runs and tests on this machine. Its state is stubs/server/seed.json, where ${dN}
 * stands for today + N days, ${mN} for the first day of this month + N months and ${tN} for now + N
 * minutes (not before today's midnight); the files of stubs/server/files are copied to a temp dir, which
 * also takes the uploads.
 */
package school;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves each request under one lock: handle collapses repeated slashes, fills the shared map p
 * from the query and the body (URL-encoded or multipart, whose file parts go to files), then
 * routes to a stored file, a knowledge page or call, which dispatches on the first two REST path
 * segments and gets the rest as positional arguments. Handlers change the JSON tree in data
 * directly, taking ids from its nextId counter. A RuntimeException inside call becomes a fail
 * result; an unknown route or other error gives 404 with the exception text. reset must fill data
 * before requests, as start ensures.
 */
public class SchoolServer implements HttpHandler {
	private static final String REST = "/ws/rest/appt/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final HttpServer http;
	private JsonObject data;
	private Path dir;
	private Map<String, String> p;
	private List<byte[]> files;

	private SchoolServer(HttpServer http) {
		this.http = http;
		http.createContext("/", this);
	}

	public static SchoolServer start(int port) throws IOException {
		SchoolServer s = new SchoolServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		s.reset();
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println(s.url());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public JsonObject data() {
		return data;
	}

	public synchronized void reset() {
		try {
			LocalDate today = LocalDate.now();
			LocalDateTime time = LocalDateTime.now();
			Matcher m = Pattern.compile("\\$\\{([dmt])(-?\\d+)}").matcher(Files.readString(Path.of("stubs/server/seed.json")));
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				int n = Integer.parseInt(m.group(2));
				m.appendReplacement(sb, switch (m.group(1)) {
					case "d" -> today.plusDays(n).toString();
					case "m" -> today.withDayOfMonth(1).plusMonths(n).toString();
					default -> (time.plusMinutes(n).isBefore(today.atStartOfDay()) ? today.atStartOfDay() : time.plusMinutes(n)).format(TIME);
				});
			}
			data = JsonParser.parseString(m.appendTail(sb).toString()).getAsJsonObject();
			delete();
			dir = Files.createTempDirectory("school");
			Path src = Path.of("stubs/server/files");
			try (Stream<Path> s = Files.walk(src)) {
				for (Path f : (Iterable<Path>) s::iterator) {
					Path t = dir.resolve(src.relativize(f).toString());
					if (Files.isDirectory(f)) {
						Files.createDirectories(t);
					} else {
						Files.copy(f, t);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
		delete();
	}

	private void delete() {
		if (dir != null) {
			try (Stream<Path> s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		p = new HashMap<>();
		files = new ArrayList<>();
		try {
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				multipart(new String(body, ISO_8859_1));
			} else {
				form(new String(body, UTF_8));
			}
			if (path.startsWith("/upload/")) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".spx") ? "audio/ogg" : "application/octet-stream", file(path));
			} else if (path.equals("/baby!knowledge.do")) {
				send(ex, 200, "text/html;charset=utf-8", data.getAsJsonObject("knowledge").get(p.get("id")).getAsString().getBytes(UTF_8));
			} else if (path.startsWith(REST)) {
				String[] s = path.substring(REST.length()).split("/");
				JsonObject out;
				try {
					out = call(s[0] + "/" + s[1], Arrays.copyOfRange(s, 2, s.length));
				} catch (RuntimeException e) {
					out = result("fail", String.valueOf(e.getMessage()));
				}
				if (out == null) {
					throw new NoSuchFileException(path);
				}
				send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(UTF_8));
			} else {
				throw new NoSuchFileException(path);
			}
		} catch (Exception e) {
			send(ex, 404, "text/plain", e.toString().getBytes(UTF_8));
		}
	}

	private JsonObject call(String c, String[] a) throws IOException {
		String news = c.startsWith("garden") ? "classNews" : "babyNews";
		switch (c) {
			case "teacher/login" -> {
				for (JsonObject t : all("teachers")) {
					if (s(t, "acc").equals(p.get("acc")) && s(t, "pwd").equals(p.get("pwd"))) {
						JsonObject r = ok("登录成功"), tj = new JsonObject();
						for (String k : new String[] {"id", "name", "avatar", "right", "tip"}) {
							tj.add(k, t.get(k));
						}
						JsonArray cl = new JsonArray();
						for (JsonElement id : t.getAsJsonArray("classes")) {
							cl.asList().add(id.getAsString().equals(p.get("classId")) ? 0 : cl.size(), find("classes", "id", id.getAsString()).deepCopy());
						}
						r.add("teacher", tj);
						r.add("class", cl);
						r.add("garden", data.get("garden"));
						r.add("dbtype", data.get("dbtype"));
						return r;
					}
				}
				return result("fail", "用户名或密码错误");
			}
			case "teacher/avatar" -> {
				JsonObject t = teacher(q("tid"));
				String name = "t" + s(t, "id") + "_" + newId() + ".jpg";
				store("avatar/" + name, files.get(0));
				t.addProperty("avatar", name);
				return ok(name);
			}
			case "garden/getTips" -> {
				JsonObject seen = teacher(a[1]).getAsJsonObject("seen");
				return ok(flag("classNews", a[0], o -> s(o, "time").compareTo(s(seen, a[0] + "/1")) > 0)
						+ flag("asks", a[0], o -> s(o, "baStatus").equals("0"))
						+ flag("leaves", a[0], o -> s(o, "blReplyFlag").equals("0"))
						+ flag("healthTips", a[0], o -> s(o, "bhtReplyFlag").equals("0"))
						+ flag("babyNews", a[0], o -> s(o, "newsDate").compareTo(s(seen, a[0] + "/5")) > 0));
			}
			case "garden/updateTips" -> {
				teacher(q("teacherId")).getAsJsonObject("seen").addProperty(q("classId") + "/" + q("kind"), now());
				return ok("");
			}
			case "garden/updatePush" -> {
				JsonObject push = new JsonObject();
				p.forEach(push::addProperty);
				teacher(q("teacherId")).add("push", push);
				return ok("");
			}
			case "garden/classNews" -> {
				List<JsonObject> l = inClass("classNews", a[0]);
				l.sort(Comparator.comparing((JsonObject o) -> s(o, "isTop") + s(o, "time")).reversed());
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject o : slice(l, a[2], a[3])) {
					JsonObject r = praised(o, a[1]), t = teacher(s(o, "tId")), ct = r.getAsJsonObject("content");
					r.addProperty("tName", s(t, "name"));
					r.addProperty("tAvatar", s(t, "avatar"));
					if (!ct.has("img")) {
						ct.add("img", new JsonArray());
					}
					for (String k : new String[] {"taskContent", "behave", "info", "knowledge"}) {
						ct.addProperty(k, s(ct, k));
					}
					out.add(r);
				}
				return list(out);
			}
			case "garden/addClassNews" -> {
				teacher(q("teacherId"));
				find("classes", "id", q("classId"));
				JsonObject n = obj("newsId", newId(), "classId", q("classId"), "tId", q("teacherId"), "title", q("content"), "time", now(),
						"dataKind", "1", "isTop", "0", "auditStatus", "1");
				n.add("content", new JsonObject());
				n.getAsJsonObject("content").add("img", new JsonArray());
				n.add("comments", new JsonArray());
				n.add("praises", new JsonArray());
				data.getAsJsonArray("classNews").asList().add(0, n);
				return ok("发布成功");
			}
			case "garden/classNewsComment" -> {
				return comment(news, q("uid"), find(news, "newsId", q("nid")), null, "User", "Name");
			}
			case "garden/classNewsReply" -> {
				return comment(news, q("uid"), null, q("cid"), "User", "Name");
			}
			case "babynews/babyNewsComment" -> {
				return comment(news, q("tid"), find(news, "newsId", q("nid")), null, "PersonId", "PersonName");
			}
			case "babynews/babyNewsReply" -> {
				return comment(news, q("tid"), null, q("cid"), "PersonId", "PersonName");
			}
			case "garden/delClassNews" -> {
				data.getAsJsonArray(news).remove(find(news, "newsId", q("cnId")));
				return ok("删除成功");
			}
			case "garden/delClassNewsComment", "babynews/delBabyNewsComment" -> {
				JsonObject[] w = walk(news, "commentId", q(news.equals("classNews") ? "cncId" : "bncId"));
				w[0].getAsJsonArray("comments").remove(w[1]);
				return ok("删除成功");
			}
			case "garden/delClassNewsReply", "babynews/delBabyNewsReply" -> {
				JsonObject[] w = walk(news, "replyId", q(news.equals("classNews") ? "cnrId" : "bnrId"));
				w[1].getAsJsonArray("replys").remove(w[2]);
				return ok("删除成功");
			}
			case "garden/praise" -> {
				JsonObject t = teacher(q("pid"));
				JsonArray pr = find(q("kind").equals("1") ? "babyNews" : "classNews", "newsId", q("nid")).getAsJsonArray("praises");
				if (!pr.asList().removeIf(e -> s(e.getAsJsonObject(), "pid").equals(s(t, "id")))) {
					pr.add(obj("pid", s(t, "id"), "praiseAvator", s(t, "avatar")));
				}
				return ok(s(t, "avatar"));
			}
			case "babynews/classlist" -> {
				return babyNews(inClass(news, a[0]), a[1], a[2], a[3]);
			}
			case "babynews/mylist" -> {
				return babyNews(where(news, o -> joined(o, a[0])), a[0], a[1], a[2]);
			}
			case "babynews/list" -> {
				return babyNews(where(news, o -> s(o, "babyId").equals(a[1])), a[0], a[2], a[3]);
			}
			case "babynews/getImgApp" -> {
				return ok(s(find("babies", "id", a[0]), "imgApp"));
			}
			case "garden/getAsks" -> {
				return list(slice(newest(inClass("asks", a[1]), "baTimeAsk"), a[3], a[4]).stream().map(o -> withBaby(o, "babyAvatar")).toList());
			}
			case "garden/replyAsk" -> {
				set(find("asks", "baId", q("babyAskId")), "baContentReply", q("content"), "baTimeReply", now(), "baStatus", "2", "replyTeacher", s(teacher(q("teacherId")), "id"));
				return ok("回复成功");
			}
			case "garden/getLeaves" -> {
				List<JsonObject> l = newest(inClass("leaves", a[0]), "blTime");
				l.removeIf(o -> !s(o, "blReplyFlag").equals(a[1]));
				return list(slice(l, a[2], a[3]).stream().map(o -> withBaby(o, "babyAvatar")).toList());
			}
			case "garden/replyLeave" -> {
				set(find("leaves", "blId", q("babyLeaveId")), "blReplyFlag", "1", "blReplyTime", now(), "replyTeacher", s(teacher(q("teacherId")), "id"));
				return ok("已批准");
			}
			case "garden/getHealthTips" -> {
				List<JsonObject> l = newest(inClass("healthTips", a[0]), "bhtTime");
				l.removeIf(o -> !s(o, "bhtTime").startsWith(a[1]));
				return list(l.stream().map(o -> withBaby(o, "babyAvatar")).toList());
			}
			case "garden/replyHealthTip" -> {
				set(find("healthTips", "bhtId", q("bhtId")), "bhtReplyFlag", "1", "bhtReplyTime", now(), "bhtReplyContent", q("content"), "replyTeacher", s(teacher(q("teacherId")), "id"));
				return ok("回复成功");
			}
			case "garden/getHealths" -> {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject b : inClass("babies", a[0])) {
					List<JsonObject> h = where("healths", o -> s(o, "babyId").equals(s(b, "id")) && s(o, "bhTime").startsWith(a[1]));
					JsonObject r = h.isEmpty() ? obj("babyId", s(b, "id"), "bhId", "", "bhTime", "", "bhInfoAm", "", "bhInfoPm", "", "bhFlag", "0") : h.get(0);
					out.add(withBaby(r, "babyAvatar"));
				}
				return list(out);
			}
			case "garden/addHealth" -> {
				JsonObject h;
				if (q("bhId").equals("null")) {
					h = obj("bhId", newId(), "babyId", s(find("babies", "id", q("babyId")), "id"), "bhTime", now(), "bhInfoAm", "", "bhInfoPm", "", "bhFlag", "1");
					data.getAsJsonArray("healths").add(h);
				} else {
					h = find("healths", "bhId", q("bhId"));
				}
				set(h, q("bhKind").equals("0") ? "bhInfoAm" : "bhInfoPm", q("info"), "teacherId", q("teacherId"));
				return ok("保存成功");
			}
			case "photo/babyphotocnt" -> {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject b : inClass("babies", a[0])) {
					out.add(withBaby(obj("babyId", s(b, "id"), "cnt", String.valueOf(photos(o -> s(o, "babyId").equals(s(b, "id"))).size())), "babyAvatar"));
				}
				return list(out);
			}
			case "photo/babyphotolist" -> {
				Map<String, List<JsonObject>> months = new TreeMap<>(Comparator.reverseOrder());
				for (JsonObject o : photos(o -> s(o, "babyId").equals(a[0]))) {
					months.computeIfAbsent(s(o, "date").substring(0, 7), k -> new ArrayList<>()).add(o);
				}
				List<JsonObject> out = new ArrayList<>();
				for (List<JsonObject> l : months.values()) {
					out.add(obj("date", s(l.get(0), "date").replace("-", ""), "url", s(l.get(0), "url"), "cnt", String.valueOf(l.size())));
				}
				return list(out);
			}
			case "photo/babyphotodetails" -> {
				return list(photos(o -> s(o, "babyId").equals(a[0]) && s(o, "date").replace("-", "").startsWith(a[1].substring(0, 6))).stream().map(o -> obj("url", s(o, "url"), "id", s(o, "id"))).toList());
			}
			case "photo/activityphotolist" -> {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject l : inClass("lessons", a[0])) {
					List<JsonObject> ph = photos(o -> s(o, "lessonId").equals(s(l, "lessonId")) && s(o, "date").equals(a[1]));
					if (!ph.isEmpty()) {
						out.add(obj("lessonId", s(l, "lessonId"), "title", s(l, "title"), "date", a[1], "cnt", String.valueOf(ph.size()), "url", s(ph.get(0), "url")));
					}
				}
				return list(out);
			}
			case "photo/activityphotodetails" -> {
				return list(photos(o -> s(o, "lessonId").equals(a[1])).stream().map(o -> obj("url", s(o, "url"), "id", s(o, "id"))).toList());
			}
			case "photo/lessonlist" -> {
				return list(inClass("lessons", a[0]).stream().map(o -> obj("lessonId", s(o, "lessonId"), "title", s(o, "title"))).toList());
			}
			case "photo/addPhotos" -> {
				boolean baby = q("photoType").equals("baby");
				String key = baby ? "babyId" : "lessonId", owner = q(key), classId = s(find(baby ? "babies" : "lessons", baby ? "id" : "lessonId", owner), "classId");
				if (files.isEmpty()) {
					return result("fail", "没有照片");
				}
				List<JsonObject> added = new ArrayList<>();
				for (byte[] f : files) {
					String id = newId(), name = "p" + id + ".jpg";
					store("class/" + name, f);
					file("/upload/class/cut/" + name); // its cut/ copy; a file that is no picture fails here
					added.add(0, obj("id", id, "classId", classId, key, owner, "url", name, "date", LocalDate.now().toString(), "teacherId", q("teacherId")));
				}
				data.getAsJsonArray("photos").asList().addAll(0, added);
				return ok("上传成功");
			}
			case "classnews/getPhotoComment" -> {
				return list(where("photoComments", o -> s(o, "imageId").equals(a[0])).stream().map(o -> withBaby(o, "babyAvatarUrl")).toList());
			}
			default -> {
				return null;
			}
		}
	}

	/** A comment on news n, or a reply to comment cid, by teacher tid; who/name complete the field names of that list. */
	private JsonObject comment(String news, String tid, JsonObject n, String cid, String who, String name) {
		JsonObject t = teacher(tid), r = ok(cid == null ? "评论成功" : "回复成功");
		JsonObject[] w = cid == null ? new JsonObject[] {n} : walk(news, "commentId", cid);
		String kind = cid == null ? "comment" : "reply";
		JsonObject c = obj(kind + "Id", newId(), kind + who, tid, kind + name, s(t, "name"), kind + "Info", q("info"));
		if (cid == null) {
			c.add("replys", new JsonArray());
			n.getAsJsonArray("comments").add(c);
		} else {
			w[1].getAsJsonArray("replys").add(c);
			r.addProperty("commentId", cid);
		}
		r.addProperty("newsId", s(w[0], "newsId"));
		r.add(kind, c.deepCopy());
		return r;
	}

	/** The news, comment and reply (or null) holding the comment or reply whose key is id. */
	private JsonObject[] walk(String news, String key, String id) {
		for (JsonObject n : all(news)) {
			for (JsonElement c : n.getAsJsonArray("comments")) {
				if (s(c.getAsJsonObject(), key).equals(id)) {
					return new JsonObject[] {n, c.getAsJsonObject(), null};
				}
				for (JsonElement r : c.getAsJsonObject().getAsJsonArray("replys")) {
					if (s(r.getAsJsonObject(), key).equals(id)) {
						return new JsonObject[] {n, c.getAsJsonObject(), r.getAsJsonObject()};
					}
				}
			}
		}
		throw new IllegalArgumentException("no " + key + " " + id);
	}

	private boolean joined(JsonObject n, String tid) {
		for (JsonElement e : n.getAsJsonArray("praises")) {
			if (s(e.getAsJsonObject(), "pid").equals(tid)) {
				return true;
			}
		}
		for (JsonElement c : n.getAsJsonArray("comments")) {
			if (s(c.getAsJsonObject(), "commentPersonId").equals(tid)) {
				return true;
			}
			for (JsonElement r : c.getAsJsonObject().getAsJsonArray("replys")) {
				if (s(r.getAsJsonObject(), "replyPersonId").equals(tid)) {
					return true;
				}
			}
		}
		return false;
	}

	private JsonObject babyNews(List<JsonObject> l, String tid, String size, String page) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : slice(newest(l, "newsDate"), size, page)) {
			JsonObject r = praised(withBaby(o, "babyImg"), tid);
			r.addProperty("newsCnt", String.valueOf(where("babyNews", x -> s(x, "babyId").equals(s(o, "babyId"))).size()));
			out.add(r);
		}
		return list(out);
	}

	private JsonObject praised(JsonObject o, String tid) {
		JsonObject r = o.deepCopy();
		JsonArray pr = o.getAsJsonArray("praises");
		r.addProperty("hasPraise", pr.asList().stream().anyMatch(e -> s(e.getAsJsonObject(), "pid").equals(tid)) ? "1" : "0");
		r.addProperty("praiseCount", String.valueOf(pr.size()));
		return r;
	}

	private JsonObject withBaby(JsonObject o, String avatarKey) {
		JsonObject b = find("babies", "id", s(o, "babyId")), r = o.deepCopy();
		r.addProperty("babyName", s(b, "name"));
		r.addProperty(avatarKey, s(b, "avatar"));
		return r;
	}

	private String flag(String name, String classId, Predicate<JsonObject> test) {
		return inClass(name, classId).stream().anyMatch(test) ? "1" : "0";
	}

	private List<JsonObject> photos(Predicate<JsonObject> test) {
		return newest(where("photos", test), "date");
	}

	private List<JsonObject> inClass(String name, String classId) {
		return where(name, o -> (o.has("classId") ? s(o, "classId") : s(find("babies", "id", s(o, "babyId")), "classId")).equals(classId));
	}

	private List<JsonObject> where(String name, Predicate<JsonObject> test) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray(name)) {
			if (test.test(e.getAsJsonObject())) {
				l.add(e.getAsJsonObject());
			}
		}
		return l;
	}

	private List<JsonObject> all(String name) {
		return where(name, o -> true);
	}

	private JsonObject find(String name, String key, String value) {
		for (JsonObject o : all(name)) {
			if (s(o, key).equals(value)) {
				return o;
			}
		}
		throw new IllegalArgumentException("no " + key + " " + value);
	}

	private JsonObject teacher(String id) {
		return find("teachers", "id", id);
	}

	private static List<JsonObject> newest(List<JsonObject> l, String key) {
		l.sort(Comparator.comparing((JsonObject o) -> s(o, key)).reversed());
		return l;
	}

	/** One 1-based page of the given size. */
	private static List<JsonObject> slice(List<JsonObject> l, String size, String page) {
		int n = Integer.parseInt(size), from = Math.min(l.size(), (Integer.parseInt(page) - 1) * n);
		return l.subList(from, Math.min(l.size(), from + n));
	}

	private static JsonObject list(List<JsonObject> l) {
		JsonObject r = ok("");
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		r.add("list", a);
		return r;
	}

	private static JsonObject ok(String message) {
		return result("success", message);
	}

	private static JsonObject result(String result, String message) {
		return obj("result", result, "message", message);
	}

	private static JsonObject obj(String... kv) {
		return set(new JsonObject(), kv);
	}

	private static JsonObject set(JsonObject o, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	private static String s(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null ? "" : e.getAsString();
	}

	/** A parameter the call needs. */
	private String q(String key) {
		String v = p.get(key);
		if (v == null) {
			throw new IllegalArgumentException("missing " + key);
		}
		return v;
	}

	private String newId() {
		int n = data.get("nextId").getAsInt();
		data.addProperty("nextId", n + 1);
		return String.valueOf(n);
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private void store(String path, byte[] bytes) throws IOException {
		Path f = dir.resolve("upload/" + path);
		Files.createDirectories(f.getParent());
		Files.write(f, bytes);
	}

	/** The stored file; a missing cut/ or thumb/ copy is first made from the picture above it, 200 px wide. */
	private byte[] file(String path) throws IOException {
		Path f = dir.resolve(path.substring(1)).normalize();
		if (!f.startsWith(dir)) {
			throw new NoSuchFileException(path);
		}
		if (!Files.exists(f) && path.matches(".*/(cut|thumb)/[^/]+")) {
			BufferedImage im = ImageIO.read(dir.resolve(path.substring(1).replaceFirst("/(cut|thumb)/", "/")).toFile());
			BufferedImage small = new BufferedImage(200, im.getHeight() * 200 / im.getWidth(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(im, 0, 0, small.getWidth(), small.getHeight(), null);
			g.dispose();
			Files.createDirectories(f.getParent());
			ImageIO.write(small, path.endsWith(".png") ? "png" : "jpg", f.toFile());
		}
		return Files.readAllBytes(f);
	}

	private void form(String s) {
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
			}
		}
	}

	/** multipart/form-data, its delimiter taken from the first line; the contents of file parts go to files. */
	private void multipart(String body) {
		for (String part : body.split(Pattern.quote(body.substring(0, body.indexOf("\r\n"))))) {
			int i = part.indexOf("\r\n\r\n");
			String head = i < 0 ? "" : part.substring(0, i);
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			if (n.find()) {
				String v = part.substring(i + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				if (head.contains("filename=")) {
					files.add(v.getBytes(ISO_8859_1));
				} else {
					p.put(n.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
				}
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}

/*
 * Stand-in for the app's backend logic (see BackendServer): keeps users, favourites, comments,
 * clock-ins, coins, lottery draws, messages and traces in memory, seeded from seed.json, and
 * answers each command the way its callers in src/main/java read it (notes/protocol.md).
 * Command names are the compile-time constants of com.rentaren.beacon.Utils (inlined by javac).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.rentaren.beacon.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

class Backend {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final int PAGE = 5, CHAT_PAGE = 10;
	private static final String[] FIELDS = {"nick_name", "gender", "birthday", "area", "mail", "favorite_phone", "favorite_book", "favorite_movie"};
	private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

	static class User {
		int id, score, series, group = 1, drawsToday;
		String phone = "", password = "", wx = "", lastLogin = "", drawDay = "";
		final JsonObject info = new JsonObject();
		final Set<Integer> favs = new LinkedHashSet<>(), doors = new LinkedHashSet<>();
		final Map<Integer, String> received = new LinkedHashMap<>(); // beacon message id -> time
		final List<JsonObject> clocks = new ArrayList<>(), prizes = new ArrayList<>();
		final Map<String, String> done = new HashMap<>(); // mission key -> day (daily) or "done"
	}

	private final JsonObject seed;
	private final String base;
	private final Random rnd = new Random();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final List<JsonObject> comments = new ArrayList<>(), chat = new ArrayList<>(), awards = new ArrayList<>();
	private final List<JsonObject> messages = new ArrayList<>(), packages = new ArrayList<>(), traces = new ArrayList<>();
	private final Map<String, String> invitations = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>(); // phone + "," + type -> the code sent by SMS
	private int nextId = 1000;

	Backend(File seedFile, String base) throws IOException {
		this.base = base;
		try (Reader r = Files.newBufferedReader(seedFile.toPath(), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (JsonObject s : list("users")) {
			User u = new User();
			u.id = in(s, "app_user_id");
			u.phone = str(s, "phone");
			u.password = str(s, "password");
			u.score = in(s, "total_score");
			u.group = in(s, "group_id");
			for (String f : FIELDS) {
				u.info.add(f, s.get(f));
				if (!str(s, f).isEmpty()) {
					u.done.put("field:" + f, "done");
				}
			}
			u.info.addProperty("heads_path", str(s, "heads"));
			s.getAsJsonArray("doors").forEach(e -> u.doors.add(e.getAsInt()));
			s.getAsJsonArray("favourites").forEach(e -> u.favs.add(e.getAsInt()));
			s.getAsJsonArray("clocks").forEach(e -> u.clocks.add(obj("id", nextId++, "time", when(e.getAsString()))));
			users.put(u.id, u);
		}
		for (JsonObject c : list("shop_comments")) {
			JsonObject rec = record(in(c, "shop_id"), in(c, "user"), str(c, "content"), when(str(c, "date")), 1, null);
			if (c.has("replies")) {
				for (JsonElement e : c.getAsJsonArray("replies")) {
					JsonObject r = e.getAsJsonObject();
					record(in(c, "shop_id"), in(r, "user"), str(r, "content"), when(str(r, "date")), 3, rec);
				}
			}
		}
		for (JsonObject c : list("chat")) {
			chat.add(obj("comment_id", nextId++, "group_id", in(c, "group_id"), "user", in(c, "user"), "target_user", in(c, "target_user"),
					"content", str(c, "content"), "date", when(str(c, "date"))));
		}
		for (JsonObject a : list("awards")) {
			awards.add(obj("user", in(a, "user"), "trophy_name", str(a, "trophy_name"), "date", when(str(a, "date"))));
		}
		for (JsonObject n : list("notices")) {
			messages.add(obj("id", in(n, "id"), "send_type", 1, "user", 0, "title", str(n, "title"),
					"published_time", str(n, "published_time"), "content", str(n, "content").replace("{base}", base)));
		}
		for (JsonObject k : list("packages")) {
			packages.add(obj("user", 0, "message_config_id", in(k, "message_config_id"), "send_date", when(str(k, "send_date"))));
		}
	}

	synchronized boolean hasUser(String id) {
		return users.containsKey(num(id, -1));
	}

	/** The code last sent by SMS to the phone for type ("0" register, "1" reset), as the user reads it; null if none. */
	synchronized String sentCode(String phone, String type) {
		return smsCodes.get(phone + "," + type);
	}

	/** Answers one /webtrade command. */
	synchronized JsonObject handle(String cmd, Map<String, String> p) {
		try {
			switch (cmd) {
			case Utils.CmdLogin: return login(p);
			case Utils.CmdOtherLogin: return otherLogin(p);
			case Utils.CmdVeryficationcode: return smsCode(p);
			case Utils.CmdRegedit: return register(p);
			case Utils.CmdResetPwd: return resetPwd(p);
			case Utils.CmdModifyPwd: return modifyPwd(p);
			case Utils.CmdInvite: return invite(p);
			case Utils.CmdOnline: return online(p);
			case Utils.CmdUpdateUserInfo: return updateUser(p);
			case Utils.CmdAddComment: return feedback(p);
			case Utils.CmdMyScore: return myScore(p);
			case Utils.CmdPrepareClock: return prepareClock(p);
			case Utils.CmdClockList: return clockList(p);
			case Utils.CmdClock: return clock(p);
			case Utils.CmdBeaconInfo: return beaconInfo();
			case Utils.CmdGetMessage: return getMessage(p);
			case Utils.CmdBeaconTrace: return trace(p, "beacon", "data");
			case Utils.CmdNavTrace: return trace(p, "nav", "dataList");
			case Utils.CmdEntrance: return entrance(p);
			case Utils.CmdMyEntrance: return myEntrance(p);
			case Utils.CmdMsgList: return msgList(p);
			case Utils.CmdMsgDetail: return msgDetail(p);
			case Utils.CmdMapInfo: return mapInfo(p);
			case Utils.CmdRecommendInfo: return paged(items(p, p.get("cat_name"), p.get("area"), "", "", "1".equals(p.get("is_ticket")), null), p);
			case Utils.CmdDiscovery: return paged(items(p, p.get("category_name"), p.get("zone_name"), "", p.get("module"), false, null), p);
			case Utils.CmdFindCommodity: return findCommodity(p);
			case Utils.CmdCommodityCatagory: return categories(p);
			case Utils.CmdCategory: return categoryTree();
			case Utils.CmdShopZone: return shopZones(p);
			case Utils.CmdQueryCouponinfo: return couponInfo(p);
			case Utils.CmdFrontpageImage: return banners(p);
			case Utils.CmdComodityByShop: return commoditiesOfShop(p);
			case Utils.CmdComodityDetail: return commodityDetail(p);
			case Utils.CmdLog: return favourite(p);
			case Utils.CmdQueryShop: return chainShops(p);
			case Utils.CmdFetchShopComment: return shopComments(p);
			case Utils.CmdSubmitShopComment: return submitShopComment(p);
			case Utils.CmdMyComment: return myComments(p);
			case Utils.CmdClockGroupList: return groups();
			case Utils.CmdOldCommentInfo: return chatInfo(p, true);
			case Utils.CmdNewCommentInfo: return chatInfo(p, false);
			case Utils.CmdSubmitComment: return submitChat(p);
			case Utils.CmdOldPackage: return packages(p, true);
			case Utils.CmdNewPackage: return packages(p, false);
			case Utils.CmdPrepairLottery: return prepareLottery(p);
			case Utils.CmdLotteryResult: return draw(p);
			case Utils.CmdOldAward: return awardList(p, true);
			case Utils.CmdNewAward: return awardList(p, false);
			case Utils.CmdLotteryHistory: return lotteryHistory(p);
			case Utils.CmdStartPage: return ok("", "data", obj("imge_path", img(str(seed.getAsJsonObject("start_page"), "img")),
					"imge_type", in(seed.getAsJsonObject("start_page"), "imge_type")));
			case Utils.CmdUpgradeChannel: return version(p, true);
			case Utils.CmdAppVersion: return version(p, false);
			default: return fail("不支持的命令：" + cmd);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return fail("服务器内部错误：" + e);
		}
	}

	// ---- account ----

	private JsonObject login(Map<String, String> p) {
		User u = byPhone(p.get("phone"));
		if (u == null) {
			return fail("该手机号尚未注册");
		}
		if (!u.password.equals(p.get("password"))) {
			return fail("密码错误");
		}
		int inc = dailyLogin(u);
		return ok("登录成功", "increment", inc, "data", userData(u));
	}

	private JsonObject otherLogin(Map<String, String> p) {
		String code = p.getOrDefault("code", "");
		if (code.isEmpty()) {
			return fail("微信授权失败");
		}
		User u = null;
		for (User x : users.values()) {
			if (x.wx.equals(code)) {
				u = x;
			}
		}
		if (u == null) {
			u = newUser("", Long.toHexString(rnd.nextLong()), "", "");
			u.wx = code;
			u.info.addProperty("nick_name", "微信用户" + u.id);
		}
		return ok("登录成功", "increment", dailyLogin(u), "data", userData(u));
	}

	private JsonObject smsCode(Map<String, String> p) {
		String phone = p.getOrDefault("telephone", "");
		if (!phone.matches("1\\d{10}")) {
			return fail("请输入正确的手机号");
		}
		boolean known = byPhone(phone) != null;
		if ("0".equals(p.get("type")) && known) {
			return fail("该手机号已注册");
		}
		if ("1".equals(p.get("type")) && !known) {
			return fail("该手机号尚未注册");
		}
		int len = 4 + rnd.nextInt(3);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < len; i++) {
			code.append(rnd.nextInt(10));
		}
		smsCodes.put(phone + "," + p.get("type"), code.toString());
		if (BackendServer.verbose) {
			System.out.println("backend: SMS to " + phone + ": " + code);
		}
		return ok("验证码已发送");
	}

	/** Whether the request carries the code last sent to the phone for type; a matching code is used up. */
	private boolean smsCodeMatches(String phone, String type, Map<String, String> p) {
		String sent = sentCode(phone, type);
		if (sent == null || !sent.equals(p.get("verification_code"))) {
			return false;
		}
		smsCodes.remove(phone + "," + type);
		return true;
	}

	private JsonObject register(Map<String, String> p) {
		String phone = p.getOrDefault("phone", "");
		if (!phone.matches("1\\d{10}")) {
			return fail("请输入正确的手机号");
		}
		if (p.getOrDefault("password", "").length() < 6) {
			return fail("密码长度不能少于6位");
		}
		if (byPhone(phone) != null) {
			return fail("该手机号已注册");
		}
		if (!smsCodeMatches(phone, "0", p)) {
			return fail("验证码错误");
		}
		User u = newUser(phone, p.get("password"), p.getOrDefault("nickname", ""), p.getOrDefault("mail", ""));
		return ok("注册成功", "data", obj("mobile_phone", phone, "app_user_id", u.id, "nick_name", str(u.info, "nick_name"),
				"gender", in(u.info, "gender"), "mail", str(u.info, "mail")));
	}

	private JsonObject resetPwd(Map<String, String> p) {
		User u = byPhone(p.get("phone"));
		if (u == null) {
			return fail("该手机号尚未注册");
		}
		if (p.getOrDefault("new_password", "").length() < 6) {
			return fail("密码长度不能少于6位");
		}
		if (!smsCodeMatches(u.phone, "1", p)) {
			return fail("验证码错误");
		}
		u.password = p.get("new_password");
		return ok("密码重置成功");
	}

	private JsonObject modifyPwd(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		if (!u.password.equals(p.get("old_password"))) {
			return fail("原密码错误");
		}
		if (p.getOrDefault("new_password", "").length() < 6) {
			return fail("密码长度不能少于6位");
		}
		u.password = p.get("new_password");
		return ok("密码修改成功");
	}

	private JsonObject invite(Map<String, String> p) {
		if (byPhone(p.get("inviter_phone")) == null) {
			return fail("邀请人不存在");
		}
		String invitee = p.getOrDefault("invitee_phone", "");
		if (!invitee.matches("1\\d{10}")) {
			return fail("请输入正确的手机号");
		}
		if (byPhone(invitee) != null) {
			return fail("对方已是注册用户");
		}
		String code = "";
		while (code.isEmpty() || invitations.containsKey(code)) {
			code = "";
			for (int i = 0; i < 6; i++) {
				code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32));
			}
		}
		invitations.put(code, p.get("inviter_phone") + "," + invitee);
		return ok("邀请码已生成", "invitation_code", code);
	}

	private JsonObject online(Map<String, String> p) {
		User u = user(p);
		return u == null ? noUser() : ok("", "increment", dailyLogin(u));
	}

	private User newUser(String phone, String password, String nick, String mail) {
		User u = new User();
		u.id = users.isEmpty() ? 1 : users.keySet().stream().max(Integer::compare).get() + 1;
		u.phone = phone;
		u.password = password;
		for (String f : FIELDS) {
			u.info.addProperty(f, "");
		}
		u.info.addProperty("gender", 0);
		u.info.addProperty("nick_name", nick.isEmpty() && phone.length() > 4 ? "用户" + phone.substring(phone.length() - 4) : nick);
		u.info.addProperty("mail", mail);
		u.info.addProperty("heads_path", "images/head.png");
		users.put(u.id, u);
		return u;
	}

	private JsonObject userData(User u) {
		JsonObject d = obj("app_user_id", u.id, "mobile_phone", u.phone, "total_score", u.score);
		for (String f : FIELDS) {
			d.add(f, u.info.get(f));
		}
		d.addProperty("heads_path", abs(str(u.info, "heads_path")));
		d.addProperty("can_open_the_door", doorCodes(u));
		return d;
	}

	/** Coins for the first login of a day; the run of consecutive days gives the amount. */
	private int dailyLogin(User u) {
		String today = today();
		if (today.equals(u.lastLogin)) {
			return 0;
		}
		u.series = LocalDate.now().minusDays(1).toString().equals(u.lastLogin) ? Math.min(u.series + 1, 7) : 1;
		u.lastLogin = today;
		u.done.put("login_every_day", today);
		int pay = rangeValue(u.series);
		u.score += pay;
		return pay;
	}

	private int rangeValue(int day) {
		String[] r = str(seed, "score_range").split(",");
		return num(r[Math.max(0, Math.min(day, r.length) - 1)].trim(), 0);
	}

	private int reward(User u, String key, boolean daily) {
		String mark = daily ? today() : "done";
		if (mark.equals(u.done.get(key))) {
			return 0;
		}
		u.done.put(key, mark);
		String k = key.startsWith("field:") ? "complete_info" : key;
		int pay = 0;
		for (JsonObject m : list("missions")) {
			if (str(m, "key").equals(k)) {
				pay = in(m, "pay");
			}
		}
		u.score += pay;
		return pay;
	}

	// ---- profile & coins ----

	private JsonObject updateUser(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		String alter = p.getOrDefault("alterdata", "");
		int bar = alter.indexOf('|');
		String field = bar < 0 ? alter : alter.substring(0, bar);
		String value = bar < 0 ? "" : alter.substring(bar + 1).trim();
		int inc;
		if (field.equals("heads_path")) {
			if (value.isEmpty()) {
				return fail("头像地址为空");
			}
			u.info.addProperty("heads_path", value);
			inc = reward(u, "upload_photo", false);
		} else if (java.util.Arrays.asList(FIELDS).contains(field)) {
			if (field.equals("gender") && !value.matches("[01]")) {
				return fail("性别参数错误");
			}
			if (field.equals("birthday") && !value.matches("\\d{4}-\\d{2}-\\d{2}")) {
				return fail("生日格式应为yyyy-MM-dd");
			}
			if (field.equals("mail") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return fail("邮箱格式不正确");
			}
			if (field.equals("nick_name") && value.isEmpty()) {
				return fail("昵称不能为空");
			}
			if (field.equals("gender")) {
				u.info.addProperty(field, Integer.parseInt(value));
			} else {
				u.info.addProperty(field, value);
			}
			inc = value.isEmpty() ? 0 : reward(u, "field:" + field, false);
		} else {
			return fail("不支持修改该项：" + field);
		}
		return ok(inc > 0 ? "修改成功，获得" + inc + "金币" : "修改成功", "increment", inc, "total_score", u.score);
	}

	private JsonObject feedback(Map<String, String> p) {
		if (p.getOrDefault("comment_content", "").trim().isEmpty()) {
			return fail("内容不能为空");
		}
		traces.add(obj("kind", "feedback", "user", num(p.get("app_user_id"), 0), "time", now(), "type", p.get("comment_type"),
				"content", p.get("comment_content"), "mobile", p.get("mobile_type") + " " + p.get("mobile_version")));
		return ok("感谢您的反馈");
	}

	private JsonObject myScore(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		String today = today();
		boolean recent = today.equals(u.lastLogin) || LocalDate.now().minusDays(1).toString().equals(u.lastLogin);
		int series = recent ? u.series : 0;
		boolean complete = true;
		for (String f : FIELDS) {
			complete &= u.done.containsKey("field:" + f);
		}
		JsonArray missions = new JsonArray();
		for (JsonObject m : list("missions")) {
			String key = str(m, "key");
			boolean general = in(m, "mission_type") == 1;
			boolean finished = key.equals("complete_info") ? complete : general ? u.done.containsKey(key) : today.equals(u.done.get(key));
			int pay = key.equals("login_every_day") ? rangeValue(Math.max(1, today.equals(u.lastLogin) ? series : series + 1)) : in(m, "pay");
			missions.add(obj("key", key, "name", str(m, "name"), "pay", pay, "is_finished", finished ? 1 : 0, "mission_type", in(m, "mission_type")));
		}
		return ok("", "data", obj("total_score", u.score, "series_count", series, "score_range", str(seed, "score_range"), "missions", missions));
	}

	// ---- clock-in ----

	private JsonObject beacon(Map<String, String> p) {
		for (JsonObject b : list("beacons")) {
			if (str(b, "uuid").equalsIgnoreCase(p.getOrDefault("uuid", "").trim())
					&& in(b, "major") == num(p.get("major"), -1) && in(b, "minor") == num(p.get("minor"), -1)) {
				return b;
			}
		}
		return null;
	}

	private static boolean inRange(JsonObject b, Map<String, String> p) {
		double d = dbl(p.get("sensing_range"), Double.MAX_VALUE);
		return d >= 0 && d <= b.get("sensing_range").getAsDouble();
	}

	/** A clock-in is allowed between start_time2 and end_time2 of the type-4 beacon. */
	private static boolean clockTime(JsonObject b) {
		LocalTime now = LocalTime.now().withSecond(0).withNano(0);
		return !now.isBefore(LocalTime.parse(str(b, "start_time2"))) && !now.isAfter(LocalTime.parse(str(b, "end_time2")));
	}

	private JsonObject prepareClock(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonObject b = beacon(p);
		boolean can = b != null && in(b, "message_type") == 4 && clockTime(b);
		JsonObject d = obj("canClock", can ? 1 : 0);
		if (!can) {
			d.add("dataList", clockRows(u));
		}
		return ok(can ? "可以打卡" : b == null || in(b, "message_type") != 4 ? "不在打卡区域" : "当前不是打卡时间", "data", d);
	}

	private JsonObject clockList(Map<String, String> p) {
		User u = user(p);
		return u == null ? noUser() : ok("", "data", obj("dataList", clockRows(u)));
	}

	private JsonObject clock(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonObject b = beacon(p);
		if (b == null || in(b, "message_type") != 4) {
			return fail("不在打卡区域内");
		}
		if (!inRange(b, p)) {
			return fail("距离打卡点太远，请靠近后再试");
		}
		if (!clockTime(b)) {
			return fail("当前不是打卡时间");
		}
		String time = now();
		boolean first = firstClock(u.group, today()) == null;
		u.clocks.add(obj("id", nextId++, "time", time));
		int inc = reward(u, "clock_every_day", true) + (first ? reward(u, "top_tree_every_day", true) : 0);
		return ok(inc > 0 ? "打卡成功，获得" + inc + "金币" : "打卡成功", "data", obj("date", time, "increment", inc, "total_score", u.score));
	}

	/** Rows of the clock list: per day the first clock (on duty) and the last one (off duty); weekends as one row. */
	private JsonArray clockRows(User u) {
		JsonObject work = null;
		for (JsonObject b : list("beacons")) {
			if (in(b, "message_type") == 4 && work == null) {
				work = b;
			}
		}
		LocalTime start = LocalTime.parse(work == null ? "09:00" : str(work, "start_time"));
		LocalTime end = LocalTime.parse(work == null ? "18:00" : str(work, "end_time"));
		TreeMap<LocalDate, List<LocalDateTime>> days = new TreeMap<>();
		for (JsonObject c : u.clocks) {
			LocalDateTime t = LocalDateTime.parse(str(c, "time"), TIME);
			days.computeIfAbsent(t.toLocalDate(), k -> new ArrayList<>()).add(t);
		}
		JsonArray rows = new JsonArray();
		for (Map.Entry<LocalDate, List<LocalDateTime>> e : days.entrySet()) {
			List<LocalDateTime> ts = e.getValue();
			ts.sort(null);
			DayOfWeek dow = e.getKey().getDayOfWeek();
			LocalDateTime first = ts.get(0), last = ts.get(ts.size() - 1);
			if (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) {
				rows.add(clockRow(dow == DayOfWeek.SATURDAY ? 2 : 3, first, 0));
				continue;
			}
			rows.add(clockRow(0, first, first.toLocalTime().isAfter(start) ? 1 : 0));
			if (ts.size() > 1) {
				rows.add(clockRow(1, last, last.toLocalTime().isBefore(end) ? 1 : 0));
			}
		}
		return rows;
	}

	private static JsonObject clockRow(int type, LocalDateTime t, int status) {
		return obj("clock_type", type, "clock_time", t.format(TIME), "clock_status", status,
				"text", t.toLocalDate() + " " + WEEK[t.getDayOfWeek().getValue() - 1] + " " + t.toLocalTime().withSecond(0));
	}

	/** The earliest clock-ins of a group on a day, one per user: [record, user id]. */
	private List<Object[]> earliest(int group, String day) {
		List<Object[]> r = new ArrayList<>();
		for (User u : users.values()) {
			if (u.group != group) {
				continue;
			}
			JsonObject best = null;
			for (JsonObject c : u.clocks) {
				if (str(c, "time").startsWith(day) && (best == null || str(c, "time").compareTo(str(best, "time")) < 0)) {
					best = c;
				}
			}
			if (best != null) {
				r.add(new Object[] {best, u});
			}
		}
		r.sort(Comparator.comparing(o -> str((JsonObject) o[0], "time")));
		return r;
	}

	private Object[] firstClock(int group, String day) {
		List<Object[]> e = earliest(group, day);
		return e.isEmpty() ? null : e.get(0);
	}

	// ---- beacons, messages, doors, map ----

	private JsonObject beaconInfo() {
		JsonArray a = new JsonArray();
		for (JsonObject b : list("beacons")) {
			JsonObject o = b.deepCopy();
			o.addProperty("major", str(b, "major"));
			o.addProperty("minor", str(b, "minor"));
			a.add(o);
		}
		return ok("", "data", a);
	}

	private JsonObject getMessage(Map<String, String> p) {
		User u = user(p);
		JsonObject b = beacon(p);
		boolean near = b != null && inRange(b, p);
		JsonArray data = new JsonArray();
		if (b != null) {
			for (JsonObject m : list("beacon_messages")) {
				if (in(m, "major") == in(b, "major") && in(m, "minor") == in(b, "minor")) {
					data.add(pushItem(m));
					int id = in(m, "message_config_id");
					// commodities, QR codes and articles are kept (message list, value pack); 4 and 9 only trigger screens
					if (near && u != null && !u.received.containsKey(id) && in(m, "message_type") != 4 && in(m, "message_type") != 9) {
						u.received.put(id, now());
						packages.add(obj("user", u.id, "message_config_id", id, "send_date", now()));
					}
				}
			}
		}
		JsonObject r = ok(b == null ? "未配置的设备" : "", "isInRange", near ? 1 : 0, "isBeaconConfiged", b == null ? 0 : 1);
		r.add("data", data);
		return r;
	}

	private JsonObject pushItem(JsonObject m) {
		JsonObject c = commodity(in(m, "commodity_id"));
		int type = in(m, "message_type");
		JsonObject o = obj("message_type", type, "commoidity_id", in(m, "commodity_id"), "message_config_id", in(m, "message_config_id"),
				"pic", img(c != null ? str(c, "img") : str(m, "pic")), "message_name", c != null ? str(c, "commodity_name") : str(m, "message_name"));
		if (type == 0) {
			o.addProperty("currentPrice", c == null ? "" : str(c, "price"));
		} else if (type == 5) {
			o.addProperty("title", str(m, "title"));
			o.addProperty("summary", str(m, "summary"));
			o.addProperty("published_time", str(m, "published_time"));
		}
		return o;
	}

	private JsonObject trace(Map<String, String> p, String kind, String key) {
		JsonArray rows;
		try {
			rows = JsonParser.parseString(p.getOrDefault("jsondata", "")).getAsJsonObject().getAsJsonArray(key);
		} catch (RuntimeException e) {
			rows = null;
		}
		if (rows == null) {
			return fail("数据格式错误");
		}
		traces.add(obj("kind", kind, "user", num(p.get("app_user_id"), 0), "time", now(), "nav_pic_id", p.get("nav_pic_id"), "rows", rows));
		return ok("已记录" + rows.size() + "条", "count", rows.size());
	}

	private String doorCodes(User u) {
		StringBuilder s = new StringBuilder();
		for (JsonObject d : list("doors")) {
			if (u.doors.contains(in(d, "e_entrance_guard_id"))) {
				s.append(s.length() > 0 ? ";" : "").append(str(d, "uuid")).append(',').append(str(d, "major")).append(',').append(str(d, "minor"));
			}
		}
		return s.toString();
	}

	private JsonObject entrance(Map<String, String> p) {
		User u = user(p);
		return u == null ? noUser() : ok("", "entrance_code", doorCodes(u));
	}

	private JsonObject myEntrance(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonArray a = new JsonArray();
		for (JsonObject d : list("doors")) {
			if (u.doors.contains(in(d, "e_entrance_guard_id"))) {
				a.add(obj("name", str(d, "name"), "e_entrance_guard_id", in(d, "e_entrance_guard_id"), "address", str(d, "address"),
						"longitude", str(d, "longitude"), "latitude", str(d, "latitude")));
			}
		}
		return ok("", "data", obj("dataList", a));
	}

	private JsonObject msgList(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject m : messages) {
			if (in(m, "user") == 0 || in(m, "user") == u.id) {
				all.add(obj("message_config_id", in(m, "id"), "published_time", str(m, "published_time"), "title", str(m, "title"), "send_type", in(m, "send_type")));
			}
		}
		for (Map.Entry<Integer, String> e : u.received.entrySet()) {
			JsonObject m = beaconMessage(e.getKey());
			all.add(obj("message_config_id", e.getKey(), "published_time", e.getValue(), "title", messageTitle(m), "send_type", 0));
		}
		all.sort(Comparator.comparing((JsonObject o) -> str(o, "published_time")).reversed());
		return ok("", "data", array(all));
	}

	private JsonObject msgDetail(Map<String, String> p) {
		int id = num(p.get("message_config_id"), -1), type = num(p.get("send_type"), 0);
		User u = user(p);
		JsonObject d = null;
		if (type == 0) {
			JsonObject m = beaconMessage(id);
			if (m != null) {
				JsonObject c = commodity(in(m, "commodity_id"));
				String content = m.has("content") ? str(m, "content").replace("{base}", base) : c != null
						? "<h3>" + str(c, "commodity_name") + "</h3><p>现价 ¥" + str(c, "price") + "（原价 ¥" + str(c, "original_price") + "）</p><p>"
								+ str(c, "summary") + "</p><img src=\"" + img(str(c, "img")) + "\"/>"
						: "<h3>" + str(m, "message_name") + "</h3><img src=\"" + img(str(m, "pic")) + "\"/>";
				String time = m.has("published_time") ? str(m, "published_time") : u != null && u.received.containsKey(id) ? u.received.get(id) : now();
				d = obj("title", messageTitle(m), "published_time", time, "content", content);
			}
		} else {
			for (JsonObject m : messages) {
				if (in(m, "id") == id && in(m, "send_type") == type && (in(m, "user") == 0 || u != null && in(m, "user") == u.id)) {
					d = obj("title", str(m, "title"), "published_time", str(m, "published_time"), "content", str(m, "content"));
				}
			}
		}
		if (d == null) {
			return fail("消息不存在");
		}
		JsonObject r = ok("");
		JsonArray a = new JsonArray();
		a.add(d);
		r.add("data", a);
		return r;
	}

	private JsonObject beaconMessage(int id) {
		return find("beacon_messages", "message_config_id", id);
	}

	private String messageTitle(JsonObject m) {
		JsonObject c = m == null ? null : commodity(in(m, "commodity_id"));
		return m == null ? "" : m.has("title") ? str(m, "title") : c != null ? str(c, "commodity_name") : str(m, "message_name");
	}

	private JsonObject mapInfo(Map<String, String> p) {
		JsonObject map = seed.getAsJsonObject("map");
		if (!str(map, "merchant_id").equals(p.getOrDefault("merchant_id", "").trim())) {
			return fail("该商户暂无室内地图");
		}
		JsonArray detail = new JsonArray();
		for (JsonElement e : map.getAsJsonArray("points")) {
			JsonObject pt = e.getAsJsonObject();
			String uuid = "";
			for (JsonObject b : list("beacons")) {
				if (in(b, "major") == in(pt, "major") && in(b, "minor") == in(pt, "minor")) {
					uuid = str(b, "uuid");
				}
			}
			detail.add(obj("beacon_id", str(pt, "major"), "uuid", uuid, "major", str(pt, "major"), "minor", str(pt, "minor"), "coordinate", str(pt, "coordinate")));
		}
		return ok("", "data", obj("scale", str(map, "scale"), "map_file_path", img(str(map, "image")), "nav_pic_id", in(map, "nav_pic_id"), "map_detail", detail));
	}

	// ---- shopping ----

	/** Commodities that pass the filters, each with the shop it is shown at, sorted by module. */
	private List<JsonObject> items(Map<String, String> p, String cat, String zone, String keyword, String module, boolean tickets, Set<Integer> only) {
		String code = p.getOrDefault("city", "");
		Integer city = only != null || code.isEmpty() ? null : cityId(code);
		List<JsonObject[]> found = new ArrayList<>();
		for (JsonObject c : list("commodities")) {
			if (only != null && !only.contains(in(c, "commodity_id")) || tickets && in(c, "ticket") != 1 || !inCategory(c, cat)) {
				continue;
			}
			JsonObject best = null; // the nearest of the commodity's shops that pass
			for (JsonElement e : c.getAsJsonArray("shops")) {
				JsonObject s = shop(e.getAsInt());
				boolean named = keyword == null || keyword.isEmpty() || str(c, "commodity_name").contains(keyword) || str(s, "shop_name").contains(keyword);
				if (named && (city == null || city == cityOfZone(in(s, "zone_id"))) && inZone(s, zone) && (best == null || km(p, s) < km(p, best))) {
					best = s;
				}
			}
			if (best != null) {
				found.add(new JsonObject[] {c, best});
			}
		}
		if ("nearest".equals(module)) {
			found.sort(Comparator.comparingDouble(o -> km(p, o[1])));
		} else if ("hotest".equals(module)) {
			found.sort(Comparator.comparingInt((JsonObject[] o) -> in(o[0], "sold_num")).reversed());
		} else if ("latest".equals(module)) {
			found.sort(Comparator.comparing((JsonObject[] o) -> str(o[0], "date")).reversed());
		}
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject[] o : found) {
			r.add(item(o[0], o[1], p));
		}
		return r;
	}

	private JsonObject item(JsonObject c, JsonObject s, Map<String, String> p) {
		int count = 0;
		for (JsonObject x : list("commodities")) {
			count += x.getAsJsonArray("shops").contains(new JsonPrimitive(in(s, "shop_id"))) ? 1 : 0;
		}
		JsonObject z = find("zones", "zone_id", in(s, "zone_id"));
		JsonObject cat = find("categories", "id", in(c, "category_id"));
		return obj("area", z == null ? "" : str(z, "zone_name"), "commodity_id", str(c, "commodity_id"), "cat_name", cat == null ? "" : str(cat, "catagory_name"),
				"price", str(c, "price"), "original_price", str(c, "original_price"), "commodity_name", str(c, "commodity_name"),
				"commodity_img", img(str(c, "img")), "distance", distance(p, s), "shop_id", str(s, "shop_id"), "sold_num", in(c, "sold_num"),
				"is_more_commodity", count > 1 ? 1 : 0, "is_compareable", c.has("sites") ? 1 : 0);
	}

	private JsonObject paged(List<JsonObject> all, Map<String, String> p) {
		int page = Math.max(1, num(p.get("req_page"), 1));
		int from = Math.min(all.size(), (page - 1) * PAGE), to = Math.min(all.size(), from + PAGE);
		return ok("", "data", obj("is_the_end", to >= all.size() ? 1 : 0, "total", all.size(), "dataList", array(all.subList(from, to))));
	}

	private JsonObject findCommodity(Map<String, String> p) {
		Set<Integer> only = null;
		if (p.containsKey("app_user_id")) {
			User u = user(p);
			if (u == null) {
				return noUser();
			}
			only = u.favs;
		}
		return paged(items(p, p.get("category_name"), p.get("zone_name"), p.get("commodity_name"), p.get("module"), false, only), p);
	}

	private JsonObject categories(Map<String, String> p) {
		String code = p.getOrDefault("city", "");
		Integer city = code.isEmpty() ? null : cityId(code);
		JsonArray a = new JsonArray();
		for (JsonObject cat : list("categories")) {
			int n = 0;
			for (JsonObject c : list("commodities")) {
				boolean here = city == null;
				for (JsonElement e : c.getAsJsonArray("shops")) {
					here |= city != null && city == cityOfZone(in(shop(e.getAsInt()), "zone_id"));
				}
				n += here && inCategory(c, str(cat, "catagory_name")) ? 1 : 0;
			}
			a.add(obj("catagory_name", str(cat, "catagory_name"), "id", in(cat, "id"), "parent_id", in(cat, "parent_id"), "common_count", n));
		}
		return ok("", "data", obj("dataList", a));
	}

	private JsonObject categoryTree() {
		JsonArray roots = categoryNodes(0);
		return ok("", "data", obj("items", roots));
	}

	private JsonArray categoryNodes(int parent) {
		JsonArray a = new JsonArray();
		for (JsonObject cat : list("categories")) {
			if (in(cat, "parent_id") == parent) {
				JsonArray kids = categoryNodes(in(cat, "id"));
				a.add(obj("id", in(cat, "id"), "catagory_name", str(cat, "catagory_name"), "haschild", kids.size() > 0, "merchant_id", 5,
						"custom_catagory_id", in(cat, "id"), "parent_id", parent, "items", kids));
			}
		}
		return a;
	}

	private JsonObject shopZones(Map<String, String> p) {
		int city = num(p.get("city_id"), -1);
		if (find("cities", "id", city) == null) {
			return fail("未知的城市");
		}
		JsonArray a = new JsonArray();
		for (JsonObject z : list("zones")) {
			if (cityOfZone(in(z, "zone_id")) == city) {
				a.add(obj("zone_name", str(z, "zone_name"), "zone_id", in(z, "zone_id"), "parent_id", in(z, "parent_id"), "zone_type", str(z, "zone_type")));
			}
		}
		return ok("", "data", obj("dataList", a));
	}

	private JsonObject couponInfo(Map<String, String> p) {
		List<JsonObject> tickets = items(p, "", "", "", "", true, null);
		int save = 0;
		for (JsonObject t : tickets) {
			save += (int) Math.round(dbl(str(t, "original_price"), 0) - dbl(str(t, "price"), 0));
		}
		return ok("", "coupon_count", tickets.size(), "save_money", save, "coupon_name", str(seed, "coupon_name"));
	}

	private JsonObject banners(Map<String, String> p) {
		Integer city = cityId(p.getOrDefault("city", ""));
		JsonArray a = new JsonArray();
		for (JsonObject b : list("banners")) {
			if (in(b, "city_id") == 0 || city != null && in(b, "city_id") == city) {
				a.add(obj("city_id", in(b, "city_id"), "imge_type", in(b, "imge_type"), "subject_id", in(b, "subject_id"), "page_type", in(b, "page_type"),
						"imge_title", str(b, "imge_title"), "imge_path", img(str(b, "img")), "category_id", str(b, "category_id"), "shop_id", str(b, "shop_id")));
			}
		}
		return ok("", "data", a);
	}

	private JsonObject commoditiesOfShop(Map<String, String> p) {
		JsonObject s = shop(num(p.get("shop_id"), -1));
		if (s == null) {
			return fail("店铺不存在");
		}
		List<JsonObject> r = new ArrayList<>();
		boolean has = false;
		for (JsonObject c : list("commodities")) {
			if (c.getAsJsonArray("shops").contains(new JsonPrimitive(in(s, "shop_id")))) {
				r.add(item(c, s, p));
				has |= str(c, "commodity_id").equals(p.get("commodity_id"));
			}
		}
		return has ? ok("", "data", obj("dataList", array(r))) : fail("该店铺没有这件商品");
	}

	private JsonObject commodityDetail(Map<String, String> p) {
		JsonObject c = commodity(num(p.get("commodity_id"), -1));
		if (c == null) {
			return fail("商品不存在");
		}
		JsonArray shops = c.getAsJsonArray("shops");
		int sid = num(p.get("shop_id"), -1);
		JsonObject s = shop(sid);
		if (!shops.contains(new JsonPrimitive(sid))) { // opened from a push or a package: the nearest shop
			for (JsonElement e : shops) {
				s = s == null || !shops.contains(new JsonPrimitive(in(s, "shop_id"))) || km(p, shop(e.getAsInt())) < km(p, s) ? shop(e.getAsInt()) : s;
			}
		}
		User u = user(p);
		JsonArray sites = new JsonArray();
		if (c.has("sites")) {
			for (JsonElement e : c.getAsJsonArray("sites")) {
				JsonObject x = e.getAsJsonObject();
				sites.add(obj("site_name", str(x, "site_name"), "site_logo", img(str(x, "site_logo")), "price", str(x, "price"),
						"wapGoodsURL", abs(str(x, "wapGoodsURL")), "sold_num", in(x, "sold_num")));
			}
		}
		List<JsonObject> others = new ArrayList<>();
		for (JsonObject x : list("commodities")) {
			if (x != c && x.getAsJsonArray("shops").contains(new JsonPrimitive(in(s, "shop_id")))) {
				others.add(item(x, s, p));
			}
		}
		List<JsonObject> top = topComments(in(s, "shop_id"));
		StringBuilder imgs = new StringBuilder();
		for (JsonElement e : c.getAsJsonArray("imgs")) {
			imgs.append(imgs.length() > 0 ? "|" : "").append(img(e.getAsString()));
		}
		List<JsonObject> shown = new ArrayList<>();
		for (JsonObject t : top.subList(0, Math.min(3, top.size()))) {
			shown.add(commentJson(t));
		}
		return ok("", "data", obj("dataList", sites, "otherCommodities", array(others),
				"comment", obj("comment_count", top.size(), "comment_list", array(shown)),
				"imgList", imgs.toString(), "summary", str(c, "summary"), "commodity_id", str(c, "commodity_id"), "price", str(c, "price"),
				"original_price", str(c, "original_price"), "commodity_name", str(c, "commodity_name"), "shop_name", str(s, "shop_name"),
				"shop_addr", str(s, "addr"), "tel", str(s, "tel"), "distance", distance(p, s), "shop_id", str(s, "shop_id"),
				"shop_latitude", str(s, "latitude"), "shop_longitude", str(s, "longitude"), "chain_shops", shops.size(),
				"sold_num", in(c, "sold_num"), "is_favourated", u != null && u.favs.contains(in(c, "commodity_id")) ? 1 : 0));
	}

	private JsonObject favourite(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonObject c = commodity(num(p.get("commodity_id"), -1));
		if (c == null) {
			return fail("商品不存在");
		}
		String op = p.getOrDefault("operate_type", "");
		if (op.equals("0")) {
			u.favs.add(in(c, "commodity_id"));
			return ok("收藏成功", "is_favourated", 1);
		} else if (op.equals("1")) {
			u.favs.remove(in(c, "commodity_id"));
			return ok("已取消收藏", "is_favourated", 0);
		}
		return fail("操作类型错误");
	}

	private JsonObject chainShops(Map<String, String> p) {
		JsonObject c = commodity(num(p.get("commodity_id"), -1));
		if (c == null) {
			return fail("商品不存在");
		}
		JsonArray a = new JsonArray();
		for (JsonElement e : c.getAsJsonArray("shops")) {
			JsonObject s = shop(e.getAsInt());
			a.add(obj("shop_name", str(s, "shop_name"), "tel", str(s, "tel"), "addr", str(s, "addr"), "distance", distance(p, s), "shop_id", str(s, "shop_id")));
		}
		return ok("", "data", obj("chain_shop_list", a));
	}

	// ---- comments ----

	private JsonObject record(int shop, int user, String content, String date, int type, JsonObject target) {
		int id = nextId++;
		JsonObject r = obj("record_id", id, "shop_id", shop, "user", user, "content", content, "date", date, "type", type,
				"root", target == null ? id : in(target, "root"), "target_record", target == null ? 0 : in(target, "record_id"),
				"target_user", target == null ? 0 : in(target, "user"));
		comments.add(r);
		return r;
	}

	private List<JsonObject> topComments(int shop) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject c : comments) {
			if (in(c, "shop_id") == shop && in(c, "type") == 1) {
				r.add(0, c);
			}
		}
		r.sort(Comparator.comparing((JsonObject c) -> str(c, "date")).reversed());
		return r;
	}

	private JsonObject commentJson(JsonObject c) {
		JsonArray replies = new JsonArray();
		for (JsonObject r : comments) {
			if (in(r, "root") == in(c, "record_id") && r != c) {
				replies.add(obj("comment_user_id", in(r, "user"), "record_id", in(r, "record_id"), "nick_name", nick(in(r, "user")),
						"comment_content", str(r, "content"), "comment_date", str(r, "date"), "target_comment_user_id", in(r, "target_user"),
						"target_record_id", in(r, "target_record"), "target_user_name", in(r, "type") == 2 ? nick(in(r, "target_user")) : ""));
			}
		}
		return obj("comment_user_id", in(c, "user"), "record_id", in(c, "record_id"), "nick_name", nick(in(c, "user")),
				"comment_content", str(c, "content"), "heads_image_path", head(in(c, "user")), "comment_date", str(c, "date"),
				"reply_count", replies.size(), "reply_content", replies);
	}

	private JsonObject shopComments(Map<String, String> p) {
		JsonObject s = shop(num(p.get("target_shop_id"), -1));
		if (s == null) {
			return fail("店铺不存在");
		}
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : topComments(in(s, "shop_id"))) {
			list.add(commentJson(c));
		}
		return ok("", "data", obj("comment_count", list.size(), "comment_list", array(list)));
	}

	private JsonObject submitShopComment(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		String text = p.getOrDefault("comment_content", "").trim();
		if (text.isEmpty()) {
			return fail("评论内容不能为空");
		}
		JsonObject rec;
		String type = p.getOrDefault("comment_type", "1");
		if (type.equals("2") || type.equals("3")) {
			JsonObject target = null;
			for (JsonObject c : comments) {
				if (in(c, "record_id") == num(p.get("target_record_id"), -1)) {
					target = c;
				}
			}
			if (target == null) {
				return fail("回复的评论不存在");
			}
			rec = record(in(target, "shop_id"), u.id, text, now(), num(type, 3), target);
		} else {
			JsonObject s = shop(num(p.get("target_shop_id"), -1));
			if (s == null) {
				return fail("店铺不存在");
			}
			rec = record(in(s, "shop_id"), u.id, text, now(), 1, null);
		}
		int inc = reward(u, "publish_commment", true);
		return ok("评论成功", "record_id", in(rec, "record_id"), "increment", inc);
	}

	private JsonObject myComments(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		List<JsonObject> mine = new ArrayList<>();
		for (JsonObject c : comments) {
			if (in(c, "user") == u.id) {
				mine.add(c);
			}
		}
		mine = newestFirst(mine, "date", p.getOrDefault("boderTime", ""), true);
		List<JsonObject> page = new ArrayList<>();
		for (JsonObject c : cut(mine, "date", PAGE)) {
			page.add(obj("shop_id", str(c, "shop_id"), "comment_id", in(c, "record_id"), "create_time", str(c, "date"),
					"comment_content", str(c, "content"), "shop_name", str(shop(in(c, "shop_id")), "shop_name")));
		}
		return ok("", "data", obj("is_the_end", mine.size() == page.size() ? 1 : 0, "dataList", array(page)));
	}

	private JsonObject groups() {
		JsonArray a = new JsonArray();
		for (JsonObject g : list("groups")) {
			a.add(obj("group_id", in(g, "group_id"), "group_name", str(g, "group_name"), "group_img", img(str(g, "img"))));
		}
		return ok("", "data", obj("dataList", a));
	}

	private JsonObject chatInfo(Map<String, String> p, boolean older) {
		int group = num(p.get("group_id"), -1);
		if (find("groups", "group_id", group) == null) {
			return fail("群组不存在");
		}
		JsonArray first = new JsonArray();
		List<Object[]> e = earliest(group, today());
		for (Object[] o : e.subList(0, Math.max(0, Math.min(num(p.get("earliest_list_num"), 3), e.size())))) {
			User u = (User) o[1];
			first.add(obj("target_lock_record_id", in((JsonObject) o[0], "id"), "target_user_id", u.id, "nick_name", nick(u.id),
					"lock_time", str((JsonObject) o[0], "time"), "heads_image_path", head(u.id)));
		}
		String border = p.getOrDefault("boderTime", "");
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : chat) {
			if (in(c, "group_id") == group) {
				list.add(c);
			}
		}
		list = newestFirst(list, "date", border, older);
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : older || border.isEmpty() ? cut(list, "date", CHAT_PAGE) : list) {
			out.add(obj("nick_name", nick(in(c, "user")), "tag_nick_name", in(c, "target_user") == 0 ? "" : nick(in(c, "target_user")),
					"comment_date", str(c, "date"), "comment_user_id", in(c, "user"), "comment_id", str(c, "comment_id"),
					"comment_content", str(c, "content"), "heads_image_path", head(in(c, "user"))));
		}
		return ok("", "data", obj("earliest_list", first, "comment_detail", array(out)));
	}

	private JsonObject submitChat(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		int group = num(p.get("group_id"), -1);
		if (find("groups", "group_id", group) == null) {
			return fail("群组不存在");
		}
		String text = p.getOrDefault("comment_content", "").trim();
		if (text.isEmpty()) {
			return fail("内容不能为空");
		}
		int target = num(p.get("target_user_id"), 0);
		String time = now();
		int id = nextId++;
		chat.add(obj("comment_id", id, "group_id", group, "user", u.id, "target_user", users.containsKey(target) ? target : 0,
				"lock_record", num(p.get("target_lock_record_id"), 0), "content", text, "date", time));
		return ok("发送成功", "createTime", time, "comment_id", id, "increment", reward(u, "publish_commment", true));
	}

	// ---- value packs, lottery ----

	private JsonObject packages(Map<String, String> p, boolean older) {
		String phone = p.getOrDefault("phone", "");
		User u = phone.isEmpty() ? null : byPhone(phone);
		if (!phone.isEmpty() && u == null) {
			return noUser();
		}
		String border = p.getOrDefault("boderTime", "");
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject k : packages) {
			if (in(k, "user") == 0 || u != null && in(k, "user") == u.id) {
				all.add(k);
			}
		}
		List<JsonObject> out = new ArrayList<>(), sel = newestFirst(all, "send_date", border, older);
		for (JsonObject k : older || border.isEmpty() ? cut(sel, "send_date", CHAT_PAGE) : sel) {
			JsonObject m = beaconMessage(in(k, "message_config_id"));
			JsonObject c = commodity(in(m, "commodity_id"));
			JsonObject o = obj("message_type", in(m, "message_type"), "amount", in(m, "amount"), "commodity_name", messageTitle(m),
					"commodity_picture", img(c != null ? str(c, "img") : str(m, "pic")), "send_date", str(k, "send_date"));
			if (in(m, "message_type") == 0 && c != null) {
				o.addProperty("commodity_base_id", in(c, "commodity_id"));
				o.addProperty("current_price", str(c, "price"));
				o.addProperty("oraginal_price", str(c, "original_price"));
			}
			out.add(o);
		}
		return ok("", "total", all.size(), "data", array(out));
	}

	private int quotaLeft(User u) {
		if (!today().equals(u.drawDay)) {
			u.drawDay = today();
			u.drawsToday = 0;
		}
		return Math.max(0, in(seed.getAsJsonObject("lottery"), "daily_quota") - u.drawsToday);
	}

	private JsonObject prepareLottery(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonObject l = seed.getAsJsonObject("lottery");
		return ok("", "remaining_quota", quotaLeft(u), "total_score", u.score, "lottery_id", in(l, "lottery_id"), "lottery_pic", img(str(l, "image")));
	}

	private JsonObject draw(Map<String, String> p) {
		User u = user(p);
		if (u == null) {
			return noUser();
		}
		JsonObject l = seed.getAsJsonObject("lottery");
		if (num(p.get("lottery_id"), -1) != in(l, "lottery_id")) {
			return fail("抽奖活动不存在");
		}
		JsonObject b = beacon(p);
		if (b == null || in(b, "message_type") != 9 || !inRange(b, p)) {
			return fail("请到抽奖区域内参与抽奖");
		}
		if (quotaLeft(u) <= 0) {
			return fail("今日抽奖次数已用完，明天再来吧");
		}
		u.drawsToday++;
		List<JsonObject> prizes = list(l, "prizes");
		int total = 0;
		for (JsonObject x : prizes) {
			total += in(x, "weight");
		}
		int roll = rnd.nextInt(total);
		JsonObject prize = prizes.get(0);
		for (JsonObject x : prizes) {
			if ((roll -= in(x, "weight")) < 0) {
				prize = x;
				break;
			}
		}
		int coins = in(prize, "coins"), type = in(prize, "trophy_type");
		u.score += coins;
		int inc = coins + reward(u, "attend_activity", true);
		String name = str(prize, "trophy_name"), now = now();
		int msgId = 0;
		if (coins > 0 || type != 0) {
			awards.add(obj("user", u.id, "trophy_name", name, "date", now));
			LocalDate to = LocalDate.now().plusDays(Math.max(1, in(prize, "valid_days")));
			u.prizes.add(0, obj("trophy_pic", img(str(prize, "pic")), "trophy_name", name, "validity_period_from", today(),
					"validity_period_to", type == 0 ? today() : to.toString(), "is_taken", type == 0 ? 1 : 0));
		}
		if (type != 0) {
			msgId = nextId++;
			messages.add(obj("id", msgId, "send_type", 2, "user", u.id, "title", "恭喜您获得" + name, "published_time", now,
					"content", "<h3>恭喜您获得" + name + "</h3><p>请于" + LocalDate.now().plusDays(in(prize, "valid_days")) + "前凭此消息到服务台领取。</p><img src=\""
							+ img(str(prize, "pic")) + "\"/>"));
		}
		return ok(coins > 0 || type != 0 ? "恭喜您获得" + name : "很遗憾，没有中奖", "remaining_quota", quotaLeft(u), "increment", inc, "total_score", u.score,
				"angle", in(prize, "angle"), "trophy_type", type, "message_send_id", msgId, "send_type", type != 0 ? 2 : 0,
				"trophy_name", name, "trophy_pic", img(str(prize, "pic")));
	}

	private JsonObject awardList(Map<String, String> p, boolean older) {
		String border = p.getOrDefault("boderTime", "");
		List<JsonObject> out = new ArrayList<>(), sel = newestFirst(awards, "date", border, older);
		for (JsonObject a : older || border.isEmpty() ? cut(sel, "date", CHAT_PAGE) : sel) {
			out.add(obj("nick_name", nick(in(a, "user")), "heads_path", head(in(a, "user")), "date", str(a, "date"), "trophy_name", str(a, "trophy_name")));
		}
		return ok("", "data", obj("total", awards.size(), "list", array(out)));
	}

	private JsonObject lotteryHistory(Map<String, String> p) {
		User u = user(p);
		return u == null ? noUser() : ok("", "data", array(u.prizes));
	}

	private JsonObject version(Map<String, String> p, boolean channel) {
		JsonObject v = seed.getAsJsonObject("version");
		JsonObject d = obj("latest_version", str(v, "latest_version"), "down_path", abs(str(v, "down_path")));
		if (channel) {
			d.addProperty("must_upgrade", compareVersions(p.getOrDefault("version", ""), str(v, "min_version")) < 0);
			d.addProperty("desc", str(v, "desc"));
		}
		return ok("", "data", d);
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i].replaceAll("\\D", ""), 0) : 0, i < y.length ? num(y[i].replaceAll("\\D", ""), 0) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// ---- horoscope ----

	/** The horoscope of sign id (0 = 白羊座 … 11 = 双鱼座) for fun = CmdTodayInfo / CmdWeekInfo / CmdMonthInfo, as a bare array. */
	synchronized JsonArray astro(String fun, int id) {
		JsonObject a = seed.getAsJsonObject("astro");
		String period = fun.equals(Utils.CmdTodayInfo) ? "day" : fun.equals(Utils.CmdWeekInfo) ? "week" : fun.equals(Utils.CmdMonthInfo) ? "month" : null;
		JsonArray out = new JsonArray();
		if (period == null || id < 0 || id >= a.getAsJsonArray("signs").size()) {
			return out;
		}
		String sign = a.getAsJsonArray("signs").get(id).getAsString();
		LocalDate d = LocalDate.now();
		long salt = period.equals("day") ? d.toEpochDay() : period.equals("week") ? d.toEpochDay() / 7 : d.getYear() * 12L + d.getMonthValue();
		Random r = new Random(id * 1000003L + salt * 31 + period.length());
		for (JsonObject item : list(a, period)) {
			JsonObject o = obj("title", str(item, "title"));
			if (item.has("title2")) {
				JsonArray ranks = new JsonArray(), values = new JsonArray();
				for (int i = 0; i < item.getAsJsonArray("title2").size(); i++) {
					ranks.add(1 + r.nextInt(5));
					values.add(item.getAsJsonArray("value2").get(i).getAsString().replace("{sign}", sign));
				}
				o.add("title2", item.get("title2"));
				o.add("rank", ranks);
				o.add("value2", values);
			} else {
				JsonElement v = item.get("value");
				o.addProperty("rank", 1 + r.nextInt(5));
				o.addProperty("value", (v.isJsonArray() ? v.getAsJsonArray().get(r.nextInt(v.getAsJsonArray().size())) : v).getAsString().replace("{sign}", sign));
			}
			out.add(o);
		}
		return out;
	}

	/** Items older (or newer) than border, newest first; for equal times the later added first. */
	private static List<JsonObject> newestFirst(List<JsonObject> items, String key, String border, boolean older) {
		List<JsonObject> l = new ArrayList<>();
		for (int i = items.size() - 1; i >= 0; i--) {
			int cmp = str(items.get(i), key).compareTo(border);
			if (border.isEmpty() || (older ? cmp < 0 : cmp > 0)) {
				l.add(items.get(i));
			}
		}
		l.sort(Comparator.comparing((JsonObject o) -> str(o, key)).reversed());
		return l;
	}

	/** The first page of a newest-first list, never ending inside a run of equal times (the next border is the last time). */
	private static List<JsonObject> cut(List<JsonObject> l, String key, int size) {
		int end = Math.min(size, l.size());
		while (end > 0 && end < l.size() && str(l.get(end), key).equals(str(l.get(end - 1), key))) {
			end++;
		}
		return l.subList(0, end);
	}

	// ---- seed look-ups ----

	private List<JsonObject> list(String key) {
		return list(seed, key);
	}

	private static List<JsonObject> list(JsonObject o, String key) {
		List<JsonObject> r = new ArrayList<>();
		o.getAsJsonArray(key).forEach(e -> r.add(e.getAsJsonObject()));
		return r;
	}

	private JsonObject find(String key, String idField, int id) {
		for (JsonObject o : list(key)) {
			if (in(o, idField) == id) {
				return o;
			}
		}
		return null;
	}

	private JsonObject shop(int id) {
		return find("shops", "shop_id", id);
	}

	private JsonObject commodity(int id) {
		return find("commodities", "commodity_id", id);
	}

	private Integer cityId(String code) {
		for (JsonObject c : list("cities")) {
			if (str(c, "code").equals(code.trim())) {
				return in(c, "id");
			}
		}
		return code.trim().isEmpty() ? null : -1;
	}

	private int cityOfZone(int zone) {
		JsonObject z = find("zones", "zone_id", zone);
		return z == null ? zone : cityOfZone(in(z, "parent_id"));
	}

	private boolean inZone(JsonObject shop, String name) {
		return upward("zones", "zone_id", "zone_name", in(shop, "zone_id"), name);
	}

	private boolean inCategory(JsonObject c, String name) {
		return upward("categories", "id", "catagory_name", in(c, "category_id"), name);
	}

	/** True when name is empty or names the node id or one of its ancestors. */
	private boolean upward(String key, String idField, String nameField, int id, String name) {
		if (name == null || name.trim().isEmpty()) {
			return true;
		}
		for (JsonObject n = find(key, idField, id); n != null; n = find(key, idField, in(n, "parent_id"))) {
			if (str(n, nameField).equals(name.trim())) {
				return true;
			}
		}
		return false;
	}

	private static double km(Map<String, String> p, JsonObject s) {
		double lon = dbl(p.get("longitude"), 0), lat = dbl(p.get("latitude"), 0);
		if (lon == 0 && lat == 0) {
			return Double.MAX_VALUE;
		}
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(s.get("latitude").getAsDouble());
		double dLa = la2 - la1, dLo = Math.toRadians(s.get("longitude").getAsDouble() - lon);
		double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	private static String distance(Map<String, String> p, JsonObject s) {
		double k = km(p, s);
		return k == Double.MAX_VALUE ? "" : k < 1 ? Math.round(k * 1000) + "m" : String.format("%.1fkm", k);
	}

	// ---- users ----

	private User user(Map<String, String> p) {
		return users.get(num(p.get("app_user_id"), -1));
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (!u.phone.isEmpty() && u.phone.equals(phone == null ? "" : phone.trim())) {
				return u;
			}
		}
		return null;
	}

	private String nick(int id) {
		User u = users.get(id);
		return u == null ? "" : str(u.info, "nick_name");
	}

	private String head(int id) {
		User u = users.get(id);
		return abs(u == null ? "images/head.png" : str(u.info, "heads_path"));
	}

	private static JsonObject noUser() {
		return fail("用户不存在，请重新登录");
	}

	// ---- JSON and value helpers ----

	private String img(String name) {
		return name.isEmpty() ? "" : base + "/images/" + name;
	}

	private String abs(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : base + "/" + path.replaceAll("^/+", "");
	}

	private static JsonObject ok(String message, Object... kv) {
		JsonObject r = obj("success", true, "message", message);
		JsonObject more = obj(kv);
		more.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
		return obj("result", r);
	}

	private static JsonObject fail(String message) {
		return obj("result", obj("success", false, "message", message));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	private static String str(JsonObject o, String k) {
		return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
	}

	private static int in(JsonObject o, String k) {
		return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	/** Seed times: "-N HH:mm" is N days before today at HH:mm (but not later than now); anything else is taken as it is. */
	private static String when(String s) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d+) (\\d{1,2}):(\\d{2})").matcher(s.trim());
		if (!m.matches()) {
			return s;
		}
		LocalDateTime t = LocalDate.now().minusDays(Integer.parseInt(m.group(1))).atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		return (t.isAfter(LocalDateTime.now()) ? LocalDateTime.now().withNano(0) : t).format(TIME);
	}
}

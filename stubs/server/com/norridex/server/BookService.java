// Part of the server replacement (see StoreServer): the paper-book shop. Its catalogue ([book]),
// regions ([province] with the shipping rate, [city], [sub_city]) and couriers ([courier]) come
// from seed.txt; it answers the book-store API (categories, paged lists, details, stock, couriers,
// shipping cost, orders paid with the balance or a paid pay key, order history and status), the
// region lists and the book covers.
package com.norridex.server;

import com.norridex.server.Accounts.Account;
import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookService {

	static final String API = "/ppmadmin/change/credit_card.php";
	static final String REGIONS = "/index.php/publik/";
	static final int BOOKS_ON_PAGE = 4;
	private static final Pattern ORDERED_BOOK = Pattern.compile("data\\[order\\]\\[kode_eans\\]\\[(.+)\\]\\[0\\]");
	private static final String[] DELIVERY = {"name", "email", "state", "city", "address", "phone", "courier", "note"};

	public static final class Book {
		public final String ean;
		public final String category;
		public final String title;
		public final String author;
		public final String publisher;
		public final int price;
		public final int weight;
		public final int pages;
		public int stock;
		/** When the book was added to the catalogue, "yyyy-MM-dd HH:mm:ss". */
		public final String added;
		public final String description;
		public final String published;
		public final String width;
		public final String height;
		public final String language;

		Book(String[] row) {
			ean = row[0];
			category = row[1];
			title = row[2];
			author = row[3];
			publisher = row[4];
			price = Integer.parseInt(row[5]);
			weight = Integer.parseInt(row[6]);
			pages = Integer.parseInt(row[7]);
			stock = Integer.parseInt(row[8]);
			added = row[9];
			description = row[10];
			published = row.length > 11 ? row[11] : "";
			width = row.length > 12 ? row[12] : "";
			height = row.length > 13 ? row[13] : "";
			language = row.length > 14 ? row[14] : "";
		}
	}

	/** A book order as the shop recorded it. */
	public static final class Order {
		public final String id;
		public final Account account;
		/** yyyy-MM-dd HH:mm:ss, when it was placed. */
		public String date;
		public final String payKey;
		public final List<Book> books;
		/** cost and the customer's name, email, state, city, address, phone, courier, note. */
		public final JSONObject delivering;

		Order(String id, Account account, String payKey, List<Book> books, JSONObject delivering) {
			this.id = id;
			this.account = account;
			this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			this.payKey = payKey;
			this.books = books;
			this.delivering = delivering;
		}
	}

	private final StoreServer server;
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Integer> ratePerKg = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private int nextOrder = 7001;

	BookService(StoreServer server) {
		this.server = server;
		for (String[] row : server.seed("book")) {
			books.put(row[0], new Book(row));
		}
		for (String[] row : server.seed("province")) {
			ratePerKg.put(row[0], Integer.parseInt(row[1]));
		}
		server.route(API, this::api);
		server.route(REGIONS + "propinsi", r -> regions(null, null));
		server.route(REGIONS + "kabupaten/", r -> regions(r.segmentsAfter(REGIONS + "kabupaten/"), null));
		server.route(REGIONS + "kecamatan/", r -> regions(null, r.segmentsAfter(REGIONS + "kecamatan/")));
		server.route("/ppmadmin/covers/", r -> {
			String name = r.segmentsAfter("/ppmadmin/covers/")[0];
			Book book = name.startsWith("book") ? byEan(name.substring(4).replace(".png", "")) : null;
			return book == null ? null : new Response("image/png", MagazineService.cover(book.ean));
		});
	}

	/** Adds a book to the catalogue, as the shop's upload does. */
	public synchronized void add(String[] row) {
		books.put(row[0], new Book(row));
	}

	synchronized List<Book> all() {
		return new ArrayList<>(books.values());
	}

	synchronized Book byEan(String ean) {
		return books.get(ean);
	}

	public synchronized List<Order> orders(Account account) {
		List<Order> found = new ArrayList<>();
		for (Order order : orders) {
			if (order.account == account) {
				found.add(order);
			}
		}
		return found;
	}

	private Response api(Request r) throws Exception {
		switch (r.param("get_info")) {
			case "cats":
				TreeSet<String> names = new TreeSet<>();
				for (Book book : all()) {
					if (!book.category.isEmpty()) {
						names.add(book.category);
					}
				}
				return Response.json(new JSONArray(names).toString());
			case "books":
				return list(r);
			case "detail":
			case "stock":
				Book book = byEan(r.param("kode_ean"));
				if (book == null) {
					return Response.text("Unknown book").status(404);
				}
				return Response.xml("stock".equals(r.param("get_info")) ? "<xml><stok>" + book.stock + "</stok></xml>" : detail(book));
			case "curiers":
				JSONArray couriers = new JSONArray();
				for (String[] row : server.seed("courier")) {
					couriers.put(row[0]);
				}
				return Response.json(couriers.toString());
			case "shipcost":
				int cost = shippingCost(r.param("city_code"), Integer.parseInt(r.param("total_weight")));
				return Response.xml(cost < 0 ? "<xml><status>N/A</status></xml>" : "<xml><status>OK</status><biaya>" + cost + "</biaya></xml>");
		}
		if (r.params.containsKey("last_additions")) {
			return lastAdditions(r);
		}
		if (r.params.containsKey("data[order][total_price]")) {
			return order(r);
		}
		if (r.params.containsKey("data[history]") || r.params.containsKey("data[get_transaction_status]")) {
			Account account = server.accounts.signed(r, "secure[clientid]", "secure[current_date]", "secure[signature]");
			return r.params.containsKey("data[history]") ? history(account) : status(account, r.param("data[get_transaction_status]"));
		}
		return null;
	}

	/** One page of the books that pass the filters: a category ("" = none), the newest first, a search text. */
	private Response list(Request r) throws Exception {
		String text = r.param("filters[search_text]").trim().toLowerCase(Locale.ROOT);
		List<Book> found = new ArrayList<>();
		for (Book book : all()) {
			if ((!r.params.containsKey("filters[kategori]") || book.category.equals(r.param("filters[kategori]")))
					&& (book.title + "\n" + book.author + "\n" + book.publisher).toLowerCase(Locale.ROOT).contains(text)) {
				found.add(book);
			}
		}
		if (r.params.containsKey("filters[last_additions]")) {
			found.sort(Comparator.comparing((Book b) -> b.added).reversed());
		}
		int page = r.param("page").isEmpty() ? 0 : Integer.parseInt(r.param("page"));
		JSONArray list = new JSONArray();
		for (int i = page * BOOKS_ON_PAGE; i >= 0 && i < Math.min(found.size(), (page + 1) * BOOKS_ON_PAGE); i++) {
			list.put(json(found.get(i)));
		}
		JSONObject paging = new JSONObject().put("last_page", Math.max(0, (found.size() - 1) / BOOKS_ON_PAGE))
				.put("books_on_page", BOOKS_ON_PAGE).put("current_page", page).put("all_books", found.size());
		return Response.json(new JSONObject().put("paging", paging).put("books", list).toString());
	}

	private static String detail(Book book) {
		return "<xml><kode><ean>" + book.ean + "</ean></kode><kategori>" + esc(book.category) + "</kategori><harga>"
				+ book.price + "</harga><cover>" + cover(book) + "</cover><judul><judul>" + esc(book.title)
				+ "</judul></judul><pengarang>" + esc(book.author) + "</pengarang><penerbit>" + esc(book.publisher)
				+ "</penerbit><tanggal_terbit>" + book.published + "</tanggal_terbit><halaman>" + book.pages
				+ "</halaman><berat>" + book.weight + "</berat><lebar>" + book.width + "</lebar><tinggi>" + book.height
				+ "</tinggi><bahasa>" + esc(book.language) + "</bahasa><deskripsi>" + esc("<p>" + esc(book.description) + "</p>")
				+ "</deskripsi></xml>";
	}

	/** Provinces; the cities of a province; the districts of a province's city. */
	private Response regions(String[] province, String[] city) {
		StringBuilder xml = new StringBuilder("<xml>");
		if (province == null && city == null) {
			for (String name : ratePerKg.keySet()) {
				xml.append("<item><nama>").append(esc(name)).append("</nama></item>");
			}
		}
		for (String[] row : server.seed(province != null ? "city" : "sub_city")) {
			if (province != null && province.length == 1 && row[0].equals(province[0])) {
				xml.append("<item><nama>").append(esc(row[1])).append("</nama></item>");
			} else if (city != null && city.length == 2 && row[0].equals(city[0]) && row[1].equals(city[1])) {
				xml.append("<item><kode>").append(row[2]).append("</kode><nama>").append(esc(row[3])).append("</nama></item>");
			}
		}
		return Response.xml(xml.append("</xml>").toString());
	}

	/** The province's rate for each started kilogram, or -1 for an unknown district. */
	private int shippingCost(String subCity, int grams) {
		for (String[] row : server.seed("sub_city")) {
			if (row[2].equals(subCity)) {
				return ratePerKg.get(row[0]) * Math.max(1, (grams + 999) / 1000);
			}
		}
		return -1;
	}

	/**
	 * Records a signed order: the books cost the catalogue's prices, the delivery the province's rate.
	 * Without a pay key the balance pays; otherwise the pay key must be paid (a card for this total)
	 * and not taken by another order; a retry of an order already recorded is answered as done.
	 */
	private synchronized Response order(Request r) throws Exception {
		Account account = server.accounts.signed(r, "secure[clientid]", "secure[current_date]", "secure[signature]");
		if (account == null) {
			return error("Wrong signature");
		}
		List<Book> ordered = new ArrayList<>();
		TreeSet<String> eans = new TreeSet<>();
		int price = 0;
		int weight = 0;
		for (String key : r.params.keySet()) {
			Matcher matcher = ORDERED_BOOK.matcher(key);
			if (matcher.matches()) {
				Book book = books.get(matcher.group(1));
				if (book == null) {
					return error("Unknown book " + matcher.group(1));
				}
				ordered.add(book);
				eans.add(book.ean);
				price += book.price;
				weight += book.weight;
			}
		}
		int cost = shippingCost(r.param("data[order][city_id]"), weight);
		if (ordered.isEmpty() || cost < 0) {
			return error(ordered.isEmpty() ? "No books" : "No delivery to this district");
		}
		int total = price + cost;
		String payKey = r.param("data[order][pay_key]");
		if (!payKey.isEmpty()) {
			PaymentService.CardTransaction card = server.payments.card(payKey);
			if (card != null && !String.valueOf(total).equals(card.amount.trim())
					|| !server.payments.claim(payKey, account.clientId + ":" + eans + ":" + total)) {
				return error("The payment was not received");
			}
			for (Order order : orders) {
				if (payKey.equals(order.payKey)) {
					return error("false");
				}
			}
		}
		for (Book book : ordered) {
			if (book.stock <= 0) {
				return error(book.title + " is out of stock");
			}
		}
		if (payKey.isEmpty() && !account.payFromTopUps(total)) {
			return error("Your balance is too low for Rp." + total);
		}
		JSONObject delivering = new JSONObject().put("cost", String.valueOf(cost));
		for (String field : DELIVERY) {
			delivering.put(field, r.param("data[order][customer_" + field + "]"));
		}
		for (Book book : ordered) {
			book.stock--;
		}
		orders.add(new Order("BO" + nextOrder++, account, payKey, ordered, delivering));
		return error("false");
	}

	private Response history(Account account) throws Exception {
		if (account == null) {
			return error("Wrong signature");
		}
		JSONObject answer = new JSONObject().put("error", "false");
		List<Order> own = orders(account);
		for (int i = 0; i < own.size(); i++) {
			JSONArray list = new JSONArray();
			for (Book book : own.get(i).books) {
				list.put(new JSONArray().put(book.ean).put(String.valueOf(book.price)));
			}
			answer.put(String.valueOf(i), new JSONObject().put("transaction_id", own.get(i).id).put("date", own.get(i).date)
					.put("books", list).put("delivering", own.get(i).delivering));
		}
		return Response.json(answer.toString());
	}

	/** Where an order of the account stands: ordered and paid at once, not yet processed or shipped. */
	private Response status(Account account, String id) throws Exception {
		for (Order order : account == null ? new ArrayList<Order>() : orders(account)) {
			if (order.id.equals(id)) {
				JSONObject d = order.delivering;
				return Response.xml("<xml><invoice>INV/" + order.id + "</invoice><penerima>" + esc(d.getString("name"))
						+ "</penerima><tujuan>" + esc(d.getString("address") + ", " + d.getString("city") + ", " + d.getString("state"))
						+ "</tujuan><kurir>" + esc(d.getString("courier")) + "</kurir><resi></resi><kronologi><pemesanan>" + order.date
						+ "</pemesanan><pembayaran>" + order.date + "</pembayaran></kronologi><pesan>Paid, waiting to be processed</pesan></xml>");
			}
		}
		return Response.text("Unknown transaction").status(404);
	}

	private static Response error(String error) throws Exception {
		return Response.json(new JSONObject().put("error", error).toString());
	}

	/** The books added after the given time, or "null" when there are none. */
	private Response lastAdditions(Request r) throws Exception {
		JSONArray found = new JSONArray();
		for (Book book : all()) {
			if (book.added.compareTo(r.param("last_additions")) > 0) {
				found.put(json(book));
			}
		}
		return Response.json(found.length() == 0 ? "null" : new JSONObject().put("books", found).toString());
	}

	private static String cover(Book book) {
		return "http://books.example/ppmadmin/covers/book" + book.ean + ".png";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A book as the app's book lists read it. */
	static JSONObject json(Book book) throws Exception {
		return new JSONObject()
				.put("kode_ean", book.ean)
				.put("kategori", book.category)
				.put("harga", String.valueOf(book.price))
				.put("cover", cover(book))
				.put("judul_judul", book.title)
				.put("pengarang", book.author);
	}
}

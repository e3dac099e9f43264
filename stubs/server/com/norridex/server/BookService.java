// Part of the server replacement (see StoreServer): the paper-book catalogue seeded from seed.txt
// ([book]) and its answers on the book-store API.
package com.norridex.server;

import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BookService {

	static final String API = "/ppmadmin/change/credit_card.php";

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
		}
	}

	private final Map<String, Book> books = new LinkedHashMap<>();

	BookService(StoreServer server) {
		for (String[] row : server.seed("book")) {
			books.put(row[0], new Book(row));
		}
		server.route(API, r -> r.params.containsKey("last_additions") ? lastAdditions(r) : null);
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

	/** A book as the app's book lists read it. */
	static JSONObject json(Book book) throws Exception {
		return new JSONObject()
				.put("kode_ean", book.ean)
				.put("kategori", book.category)
				.put("harga", String.valueOf(book.price))
				.put("cover", "http://books.example/ppmadmin/covers/book" + book.ean + ".png")
				.put("judul_judul", book.title)
				.put("pengarang", book.author);
	}
}

// Part of the server replacement (see StoreServer): the magazine catalogue seeded from seed.txt
// ([category], [magazine]), its lists, search, details, covers, and the PDF of each magazine.
package com.norridex.server;

import com.norridex.server.Accounts.Account;
import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MagazineService {

	/** The category id the app's update check asks for: the newest magazines. */
	static final String NEWEST = "9999";
	static final String SEARCH = "-1";
	private static final int NEWEST_COUNT = 5;

	public static final class Magazine {
		public final String bid;
		public final String category;
		public final String title;
		public final String author;
		public final String publisher;
		public final int price;
		public final int pages;
		public final String[] ribbons;
		public final String added;
		public final String description;

		Magazine(String[] row) {
			bid = row[0];
			category = row[1];
			title = row[2];
			author = row[3];
			publisher = row[4];
			price = Integer.parseInt(row[5]);
			pages = Integer.parseInt(row[6]);
			ribbons = row[7].split(",");
			added = row[8];
			description = row[9];
		}

		/** The PDF's file name on the server; the app keeps the magazine under its base name. */
		public String fileName() {
			return "magazine" + bid + ".pdf";
		}
	}

	/** While set (a test's own call), the catalogue is down: its lists answer 503. */
	public volatile boolean down;

	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Magazine> magazines = new LinkedHashMap<>();
	private final Accounts accounts;

	MagazineService(StoreServer server) {
		accounts = server.accounts;
		for (String[] row : server.seed("category")) {
			categories.put(row[0], row[1]);
		}
		for (String[] row : server.seed("magazine")) {
			magazines.put(row[0], new Magazine(row));
		}
		server.route("/ppmadmin/api/cat.php", r -> {
			if (down) {
				return Response.text("Service unavailable").status(503);
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> category : categories.entrySet()) {
				list.put(new JSONObject().put("id", category.getKey()).put("name", category.getValue()));
			}
			return Response.json(list.toString());
		});
		server.route("/ppmadmin/api/book_new.php", this::list);
		server.route("/ppmadmin/api/book.php", r -> {
			Magazine magazine = magazines.get(r.param("bookid"));
			JSONArray list = new JSONArray();
			if (magazine != null) {
				list.put(json(magazine, null));
			}
			return Response.json(new JSONObject().put("booklist", list).toString());
		});
		server.route("/ppmadmin/covers/", r -> {
			Magazine magazine = magazines.get(r.segmentsAfter("/ppmadmin/covers/")[0].replace(".png", ""));
			return magazine == null ? null : new Response("image/png", cover(magazine.bid));
		});
	}

	public Magazine byId(String bid) {
		return magazines.get(bid);
	}

	public List<Magazine> all() {
		return new ArrayList<>(magazines.values());
	}

	/** Adds a magazine to the catalogue, as the publisher's upload does. */
	public synchronized void add(String[] row) {
		magazines.put(row[0], new Magazine(row));
	}

	private Response list(Request r) throws JSONException {
		if (down) {
			return Response.text("Service unavailable").status(503);
		}
		String category = r.param("cat");
		List<Magazine> found = new ArrayList<>();
		for (Magazine magazine : magazines.values()) {
			if (category.equals(magazine.category) || NEWEST.equals(category)
					|| SEARCH.equals(category) && matches(magazine, r)) {
				found.add(magazine);
			}
		}
		if (NEWEST.equals(category)) {
			found.sort(Comparator.comparing((Magazine m) -> m.added).reversed());
			found = found.subList(0, Math.min(NEWEST_COUNT, found.size()));
		}
		Account account = accounts.byClientId(r.param("clientid"));
		JSONArray list = new JSONArray();
		for (Magazine magazine : found) {
			list.put(json(magazine, account));
		}
		return Response.json(new JSONObject().put("booklist", list).toString());
	}

	/** Every search field that is given must occur in the magazine's field, in any case. */
	private static boolean matches(Magazine magazine, Request r) {
		String[][] fields = {{r.param("title"), magazine.title}, {r.param("author"), magazine.author},
				{r.param("publisher"), magazine.publisher}};
		boolean any = false;
		for (String[] field : fields) {
			if (!field[0].isEmpty()) {
				any = true;
				if (!field[1].toLowerCase(Locale.ROOT).contains(field[0].trim().toLowerCase(Locale.ROOT))) {
					return false;
				}
			}
		}
		return any;
	}

	private static JSONObject json(Magazine magazine, Account account) throws JSONException {
		JSONObject json = new JSONObject()
				.put("bid", magazine.bid)
				.put("title", magazine.title)
				.put("auname", magazine.author)
				.put("pname", magazine.publisher)
				.put("description", magazine.description)
				.put("price", String.valueOf(magazine.price))
				.put("filepath", "files/" + magazine.fileName())
				.put("thumbfilepath", "covers/" + magazine.bid + ".png");
		if (account != null) {
			json.put("purchase", account.ownedMagazines.contains(magazine.bid) ? "1" : "0");
		}
		for (int i = 1; i <= 4; i++) {
			json.put("rb" + i, magazine.ribbons.length >= i && "1".equals(magazine.ribbons[i - 1]) ? "1" : "0");
		}
		return json;
	}

	/** A cover: one solid colour a magazine, drawn from its id. */
	static byte[] cover(String bid) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((bid.hashCode() % 360) / 360f, 0.6f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The magazine as a PDF: one page of its title and page number for each of its pages. */
	public static byte[] pdf(Magazine magazine) {
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null);
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int page = 1; page <= magazine.pages; page++) {
			String text = "BT /F1 24 Tf 72 700 Td (" + magazine.title.replaceAll("[()\\\\]", "")
					+ " - page " + page + ") Tj ET";
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
			int content = objects.size();
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + content
					+ " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
			kids.append(objects.size()).append(" 0 R ");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + magazine.pages + " >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}

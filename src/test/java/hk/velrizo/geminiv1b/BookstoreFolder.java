/*
 * Builds on disk the tree that the FTP server hands out and the store tests read. write() makes
 * the gemini folder and banner, lets title() fill each title's folder and return its book_id.csv
 * row, then packs both rows with each title's info.txt and details.html into updates.zip. Every
 * image comes from jpg(), and writeTitleZip() is public, so it can also write a title archive on
 * its own.
 */
package hk.velrizo.geminiv1b;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Fills a folder with a small bookstore for the FTP stand-in, as the services read it: under
 * /gemini the banner, updates.zip and, per title, its cover, five previews and title.zip.
 * Title 10001 reads left to right and has a price; 10002 reads right to left, is free and repeats.
 */
public class BookstoreFolder {

	/**
	 * These IDs are both folder names under gemini and the first CSV field; the store grid shows
	 * rows in reverse CSV order, so 10002 is at position 0.
	 */
	static final String LTR_ID = "10001";
	static final String RTL_ID = "10002";
	/**
	 * Feeds both the pages column and the page count in title.zip, so the two always agree.
	 */
	static final int PAGES = 3;

	public static void write(File root) throws IOException {
		File store = new File(root, "gemini");
		store.mkdirs();
		Files.write(new File(store, "banner_portrait.jpg").toPath(), jpg(600, 150));
		// The header names 13 columns; the flags argument fills the last two, ltor and repeat, so
		// Sun gets 1,0 and Moon 0,1.
		String csv = "id,dlup,short,size,name,pages,height,width,thumb,maxland,rescale,ltor,repeat\n"
				+ title(store, LTR_ID, "Sun", "The Sun Book", "1,0") + "\n"
				+ title(store, RTL_ID, "Moon", "The Moon Book", "0,1") + "\n";
		ZipOutputStream updates = new ZipOutputStream(new FileOutputStream(new File(store, "updates.zip")));
		entry(updates, "book_id.csv", csv.getBytes(StandardCharsets.UTF_8));
		info(updates, LTR_ID, "Morning stories", "HK$38");
		info(updates, RTL_ID, "Evening stories", "Free");
		updates.close();
	}

	/** Writes the title's folder and gives its line of book_id.csv. */
	private static String title(File store, String id, String shortName, String name, String flags)
			throws IOException {
		File dir = new File(store, id);
		dir.mkdirs();
		Files.write(new File(dir, "cover.jpg").toPath(), jpg(120, 160));
		for (int i = 1; i <= 5; i++) {
			Files.write(new File(dir, "Preview" + i + ".jpg").toPath(), jpg(300, 400));
		}
		File titleZip = new File(dir, "title.zip");
		// The archive is written before the row is built because the size column reads
		// titleZip.length().
		writeTitleZip(titleZip, PAGES);
		return id + ",1," + shortName + "," + titleZip.length() + "," + name + "," + PAGES
				+ ",400,300,100,2000,0," + flags;
	}

	private static void info(ZipOutputStream zip, String id, String subtitle, String price) throws IOException {
		entry(zip, id + "/info.txt", ("-\n-\n-\n" + subtitle + "\n" + price + "\n1\n").getBytes(StandardCharsets.UTF_8));
		entry(zip, id + "/details.html", ("<p>About " + id + "</p>").getBytes(StandardCharsets.UTF_8));
	}

	/** A title.zip of that many pages: page n is image00n.jpg, n pixels wider than 100. */
	public static void writeTitleZip(File file, int pages) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int n = 1; n <= pages; n++) {
			// %03d pads to three digits, so page 1 gives image001.jpg at 101 by 140 pixels and
			// thumbnail001.jpg at 51 by 70.
			entry(zip, String.format("image%03d.jpg", n), jpg(100 + n, 140));
			entry(zip, String.format("thumbnail%03d.jpg", n), jpg(50 + n, 70));
		}
		zip.close();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] jpg(int width, int height) throws IOException {
		// TYPE_INT_RGB has no alpha channel, which the JDK's JPEG writer needs. The solid fill
		// makes only the size tell images apart, e.g. the 600-pixel banner.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, Color.ORANGE.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}

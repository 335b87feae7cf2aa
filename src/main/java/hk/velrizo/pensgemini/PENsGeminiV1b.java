package hk.velrizo.pensgemini;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import hk.velrizo.geminiv1b.GeminiStart;

/**
 * Launch activity that copies settings from resources into the static fields below and passes them
 * as extras to GeminiStart. It never calls finish(), so it stays beneath GeminiStart.
 */
public class PENsGeminiV1b extends Activity {

//
//	Fields
//	------
//	FTP_DIR							FTP server path for the bookstore.
//	BOOKSTORE_NAME				Name of the bookstore.
//	BOOKSHELF_NAME				Name of the bookshelf.
//	BOOKSTORE_COVER_WIDTH			Width of the book cover in the bookstore.
//	BOOKSTORE_COVER_HEIGHT		Height of the book cover in the bookstore.
//	BOOKSHELF_COVER_WIDTH			Width of the book cover in the bookshelf.
//	BOOKSHELF_COVER_HEIGHT		Height of the book cover in the bookshelf.
//	MAX_BOOKSTORE_ENTRY			Maximum number of entries in the bookstore.
//	GEMINI_PATH					Path of data files of Gemini
//
	static String FTP_DIR = "";
	/**
	 * Static, so these outlive the activity; each onCreate overwrites them before use.
	 */
	static String BOOKSTORE_NAME = "";
	static String BOOKSHELF_NAME = "";
	static int BOOKSTORE_COVER_WIDTH = 0;
	static int BOOKSTORE_COVER_HEIGHT = 0;
	static int BOOKSHELF_COVER_WIDTH = 0;
	static int BOOKSHELF_COVER_HEIGHT = 0;
	static int MAX_BOOKSTORE_ENTRY = 0;
	static String GEMINI_PATH = "";

//
//	onCreate: I/O
//	-------------
//	Input		savedInstanceState.
//	Return		None.
//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load configuration from resources
		loadConfig();
	
		// Start GeminiStart
		Intent intent = new Intent(this, GeminiStart.class);
		// The values must already be filled in by loadConfig; otherwise the defaults ("" and 0) go
		// out. Each extra key is the field's name.
		intent.putExtra("FTP_DIR", FTP_DIR);
		intent.putExtra("BOOKSTORE_NAME", BOOKSTORE_NAME);
		intent.putExtra("BOOKSHELF_NAME", BOOKSHELF_NAME);
		intent.putExtra("BOOKSTORE_COVER_WIDTH", BOOKSTORE_COVER_WIDTH);
		intent.putExtra("BOOKSTORE_COVER_HEIGHT", BOOKSTORE_COVER_HEIGHT);
		intent.putExtra("BOOKSHELF_COVER_WIDTH", BOOKSHELF_COVER_WIDTH);
		intent.putExtra("BOOKSHELF_COVER_HEIGHT", BOOKSHELF_COVER_HEIGHT);
		intent.putExtra("MAX_BOOKSTORE_ENTRY", MAX_BOOKSTORE_ENTRY);
		intent.putExtra("PACKAGE_NAME", getApplicationContext().getPackageName());
		// Read here rather than in loadConfig because it is a storage path, not a resource value.
		GEMINI_PATH = getExternalFilesDir(null).getAbsolutePath();
		intent.putExtra("GEMINI_PATH", GEMINI_PATH);
		startActivity(intent);
	}

//
//	loadConfig: I/O
//	---------------
//	Input		None.
//	Return		None.
//
	private void loadConfig() {
		FTP_DIR = getResources().getString(R.string.ftp_dir);
		BOOKSTORE_NAME = getResources().getString(R.string.bookstore_name);
		BOOKSHELF_NAME = getResources().getString(R.string.bookshelf_name);
		BOOKSTORE_COVER_WIDTH = getResources().getInteger(R.integer.bookstore_cover_width);
		BOOKSTORE_COVER_HEIGHT = getResources().getInteger(R.integer.bookstore_cover_height);
		BOOKSHELF_COVER_WIDTH = getResources().getInteger(R.integer.bookshelf_cover_width);
		BOOKSHELF_COVER_HEIGHT = getResources().getInteger(R.integer.bookshelf_cover_height);
		MAX_BOOKSTORE_ENTRY = getResources().getInteger(R.integer.max_bookstore_entry);
	}
}
